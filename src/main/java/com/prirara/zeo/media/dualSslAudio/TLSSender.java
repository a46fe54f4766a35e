package com.prirara.zeo.media.dualSslAudio;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.sslAudio.TLSSocketFactory;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * A TLS connection to one endpoint. send returns the endpoint list from a reply, or "" otherwise.
 * The owner clears the public isRunning flag when it retires this sender.
 */
public class TLSSender extends Thread{
    private static final String ipv4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    private static final String ipv6Pattern = "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";
    String host;
    int port;
    SSLSocket socket = null;
    int sessionId = 0;
    InputStream input = null;
    GenericAudio audio;
    public boolean isRunning =true;
    boolean closed = false;
    TrustManager[] trustManagers = getTrustManger();
    public TLSSender(String host, int port, GenericAudio audio,int sessionId) {
        this.host = host;
        this.port = port;
        this.audio = audio;
        this.sessionId = sessionId;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, getTrustManger(), new SecureRandom());
            TLSSocketFactory factory = new TLSSocketFactory(context.getSocketFactory());
            // The socket is made by host name, so the certificate is checked against it. Failures
            // anywhere in setup are only printed, leaving socket or input null.
            socket = (SSLSocket) factory.createSocket(host, port);
            socket.setUseClientMode(true);
            TLSSocketFactory.handshake(socket, host); // the certificate must name the host
            input = socket.getInputStream();
            socket.setTcpNoDelay(true);
            // A blocked read gives up after 60 seconds with an exception.
            socket.setSoTimeout(60000);
        } catch (Exception e) {
           e.printStackTrace();
        }
        if (SettingsActivity.enableLogger)
            ;
    }
    private TrustManager[] getTrustManger() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
    private int isSessionSuccess() throws IOException {
        int readLen = 0;
        byte[] rec = new byte[64];
        readLen = input.read(rec);
        String rec1 = new String(rec, 0, readLen);
        JSONObject recJson = new JSONObject();
        return 0;
    }

    /**
     * The closed flag makes repeat calls only log. It is set only after socket.close succeeds, so
     * a failed close can be attempted again.
     */
    public void close() {
        if(!closed) {
            try {
                socket.close();
                isRunning = false;
                closed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            if (SettingsActivity.enableLogger)
                ;
        }
    }
    /**
     * Returns the "au" value with ',' changed to ':' when a 64-byte request gets a matching reply,
     * and the exception's text when an audio write fails. In every other case it returns "".
     * Callers treat "" from a request, and anything but "" from an audio write, as failure.
     */
    public String send(byte[] reqBuffer, int len) {
        try {
            if (SettingsActivity.enableLogger)
                ;
            socket.getOutputStream().write(reqBuffer, 0, len);
            socket.getOutputStream().flush();
            // a 64-byte write is a session request; its reply carries the UDP endpoint
            if(len == 64) {
                byte[] rec = new byte[64];
                int readLen = 0;

                // A single read of at most 64 bytes, so the reply must arrive in one piece. A read
                // of -1 makes the String constructor throw, which yields "".
                readLen = input.read(rec);
                String rec1 = new String(rec, 0, readLen);
                if (rec1.contains("ok")) {
                    // Only the part before the first ';' is parsed, with all spaces removed.
                    String newRec = rec1.split(";")[0].trim().replace(" ", "");
                    if (Helper.isJSONValid(newRec)) {
                        JSONObject recJson = new JSONObject(newRec);
                        if (recJson.has("au")) {
                            // Changing ',' to ':' turns "host,port" into the "host:port" form that
                            // callers split on ':'.
                            String newUDPIp = recJson.getString("au").replace(",",":");
                            return newUDPIp;
                        }
                    }
                }
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            if (len != 64)
                return String.valueOf(e);
        }
        return "";
    }


}
