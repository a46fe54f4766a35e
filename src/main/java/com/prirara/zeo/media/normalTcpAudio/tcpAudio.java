/*
 * Captures microphone audio on a recorder thread and sends it over a ring of TCP transports, while
 * each transport's own reader thread handles incoming audio. Each pass gathers 160-sample reads
 * run through RtpPlayer.m into one byte block, and writes it to the transport at transportIndex
 * when it has exactly TcpPtime * 20 bytes. Every SslNewPortCount packets, a background thread
 * connects a replacement, closes the current slot and advances the index. The t_tmp array's lock
 * guards that swap and the index, so a send never sees them half changed.
 */
package com.prirara.zeo.media.normalTcpAudio;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.ByteArrayOutputStream;

public class tcpAudio extends GenericAudio {

    Thread recorderThread = null;
    volatile boolean running = true;
    int packetCount = 0;
    /**
     * Fixed at construction from SSLSockIncCount; it sizes t_tmp and is the wrap point for
     * transportIndex.
     */
    int sockCount = SSLSockIncCount;
    int transportCount = 0,transportIndex = 0;

    public tcpAudio(Context context,String ip,int port,int ptime,Codecs.Map map){
        super(context,ip,port,ptime,map);
        boolean enableLogger = SettingsActivity.enableLogger;
    }


    @Override
    public void startStream() {

        audioControl.setAudioMode();

        try {
            audioRecord.startRecording();
        } catch (Exception e) {
        }
        audioTrack.play();
        running = true; // set before the recorder runs, so a stop right after start holds
        recorderThread = new Thread(new StreamRecorder());
        recorderThread.start();
    }

    class StreamRecorder implements Runnable {
        @Override
        public void run() {

            // Samples gathered per packet, read in steps of 160: a TcpPtime of 20 gives 3200
            // samples, or 20 reads.
            int bytesRead = 0,magicLen = TcpPtime * 160;

            FINAL_PTIME = TcpPtime;
            // Create a buffer
            short[] audioShorts = new short[4096];
            byte[] audioBytes = new byte[MAX_BUFFER_SIZE];
            audioTrack.play();

                tcpAudio.this.audioRecord.startRecording();
                tcpAudioTCPMediaTransport [] t_tmp = new tcpAudioTCPMediaTransport[sockCount];
                transportCount = 0; // counter for first sock
                for(int i = 0 ; i < sockCount ; i ++){
                    if(SettingsActivity.enableLogger){
                        new StringBuilder(" ,sockCount :").append(i).append(" ---- > ").append(sockCount);
                    }
                    // Each transport connects and starts its reader inside its constructor, so
                    // this loop blocks once per connection; a failed connect still fills the slot,
                    // with no socket.
                    t_tmp[i] = new tcpAudioTCPMediaTransport(mediaIPStr,mediaPort,genericAudio,transportCount++,TcpPtime,"");
                }

                int ind = 0;
                while (tcpAudio.this.running) {

                    ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
                    // Samples only become packets while UdpAudio.isMute is true; otherwise the
                    // else branch reads 160 samples per pass and discards them.
                    if (UdpAudio.isMute) {
                        // With a TcpPtime of 0 the block falls back to 1600 samples, ten reads.
                        if (magicLen == 0) {
                            magicLen = 1600;
                        }
                        for (int i = 0; i < magicLen; i += 160) {
                            bytesRead = tcpAudio.this.audioRecord.read(audioShorts, 0, 160);
                            // The value RtpPlayer.m returns is used as the number of audioBytes
                            // bytes to append.
                            int tmp = RtpPlayer.m(handle, audioShorts, 0, audioBytes,
                                    bytesRead, bytesRead, 0);
                            out.write(audioBytes, 0, tmp);
                        }

                        byte[] b = out.toByteArray();
                        int len = b.length;
                        if (len > 0) {
                            // normal packet
                            synchronized (t_tmp) {
                                // Blocks of any other size are dropped without sending; a failed
                                // write, where send returns 0, ends streaming.
                                if (len == (TcpPtime * 20) && t_tmp[transportIndex].send(b, len) == 0) {
                                    tcpAudio.this.running = false;
                                    break;
                                }
                            }

                            packetCount = 0;
                            if (SettingsActivity.enableLogger) {
                                new StringBuilder(" ,sockCount :").append(sockCount).append(", ").append(len).append(" ")
                                        .append(ind).append(" ").append(SslNewPortCount).append(" , nx =")
                                        .append(transportIndex).append(" ").append(TcpPtime);
                            }
                            packetCount++;

                            // ind is checked before it is incremented, so with SslNewPortCount 5
                            // the first renewal comes on the 6th packet, then, after the reset to
                            // 0 and the increment to 1, on every 5th packet.
                            if (ind == SslNewPortCount) {// create new tcp socket
                                final int MAX = sockCount;
                                final tcpAudioTCPMediaTransport [] t = t_tmp;
                                // The connect runs on its own thread, so the recorder keeps
                                // sending on the old slot meanwhile; only the swap runs under the
                                // lock.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        tcpAudioTCPMediaTransport tmp = new tcpAudioTCPMediaTransport(mediaIPStr,mediaPort,genericAudio,transportCount++,TcpPtime,"");
                                        synchronized (t) {
                                            t[transportIndex].close();
                                            t[transportIndex] = tmp;
                                            transportIndex++;
                                            if(transportIndex == MAX){
                                                transportIndex = 0;
                                            }
                                            // If streaming stopped while this connection was being
                                            // made, the cleanup below may already have closed the
                                            // array, so the new transport is closed here.
                                            if (!tcpAudio.this.running)
                                                tmp.close();
                                        }
                                    }
                                }.start();
                                ind = 0;
                            }
                            ind++;

                        } else {
                            tcpAudio.this.running = false;
                        }
                    } else
                        tcpAudio.this.audioRecord.read(audioShorts, 0, 160);
                }
            // Closing every socket makes each reader's blocking read fail, so its thread ends; the
            // joins then wait for all readers before RtpPlayer.c runs. Any exception here is
            // swallowed.
            try {
                synchronized (t_tmp) {
                    for (int i = 0; i < sockCount; i++) {
                        t_tmp[i].close();
                    }
                }
                for (int i = 0; i < sockCount; i++) {
                    t_tmp[i].join();
                }
                RtpPlayer.c(handle);
            }catch (Exception e){}

        }

    }

    @Override
    public void stopStream() {
        // Cleared first so the recorder loop exits at its next check; the join below then waits
        // for it, including its transport cleanup.
        running = false;
        try{

            audioTrack.stop();
            audioRecord.stop();
            if (recorderThread != null)
                recorderThread.join(); // the recorder stops reading before it is released
            audioRecord.release();
            audioTrack.release();
            audioControl.restoreAudioState();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
