package com.prirara.zeo.media.dualSslAudio;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.ByteArrayOutputStream;

/**
 * Like DualAudio, but it keeps sessionCount TLS senders and rotates through a ';'-separated list
 * of "host:port" endpoints.
 */
public class DualSslAudio extends GenericAudio {
    Thread recorderThread = null;
    volatile boolean running = true;
    /**
     * This starts as the media IP string and is replaced by every session reply that names
     * endpoints. A failed request leaves it as it was.
     */
    String remoteEndpoints = mediaIPStr;
    int sessionCount = SSLSockIncCount;
    /**
     * These are static, so they are shared by all instances. Both are reset each time a stream
     * starts, as the last call may have had more senders.
     */
    static int senderIndex = 0;
    static int senderSeq = 0;

    public DualSslAudio(Context context, String mediaIPStr, int medialPort, int SSLPtime, Codecs.Map codec) {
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

    class StreamRecorder implements Runnable {
        @Override
        public void run() {
            int samplesPerPacket = SSLPtime * 160;
            FINAL_PTIME = SSLPtime;
            short[] audio_buffer = new short[4096];
            byte[] rawBuffer = new byte[MAX_BUFFER_SIZE];
            audioTrack.play();
            audioRecord.startRecording();
            // One slot per session. A slot stays null if every attempt for it fails.
            final TLSSender[] sockArray = new TLSSender[sessionCount];
            senderSeq = 0;
            senderIndex = 0;
            callID = "call_id: "+callID;
            byte[] altdpReq = new byte[64];
            byte[] altdpARray = new String("type:altdp," + callID).getBytes();
            for (int i = 0; i < altdpARray.length; i++) {
                altdpReq[i] = altdpARray[i];
            }
            byte[] altReq = new byte[64];
            byte[] altArray = new String("type:alt," + callID).getBytes();
            for (int i = 0; i < altArray.length; i++) {
                altReq[i] = altArray[i];
            }
            // A one-element array so the rotation thread can advance it.
            int[] SplistIndex = new int[]{0};
            String reply;
            for (int i = 0; i < sessionCount; i++) {
                int retryCount = 0;
                // The first session uses entry 0, and each later one moves to the next entry,
                // wrapping at the end. Attempts repeat while the reply is empty and the stream
                // runs, up to sessionCount + 1 times; with sessionCount 3 that is four tries per slot.
                do {
                    // The list comes from the latest reply that named endpoints, else from the media IP string.
                    String[] arr = remoteEndpoints.split(";");
                    if (i != 0) {
                        SplistIndex[0]++;
                        if (SplistIndex[0] == arr.length) {
                            SplistIndex[0] = 0;
                        }
                    }
                    if (SettingsActivity.enableLogger)
                        ;
                    TLSSender tlsSender = new TLSSender(remoteEndpoints.split(";")[SplistIndex[0]].split(":")[0],
                            mediaPort, genericAudio, senderSeq++);
                    reply = tlsSender.send(altReq, altReq.length);
                    retryCount++;
                    // A sender is kept only if its reply named an endpoint.
                    if (!reply.equals("")) {
                        remoteEndpoints = reply;
                        sockArray[i] = tlsSender;
                    }
                } while ((retryCount <= sessionCount && running) && reply.equals(""));
            }
            if (remoteEndpoints.equals(mediaIPStr)) {
                return; // no session named an endpoint
            }
            // The first receiver uses the first "host:port" entry of the last reply. TLSSender has
            // already turned ',' into ':'.
            UDPReceiver[] udpReceiver = {new UDPReceiver(remoteEndpoints.split(";")[0].split(":")[0], Integer.parseInt(remoteEndpoints.split(";")[0].split(":")[1]), SSLPtime, genericAudio, UdpNewPortCount)};
            udpReceiver[0].start();
            int counter = 0;
            // Rotation starts again from the first endpoint entry.
            SplistIndex[0] = 0;
            while (running) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4000);
                for (int i = 0; i < samplesPerPacket; i += 160) {
                    int read = audioRecord.read(audio_buffer, 0, 160);
                    if (read > 0) // a released recorder gives an error code
                        outputStream.write(rawBuffer, 0, RtpPlayer.m(handle, audio_buffer, 0, rawBuffer, read, read, 0));
                }

                byte rawbyte[] = outputStream.toByteArray();
                int len = rawbyte.length;
                if (len > 0) {
                    // Only packets of exactly SSLPtime * 20 bytes are sent, for example 40 bytes
                    // for SSLPtime 2. Other non-empty packets are skipped but still count toward
                    // rotation.
                    if (SSLPtime * 20 == len) {
                        if (SettingsActivity.enableLogger)
                            ;
                        synchronized (sockArray) { // a rotation swaps and wraps the index under this lock
                            if (sockArray[senderIndex] != null && !sockArray[senderIndex].send(rawbyte, len).equals("")) {
                                running = false;
                                break;
                            }
                        }

                    }
                    // This uses the same timing as DualAudio: the first switch on packet
                    // SslNewPortCount + 1, then every SslNewPortCount packets.
                    if (counter == SslNewPortCount) {
                        // A copy that the anonymous thread can capture.
                        final int sessionCountClosure = sessionCount;
                        // replace the current sender with a new session and move to the next receiver
                        new Thread() {
                            public void run() {
                                int retryCount = 0;
                                String reply;
                                // This retries while replies are empty and the stream runs, moving
                                // to the next endpoint entry after each try. A non-empty reply ends
                                // the loop.
                                do {
                                    if (SettingsActivity.enableLogger)
                                        ;
                                    TLSSender tlsSender = new TLSSender(remoteEndpoints.split(";")[SplistIndex[0]].split(":")[0],
                                            mediaPort, genericAudio, senderSeq++);
                                    if (altDpEnableFromOms) {
                                        reply = tlsSender.send(altdpReq, altdpReq.length);
                                    } else {
                                        reply = tlsSender.send(altReq, altReq.length);
                                    }
                                    if (!reply.equals("")) {
                                        remoteEndpoints = reply;
                                        // The replaced sender is flagged as stopped, and the new
                                        // one takes its slot. senderIndex then advances and wraps
                                        // at sessionCount, so the slots are replaced in turn.
                                        synchronized (sockArray) {
                                            if (sockArray[senderIndex] != null) sockArray[senderIndex].isRunning = false;
                                            sockArray[senderIndex] = tlsSender;
                                            senderIndex++;
                                            if (senderIndex == sessionCountClosure) {
                                                senderIndex = 0;
                                            }
                                        }
                                        retryCount++;
                                        if (retryCount > 2 && running) break;
                                    }
                                    if (SplistIndex[0] == 0) {
                                        SplistIndex[0]++;
                                        // The index wraps at the entry count of the newest reply,
                                        // which can differ from the previous list.
                                        if (SplistIndex[0] == remoteEndpoints.split(";").length) {
                                            SplistIndex[0] = 0;
                                        }
                                    } else {
                                        SplistIndex[0]++;
                                        if (SplistIndex[0] == remoteEndpoints.split(";").length) {
                                            SplistIndex[0] = 0;
                                        }
                                    }
                                } while (reply.equals("") && running);
                                if (SettingsActivity.enableLogger)
                                    ;
                                if (!running) return;
                                // The receiver uses the entry at the index already advanced past
                                // the one just contacted.
                                UDPReceiver newReceiver = new UDPReceiver(remoteEndpoints.split(";")[SplistIndex[0]].split(":")[0],
                                        Integer.parseInt(remoteEndpoints.split(";")[SplistIndex[0]].split(":")[1]), SSLPtime, genericAudio, UdpNewPortCount);
                                newReceiver.start();
                                try {
                                    // Errors from closing are ignored so this thread still
                                    // finishes after the new receiver is running.
                                    udpReceiver[0].close();
                                } catch (Exception e) {
                                }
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
            // Every sender is closed, then the last receiver.
            try {
                for (int i = 0; i < sessionCount; i++) {
                    if (sockArray[i] != null) sockArray[i].close();
                }
                udpReceiver[0].close();
            } catch (Exception ee) {
            }
        }
    }
}
