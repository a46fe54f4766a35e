/*
 * Streams a call's audio out over a TLS session and plays the other side's audio, which arrives
 * through a UDP receiver. startStream starts recording and playback, then launches StreamRecorder.
 * StreamRecorder encodes microphone samples with RtpPlayer.m and writes each packet to the current
 * TLSSender. The reply to the first session request gives the host,port that the UDPReceiver
 * greets. After a set number of packets, a helper thread opens a new session and swaps in a new
 * sender and receiver. The loop and the helper share sockArray, udpReceiver and sessionCount
 * through one-element arrays. stopStream clears running and releases the recorder, which ends the
 * loop so that it closes the last sender and receiver.
 */
package com.prirara.zeo.media.dualAudio;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.ByteArrayOutputStream;

public class DualAudio extends GenericAudio {
    Thread recorderThread = null;
    /**
     * Read by the recorder and rotation threads and written by stopStream, so it is volatile.
     */
    volatile boolean running = true;
    String remoteEndpoint = "";


    public DualAudio(Context context, String mediaIPStr, int medialPort, int SSLPtime, Codecs.Map codec) {
        super(context, mediaIPStr, medialPort, SSLPtime, codec);
        if (SettingsActivity.enableLogger)
            ;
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
        if (SettingsActivity.enableLogger)
            ;

    }


    @Override
    public void stopStream() {
        // Clearing this lets the recorder loop exit. Releasing audioRecord below makes its reads
        // return error codes, so a packet in progress comes out empty and also ends the loop.
        running = false;
        if (SettingsActivity.enableLogger)
            ;
        try {
            audioTrack.stop();
            audioRecord.stop();
            audioRecord.release();
            audioTrack.release();
            audioControl.restoreAudioState();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Exceptions are swallowed, so a sender whose constructor failed and left socket null closes
     * quietly.
     */
    static void close(TLSSender sender) {
        try {
            sender.socket.close();
        } catch (Exception e) {
        }
    }

    class StreamRecorder implements Runnable {
        @Override
        public void run() {
            // SSLPtime reads of 160 samples make one packet. With SSLPtime 2, the inner loop reads
            // twice.
            int samplesPerPacket = SSLPtime * 160;
            FINAL_PTIME = SSLPtime;
            short[] audio_buffer = new short[4096];
            byte[] rawBuffer = new byte[MAX_BUFFER_SIZE];
            audioTrack.play();
            audioRecord.startRecording();
            int[] sessionCount = {0};
            TLSSender [] sockArray = new TLSSender[1];
            callID = "call_id: "+callID;
            byte[] altdpReq = new byte[64];
            // The request text is copied into a zero-padded 64-byte buffer, which is the length
            // TLSSender.send treats as a session request. The text must fit in 64 bytes.
            byte[] altdpARray = new String("type:altdp," + callID).getBytes();
            for (int i = 0; i < altdpARray.length; i++) {
                altdpReq[i] = altdpARray[i];
            }
            byte[] altReq = new byte[64];
            byte[] altArray = new String("type:alt," + callID).getBytes();
            for (int i = 0; i < altArray.length; i++) {
                altReq[i] = altArray[i];
            }
            // The sender and the session counter sit in one-element arrays so the rotation thread
            // can replace and advance them.
            sockArray[0] = new TLSSender(mediaIPStr, mediaPort, sessionCount[0]++);
            remoteEndpoint = sockArray[0].send(altReq, altReq.length);
            if (SettingsActivity.enableLogger)
                ;
            // The reply is split as host,port. A failed request yields the sender's default
            // endpoint instead.
            UDPReceiver[] udpReceiver = {new UDPReceiver(remoteEndpoint.split(",")[0],
                    Integer.parseInt(remoteEndpoint.split(",")[1]), SSLPtime, genericAudio, UdpNewPortCount)};
            udpReceiver[0].start();
            int counter = 0;

            while (running) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4000);
                for (int i = 0; i < samplesPerPacket; i += 160) {
                    int read = audioRecord.read(audio_buffer, 0, 160);
                    if (read > 0) // a released recorder gives an error code
                        outputStream.write(rawBuffer, 0, RtpPlayer.m(handle, audio_buffer, 0, rawBuffer, read, read, 0));
                }

                byte rawbyte[] = outputStream.toByteArray();
                int len = rawbyte.length;
                // An empty packet, as when every read failed after stopStream, stops the stream.
                if (len > 0) {
                    sockArray[0].send(rawbyte, len);
                    if (SettingsActivity.enableLogger)
                        ;
                    // counter is checked before it is incremented, and after a rotation it goes to
                    // 0 and then 1. So with SslNewPortCount 3, the first rotation comes on the
                    // fourth packet and each later one every third packet.
                    if (counter == SslNewPortCount) {
                        // open a fresh session, start its receiver and drop the previous receiver and sender
                        new Thread() {
                            public void run() {
                                TLSSender sender = new TLSSender(mediaIPStr, mediaPort, sessionCount[0]++);
                                TLSSender replaced;
                                synchronized (sockArray) { // each sender is replaced once, by the rotation that puts in the next
                                    replaced = sockArray[0];
                                    sockArray[0] = sender;
                                }
                                // With altDpEnableFromOms set, the altdp reply sets remoteEndpoint
                                // for the new receiver. Otherwise the new receiver reuses the
                                // previous endpoint.
                                if (altDpEnableFromOms) {
                                    remoteEndpoint = sender.send(altdpReq, altdpReq.length);
                                } else {
                                    sender.send(altReq, altReq.length);
                                }
                                close(replaced); // before the receivers, whose close can throw
                                if (!running) { // the recorder may have closed this sender
                                    close(sender);
                                    return;
                                }
                                UDPReceiver newReceiver = new UDPReceiver(remoteEndpoint.split(",")[0],
                                        Integer.parseInt(remoteEndpoint.split(",")[1]), SSLPtime, genericAudio, UdpNewPortCount);
                                newReceiver.start();
                                udpReceiver[0].close();
                                udpReceiver[0] = newReceiver;
                            }
                        }.start();
                        counter = 0;
                    }
                    counter++;
                } else {
                    running = false;
                    break;
                }
            }

            synchronized (sockArray) { // a rotation that puts its sender in after this sees running false
                close(sockArray[0]);
            }
            try {
                // Closing the receiver makes its blocked receive throw, which ends that thread.
                udpReceiver[0].close();
            } catch (Exception e) {
            }
        }
    }
}
