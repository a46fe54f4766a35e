/*
 * A TLS connection to the media server that opens a call session and carries audio frames. The
 * constructor connects by host name, using the platform's default trust and a host name check,
 * with a 30-second read timeout. A 64-byte send is a session request whose reply isSessionSuccess
 * classifies; a media send starts the reader thread if it has not started. run reads fixed frames
 * of ptime * 20 bytes and gives each to mediaSignaling and, unless that returns 1, to decodeMedia.
 * The static createNewSock flag, shared by every instance, signals the sender after a read
 * timeout.
 */
package com.prirara.zeo.media.sslAudio;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class SSLMediaTransport extends  Thread{

    String ip = "";
    int port = 0,ptime = 0;
    SSLSocket socket = null;
    GenericAudio audio;
    public boolean isRunning = false;
    DataInputStream input=  null;OutputStream output = null;
    int threadId = 0;

    boolean closed = false,firstPacket = true;
    public static ArrayList<String> magicIpSSL = new ArrayList<>();
    InetAddress localAddress ; // localhost
    int spareCount = 0;
    int errorCount = 0;



    public SSLMediaTransport(String ip, int port, GenericAudio audio,int threadId,int ptime,String t){
        this.ip = ip;this.port = port;
        firstPacket = true;
        this.audio = audio;
        errorCount = 0;
        // createNewSock is static, so building any transport clears a pending request raised by
        // any other.
        createNewSock = false;
        this.ptime = ptime;
        this.threadId = threadId;
        try {
            if(SettingsActivity.enableLogger){
                new StringBuilder(" init ").append(ip).append(" | p = ").append(port).append("  TID=").append(threadId);
            }
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, getTrustManger(),new SecureRandom());
            TLSSocketFactory tlsSslSocketFactory = new TLSSocketFactory(sslContext.getSocketFactory());
            socket = (SSLSocket) tlsSslSocketFactory.createSocket(ip, port); // by name, so the name is checked
            socket.setUseClientMode(true);
            TLSSocketFactory.handshake(socket, ip); // the certificate must name the host

            input = new DataInputStream(socket.getInputStream());
            output = socket.getOutputStream();
            socket.setTcpNoDelay(true); // disable Nagle Algorithm
            socket.setSoTimeout(30000); // blocking time !
        } catch (Exception e) {
            e.printStackTrace();
            // A failed connect leaves socket and streams null; later send calls then fail inside
            // their try and return their default result.
            return;
        }try{localAddress = InetAddress.getByName("localhost");}catch (Exception e){}
    }
    /**
     * Returning null lets SSLContext.init fall back to its default trust managers.
     */
    private TrustManager[] getTrustManger(){

        // Use the platform's default trust managers to validate certificate
        // chains
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean createNewSock = false;

    /**
     * Reads one chunk of up to 64 bytes and matches substrings: "success" gives 1, a not-found or
     * call-closing marker gives -1, and anything else gives 0. At end of stream, read returns -1
     * and the String constructor throws, which send turns into its default of 0.
     */
    private int isSessionSuccess() throws IOException {

        int x = -2;
        String tmp = "";
        byte []r = new byte[64];
        x = input.read(r);
        tmp += new String(r,0,x);
        JSONObject o = new JSONObject();
            if(tmp.contains("success")){
                return 1;
            }
            else if(tmp.contains("callnotfound") || tmp.contains("404- Not found") || tmp.contains("callunderclose")){
                return -1;
            }
            else{
                return 0;
            }

    }

    public void close() {
        if(!closed) {
            try {
                //close local socket
                socket.close();
                isRunning = false;
                closed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            boolean enableLogger = SettingsActivity.enableLogger;
        }
    }

    @Override
    public void run(){
        isRunning = true;
        int len = 0;
        while (isRunning){
           try{
                // readFully either fills the whole frame or throws, so len is always the frame
                // size, for example 400 bytes for a ptime of 20.
                byte[] media = new byte[ptime * 20];
                len =   ptime * 20;
                this.input.readFully(media);

                int mediaSignaling = audio.mediaSignaling(media);
                errorCount = 0;
                if(firstPacket) {
                    firstPacket = false;
                    // After the first frame arrives, the wait drops from 30 to 4 seconds, so a
                    // stalled connection raises a timeout sooner.
                    socket.setSoTimeout(4000);
                }
                if (len > 0) {

                    if (mediaSignaling == 1) {

                    } else
                        audio.decodeMedia(media, len);
                }else {
                    isRunning = false;
                    break;
                }
             }catch (SocketTimeoutException e){
                 createNewSock = true;
             }
            catch (Exception e){
               try{
                    if(e.getMessage() != null && e.getMessage().contains("reset by peer") ){
                       // Passes the same 5-byte frame, with its first four bytes set to 4, that
                       // SSlAudio.stopStream sends.
                       byte [] tmp = new byte[5];
                       tmp[0] = tmp[1] = tmp[2] = tmp[3] = 4;
                       audio.mediaSignaling(tmp);
                    }
                }catch (Exception ee){}
                e.printStackTrace();
                // errorCount climbs from 1 to 4 on consecutive failures, and the fifth ends the
                // loop; any good frame resets it. End of stream also arrives here, as an exception
                // from readFully.
                if(this.errorCount != 4) {
                    errorCount++;
                }else{
                    break;
                }
            }
        }try{
            close();
        }
        catch (Exception e){
            new StringBuilder(" Already c method invoke").append(e.getMessage());
            e.printStackTrace();}
    }

    public int send(byte [] data,int len){

        // The default result is 0 for a 64-byte session request and 1 for media, and an exception
        // returns that default.
        int ret = len == 64 ? 0 : 1;
        try {
            if(SettingsActivity.enableLogger){
                new StringBuilder(" send  ").append(ip).append(" , len : ").append(len).append(" , this.threadID:")
                        .append(threadId);
            }
            if(len == 64){
                output.write(data, 0,len);
                output.flush();
                ret = isSessionSuccess();
                // Only threadId 0 starts reading as soon as the session reply arrives; the other
                // transports start on their first media send.
                if(threadId == 0)
                    this.start();
                return ret;
            }
            else {
                // The state check prevents a second start, which Thread rejects with an exception.
                if (getState() == State.NEW) {
                    this.start();
                }
                output.write(data, 0, len);
                output.flush();
                return 1;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }


}
