package com.prirara.zeo.media.dualAudio;

import com.prirara.zeo.media.sslAudio.TLSSocketFactory;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;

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

public class TLSSender {
    private static final String ipv4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    private static final String ipv6Pattern = "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";
    String host;
    int port;
    SSLSocket socket = null;
    int sessionId = 0;
    InputStream input = null;

    TrustManager[] trustManagers = getTrustManger();

    public TLSSender(String host, int port, int sessionId) {
        this.host = host;
        this.port = port;
        this.sessionId = sessionId;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // getTrustManger supplies the platform's default trust managers, or null if the
            // factory cannot be made.
            context.init(null, getTrustManger(), new SecureRandom());
            TLSSocketFactory factory = new TLSSocketFactory(context.getSocketFactory());
            socket = (SSLSocket) factory.createSocket(host, port);
            socket.setUseClientMode(true);
            TLSSocketFactory.handshake(socket, host); // the certificate must name the host
            input = socket.getInputStream();
            socket.setTcpNoDelay(true);
            // A reply slower than 60 seconds makes the read in send throw, and send then returns
            // the default endpoint.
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

                // Only one read is taken, so only the bytes arriving in it are seen. At end of
                // stream readLen is -1 and the String constructor throws, which gives the default.
                readLen = input.read(rec);
                String rec1 = new String(rec, 0, readLen);
                if (SettingsActivity.enableLogger)
                    ;
                if (rec1.contains("ok")) {
                    // Only the text before the first ';' is kept, trimmed and stripped of spaces,
                    // and it must parse as JSON with an "au" field. For example, { "au": "h,5000"
                    // };ok yields h,5000.
                    String newRec = rec1.split(";")[0].trim().replace(" ", "");
                    if (Helper.isJSONValid(newRec)) {
                        JSONObject recJson = new JSONObject(newRec);
                        if (recJson.has("au")) {
                            String newUDPIp = recJson.getString("au");
                            if (SettingsActivity.enableLogger)
                                ;
                            return newUDPIp;
                        }
                    }
                }
            }
            // Audio writes, which are not 64 bytes, also return this default, and the recorder
            // loop ignores it.
            return "127.0.0.1,123";

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1,123";
    }


}
