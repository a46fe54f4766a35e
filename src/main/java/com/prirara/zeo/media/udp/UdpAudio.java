/*
 * Sends microphone audio as RTP datagrams from a recorder thread and decodes what comes back
 * through a Receiver thread on the same socket. Both threads share the socket field and the
 * running flag. stopStream clears the flag and closes the socket, which unblocks both threads.
 */
package com.prirara.zeo.media.udp;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Random;

/**
 * Plain RTP over UDP: each packet is a 12-byte RTP header followed by the encoded frames of
 * ptimeUdp reads. Replies arrive on the sending socket, which is replaced every UdpNewPortCount
 * packets.
 */
public class UdpAudio extends GenericAudio {

    /** Inverted flag: true means audio is not muted; while false nothing is sent. */
    public static boolean isMute = true;
    static final int RTP_HEADER = 12;

    Thread streamThread = null;
    boolean running = true;
    DatagramSocket socket = null;
    int frames = 11;
    /**
     * The RTP payload type is the codec's number, 18 for the codec SipInvite builds.
     */
    int payloadType;

    public UdpAudio(Context context, String ip, int port, int ptime, Codecs.Map map) {
        super(context, ip, port, ptime, map);
        payloadType = map.codec.number();
    }

    @Override
    public void startStream() {
        audioControl.setAudioMode();
        try {
            audioRecord.startRecording();
        } catch (Exception e) {}
        audioTrack.play();
        streamThread = new Thread(new StreamRecorder());
        streamThread.start();
    }

    @Override
    public void stopStream() {
        running = false;
        try {
            // Closing the socket first makes a blocked receive and a pending send throw, ending
            // both threads' loops.
            socket.close();
        } catch (Exception e) {}
        try {
            audioTrack.stop();
            audioRecord.stop();
            audioRecord.release();
            audioTrack.release();
            audioControl.restoreAudioState();
        } catch (Exception e) {}
    }

    /** Hands each datagram of its socket to mediaSignaling and decodes the RTP payload of the others. */
    class Receiver extends Thread {
        DatagramSocket datagramSocket;

        Receiver(DatagramSocket datagramSocket) {
            this.datagramSocket = datagramSocket;
        }

        public void run() {
            byte[] b = new byte[MAX_BUFFER_SIZE];
            DatagramPacket p = new DatagramPacket(b, b.length);
            try {
                while (running) {
                    datagramSocket.receive(p);
                    // A datagram that mediaSignaling handles by returning 1 is not decoded.
                    // Otherwise everything after the 12-byte header is decoded, so a 32-byte
                    // datagram gives 20 payload bytes.
                    if (mediaSignaling(b) != 1 && p.getLength() > RTP_HEADER)
                        decodeMedia(Arrays.copyOfRange(b, RTP_HEADER, p.getLength()), p.getLength() - RTP_HEADER);
                }
            } catch (Exception e) {}
        }
    }

    class StreamRecorder implements Runnable {
        public void run() {
            try {
                // The first comma field of ptimeUdp sets the reads per packet: "20,30" gives 20.
                // An unparsable value keeps 11, and 0 or less is reset to 11.
                frames = Integer.parseInt(ptimeUdp.split(",")[0].trim());
            } catch (Exception e) {}
            if (frames <= 0)
                frames = 11;
            FINAL_PTIME = frames;
            int seq = 0, timestamp = 0, ssrc = new Random().nextInt(), count = 0;
            short[] samples = new short[4048];
            byte[] encoded = new byte[4048];
            try {
                socket = new DatagramSocket();
                new Receiver(socket).start();
                while (running) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
                    // The first byte, 0x80, marks RTP version 2 with no padding, extension or
                    // CSRCs. Next comes the payload type with the marker bit clear, then sequence,
                    // timestamp and SSRC, each big-endian.
                    out.write(new byte[]{(byte) 0x80, (byte) payloadType, (byte) (seq >> 8), (byte) seq,
                            (byte) (timestamp >> 24), (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp,
                            (byte) (ssrc >> 24), (byte) (ssrc >> 16), (byte) (ssrc >> 8), (byte) ssrc});
                    for (int i = 0; i < frames; i++) {
                        int read = audioRecord.read(samples, 0, 160);
                        out.write(encoded, 0, RtpPlayer.m(handle, samples, 0, encoded, read, read, 0));
                    }
                    // The timestamp advances 160 per read whether or not the packet is sent, so 11
                    // reads add 1760. Because seq rises only on a send, a muted stretch shows as a
                    // timestamp jump with no sequence gap.
                    timestamp += frames * 160;
                    byte[] b = out.toByteArray();
                    if (!isMute || b.length == RTP_HEADER)
                        continue;
                    // count is checked before each send, so with UdpNewPortCount 50 the socket
                    // changes just before packets 51, 101 and so on.
                    if (count == UdpNewPortCount) {
                        // a new socket and receiver take over; closing the old one ends its receiver
                        DatagramSocket old = socket;
                        socket = new DatagramSocket();
                        new Receiver(socket).start();
                        old.close();
                        count = 0;
                    }
                    socket.send(new DatagramPacket(b, b.length, mediaInetAddress, mediaPort));
                    seq++;
                    count++;
                }
            } catch (Exception e) {
                // After stopStream, the closed socket's exceptions are expected and are not
                // printed.
                if (running)
                    e.printStackTrace();
            }
            if (socket != null)
                socket.close();
            try {
                RtpPlayer.c(handle);
            } catch (Exception e) {}
        }
    }
}
