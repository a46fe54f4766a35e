/*
 * Runs the send side of a call. A recorder thread reads the microphone, encodes each read with
 * RtpPlayer.m, joins TcpPtime reads into one payload and sends it on one slot of an array of
 * sessions. Helper threads open sessions and swap them into the array while sending goes on, so
 * the array, transportIndex and hostIndex are shared between threads. stopStream clears running,
 * after which the recorder thread closes every session and ends.
 */
package com.prirara.zeo.media.tcpSpmMedIpAudio;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.udp.UdpAudio;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Call audio over TcpSockIncCount TCP-SPM sessions, each opened with the 192-byte call-id request.
 * The first goes to the call's media IP; later ones, and the replacement opened every
 * TcpNewPortCount packets or after a read timeout, go to the addresses of the last reply's block
 * in turn.
 */
public class tcpSpmMedIpAudio extends GenericAudio {

    Thread recorderThread = null;
    boolean running = true;
    /**
     * sockCount is raised to 1 in run when it is zero. transportCount gives each opened session a
     * new number, and hostIndex walks the host list round-robin.
     */
    int transportCount = 0, transportIndex = 0, hostIndex = 0, sockCount = TcpSockIncCount;
    byte[] request = new byte[192];

    public tcpSpmMedIpAudio(Context context, String ip, int port, int ptime, Codecs.Map map) {
        super(context, ip, port, ptime, map);
    }

    @Override
    public void startStream() {
        audioControl.setAudioMode();
        try {
            audioRecord.startRecording();
        } catch (Exception e) {}
        audioTrack.play();
        recorderThread = new Thread(new StreamRecorder());
        recorderThread.start();
    }

    @Override
    public void stopStream() {
        // Clearing running first ends the recorder loop and any open() retries. The recorder
        // thread, not this method, closes the sessions.
        running = false;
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

    synchronized String nextHost() {
        // Copies the shared host set so that a change made meanwhile cannot move the index out of
        // range. With hosts A and B, successive calls give A, B, A; with no hosts, the media IP is
        // used.
        ArrayList<String> hosts = new ArrayList<>(tcpSpmMedIpMediaTransport.spmMagicIp);
        return hosts.isEmpty() ? mediaIPStr : hosts.get(hostIndex++ % hosts.size());
    }

    /** Opens a session to host, then to the next hosts, at most three attempts; null if none answers ok. */
    tcpSpmMedIpMediaTransport open(String host) {
        // A send result of 1 accepts the session, -1 stops trying at once, and any other result
        // closes the session and tries the next host.
        for (int i = 0; i < 3 && running; i++) {
            tcpSpmMedIpMediaTransport t = new tcpSpmMedIpMediaTransport(host, mediaPort, genericAudio, transportCount++, TcpPtime, "");
            int res = t.send(request, request.length);
            if (res == 1)
                return t;
            t.close();
            if (res == -1)
                break;
            host = nextHost();
        }
        return null;
    }

    class StreamRecorder implements Runnable {
        @Override
        public void run() {
            FINAL_PTIME = TcpPtime;
            if (sockCount == 0)
                sockCount = 1;
            short[] audioShorts = new short[4096];
            byte[] audioBytes = new byte[MAX_BUFFER_SIZE];
            byte[] id = ("call_id: " + callID).getBytes();
            // At most 188 bytes of the id are copied, so the last four of the 192 request bytes
            // stay zero.
            System.arraycopy(id, 0, request, 0, Math.min(id.length, 188));
            final tcpSpmMedIpMediaTransport[] t = new tcpSpmMedIpMediaTransport[sockCount];
            // The first session is opened on this thread before any audio goes out. If every
            // attempt fails, slot 0 stays null and its payloads are dropped until a swap fills it.
            t[0] = open(mediaIPStr);
            // Sending stays on slot 0 until the first swap, because transportIndex moves only when
            // a swap happens.
            new Thread() { // the other sessions
                @Override
                public void run() {
                    for (int i = 1; i < sockCount && running; i++)
                        t[i] = open(nextHost());
                }
            }.start();
            int ind = 0;
            while (running) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
                for (int i = 0; i < TcpPtime; i++) {
                    int read = audioRecord.read(audioShorts, 0, 160);
                    out.write(audioBytes, 0, RtpPlayer.m(handle, audioShorts, 0, audioBytes, read, read, 0));
                }
                byte[] b = out.toByteArray();
                tcpSpmMedIpMediaTransport current = t[transportIndex];
                // A payload goes out only when isMute is true, its size is exactly 20 bytes per
                // read (60 for TcpPtime 3) and the slot holds a session. A skipped payload does
                // not advance ind.
                if (!UdpAudio.isMute || b.length != TcpPtime * 20 || current == null)
                    continue;
                current.send(b, b.length);
                // ind counts sent payloads, so the first swap comes on payload TcpNewPortCount + 1
                // and later ones every TcpNewPortCount. A createNewSock request forces a swap
                // sooner; the flag is cleared first, so one request makes one swap.
                if (ind == TcpNewPortCount || tcpSpmMedIpMediaTransport.createNewSock) {
                    tcpSpmMedIpMediaTransport.createNewSock = false;
                    new Thread() { // a new session takes the current slot, and sending moves to the next
                        @Override
                        public void run() {
                            tcpSpmMedIpMediaTransport tmp = open(nextHost());
                            if (tmp == null)
                                return;
                            // The array's lock orders swaps against each other and against the
                            // final close loop. Closing the old session, storing its replacement
                            // and stepping the index (0, 1, 2, 0 for sockCount 3) happen together.
                            synchronized (t) {
                                if (t[transportIndex] != null)
                                    t[transportIndex].close();
                                t[transportIndex] = tmp;
                                transportIndex = (transportIndex + 1) % sockCount;
                            }
                        }
                    }.start();
                    ind = 0;
                }
                ind++;
            }
            synchronized (t) {
                for (tcpSpmMedIpMediaTransport transport : t)
                    if (transport != null)
                        transport.close();
            }
            try {
                RtpPlayer.c(handle);
            } catch (Exception e) {}
        }
    }
}
