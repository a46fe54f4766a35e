/*
 * One TCP connection to the media server that both sends and receives. The constructor connects,
 * enables TCP_NODELAY and starts the object's own reader thread. run passes whatever arrives, up
 * to ptime * 20 bytes at a time, to decodeMedia until end of stream or an error, then closes. send
 * writes and flushes a block and returns 1, or 0 on any exception, including when the connect
 * failed and the streams are null.
 */
package com.prirara.zeo.media.normalTcpAudio;

import com.prirara.zeo.media.GenericAudio;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class tcpAudioTCPMediaTransport extends  Thread{

    String mediaIp = "";
    int port = 0,ptime = 0;
    Socket socket = null;
    GenericAudio audio;
    boolean running = true,closed = false;
    InputStream input=  null;OutputStream output = null;
    String tag;
    final int constThree = 3;
    final int constHeaderSize = 184;
    boolean ready = false;
    boolean waiting = false;
    FileDescriptor fileDescriptor = new FileDescriptor();
    int transportId = 0;

    public tcpAudioTCPMediaTransport(String mediaIp, int port, GenericAudio audio,int id_,int ptime,String tag){
        this.mediaIp = mediaIp;this.port = port;this.audio = audio;
        this.ptime = ptime;this.transportId = id_;
        this.tag = tag;
        try {
            socket = new Socket(InetAddress.getByName(mediaIp), port);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            // Relative weights for connection time, latency and bandwidth; the platform may ignore
            // them.
            socket.setPerformancePreferences(1000,1000,10000);
            socket.setTcpNoDelay(true);
            this.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        // The closed flag makes repeat calls, from run's exit and from the owner, do nothing.
        if(!closed) {
            try {
                //close local socket
                socket.close();
                running = false;
                closed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run(){
        running = true;
        int len = 0;
        while (running){
           try{
                         // TCP keeps no packet boundaries, so len can be anything from 1 to ptime
                         // * 20 bytes; a new array per read hands decodeMedia a buffer that the
                         // next read does not overwrite.
                         byte[] media = new byte[ptime * 20];
                         len =   input.read(media,0,ptime * 20);
                         if(len > 0)
                             audio.decodeMedia(media, len);
                         else{
                             // read returns -1 at end of stream, which ends the loop.
                             running = false;
                             break;
                         }
             }catch (Exception e){e.printStackTrace();running = false;}
        }try{close();}catch (Exception e){
            e.printStackTrace();
        }
    }
    public int send(byte [] data,int len){
        try {
            output.write(data, 0, len);
            output.flush();
            return  1;
        }catch (Exception e){
            e.printStackTrace();
            return  0;
        }
    }

}
