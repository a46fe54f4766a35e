/*
 * Exercises single transports and engines against hand-built peers on loopback: raw datagram and
 * TCP sockets, TLS server sockets from MediaSide.tls(), and the answer() and sessions() helpers
 * that reply after reading a fixed-size request. Tests reuse EngineTest's make(), frame(), heard()
 * and await(), so the DataObject settings make() writes are in effect even when a transport is
 * built directly. Transports built with a null engine exercise only send()'s connection and reply
 * handling. Static fields such as UdpSpMediaTransport.dynPort and
 * tcpSpmMedIpMediaTransport.spmMagicIp outlive each test, so tests reset or compare them
 * explicitly, and every test that starts an engine stops it in finally.
 */
package com.prirara.zeo.media;

import static com.prirara.zeo.media.EngineTest.await;
import static com.prirara.zeo.media.EngineTest.frame;
import static com.prirara.zeo.media.EngineTest.heard;
import static com.prirara.zeo.media.EngineTest.make;
import static com.prirara.zeo.media.EngineTest.reads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prirara.zeo.media.EngineTest.Track;
import com.prirara.zeo.media.dualAudio.TLSSender;
import com.prirara.zeo.media.normalTcpAudio.tcpAudioTCPMediaTransport;
import com.prirara.zeo.media.sslAudio.SSLMediaTransport;
import com.prirara.zeo.media.tcp_spm.tcpSpmMediaTransport;
import com.prirara.zeo.media.tcpSpmMedIpAudio.tcpSpmMedIpMediaTransport;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.media.udp_sp.UdpSpMediaTransport;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.utils.ZeoAppContext;
import com.zayan.sip.media.RtpPlayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntFunction;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zeo.provider.MediaSide;

@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    /**
     * Every socket in these tests is bound to loopback.
     */
    static final InetAddress LO = InetAddress.getLoopbackAddress();

    @Test
    public void udpSpTrailingTwoBytesNameTheNextPort() throws Exception {
        // The engine is never started here; it only receives what the transport below decodes, so
        // port 9 is just a constructor argument.
        GenericAudio a = make("udpsp", 9);
        Track track = (Track) a.audioTrack;
        byte[] frame = frame();
        // app plays the engine's own socket that the transport reads from; far plays the remote
        // party.
        try (DatagramSocket app = new DatagramSocket(0, LO); DatagramSocket far = new DatagramSocket(0, LO)) {
            // Reset so the first check can show that whole frames alone leave dynPort untouched.
            UdpSpMediaTransport.dynPort = 0;
            new UdpSpMediaTransport(app, a, 0).start();
            // Two 20-byte frames in one 40-byte datagram must come out as two separate played
            // blocks.
            byte[] two = concat(frame, frame);
            far.send(new DatagramPacket(two, two.length, app.getLocalSocketAddress()));
            await("two frames", () -> track.blocks.size() == 2);
            assertEquals(0, UdpSpMediaTransport.dynPort);
            // Two trailing bytes after whole frames make 42 bytes. They must be taken as a
            // big-endian port, 0xA4 << 8 | 0x10 = 0xA410 = 42000, and not played.
            byte[] withPort = concat(two, new byte[]{(byte) 0xA4, 0x10});
            far.send(new DatagramPacket(withPort, withPort.length, app.getLocalSocketAddress()));
            await("four frames", () -> track.blocks.size() == 4);
            assertEquals(0xA410, UdpSpMediaTransport.dynPort);
            // All four blocks decode to heard(frame), so the port bytes never reached the track.
            assertEquals(4, track.count(heard(frame)));
        }
    }

    @Test
    public void udpSpSkipsTheRtpHeaderInDataMode() throws Exception {
        GenericAudio a = make("udpsp", 9);
        // Switches mparam to data mode after make() but before the transport starts, so the
        // transport reads the new mode.
        DataObject.getDataObjectInstance().setMparam(ZeoAppContext.NETWORK_MODE_DATA_MPARAM + ":151");
        Track track = (Track) a.audioTrack;
        byte[] frame = frame();
        try (DatagramSocket app = new DatagramSocket(0, LO); DatagramSocket far = new DatagramSocket(0, LO)) {
            new UdpSpMediaTransport(app, a, 0).start();
            // A 12-byte header in front of two frames. In data mode the transport must drop it
            // before cutting frames.
            byte[] rtp = concat(new byte[]{(byte) 0x80, 18, 0, 1, 0, 0, 0, 0, 1, 2, 3, 4}, concat(frame, frame));
            far.send(new DatagramPacket(rtp, rtp.length, app.getLocalSocketAddress()));
            await("a frame", () -> track.blocks.size() > 0);
            // Every played block equals heard(frame), so no header bytes were decoded as audio.
            assertEquals(track.blocks.size(), track.count(heard(frame)));
        }
    }

    @Test
    public void spmReplyBlockGivesTheNextAddresses() throws Exception {
        // The block lists addresses after "tms4," with an empty field between them. The test
        // expects only the two non-empty addresses to be kept.
        byte[] block = " x;tms4, 127.0.0.2,,127.0.0.3 ".getBytes();
        // A 64-byte head, "200 ok" padded with zeros, followed by the block encrypted with
        // GenericAudio.encrypt.
        byte[] ok = concat(Arrays.copyOf("200 ok".getBytes(), 64), GenericAudio.encrypt(block.clone(), block.length));
        ok[60] = 0x1A;
        // Byte 62 of the head carries the block length, 30 bytes here.
        ok[62] = (byte) block.length;
        // Both servers read the 192-byte request before replying. gone answers every session with
        // "callnotfound".
        try (ServerSocket good = answer(new ServerSocket(0, 50, LO), 192, ok);
             ServerSocket gone = answer(new ServerSocket(0, 50, LO), 192, "callnotfound".getBytes())) {
            // An ok reply makes send return 1 and fills spmMagicIp from the block.
            assertEquals(1, new tcpSpmMedIpMediaTransport("127.0.0.1", good.getLocalPort(), null, 1, 2, "").send(new byte[192], 192));
            assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3"), tcpSpmMedIpMediaTransport.spmMagicIp);
            // A "callnotfound" reply returns -1 and leaves the addresses from the earlier ok reply
            // unchanged.
            assertEquals(-1, new tcpSpmMedIpMediaTransport("127.0.0.1", gone.getLocalPort(), null, 1, 2, "").send(new byte[192], 192));
            assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3"), tcpSpmMedIpMediaTransport.spmMagicIp);
        }
    }

    @Test
    public void tlsSenderTakesTheAudioEndpointFromAnOkReply() throws Exception {
        // A 64-byte zero request, which is what answer() reads before replying.
        byte[] request = new byte[64];
        try (ServerSocket ok = answer(MediaSide.tls().getServerSocketFactory().createServerSocket(0, 50, LO), 64,
                "{\"au\": \"127.0.0.1, 4000\"};ok".getBytes());
             ServerSocket gone = answer(MediaSide.tls().getServerSocketFactory().createServerSocket(0, 50, LO), 64,
                     "callnotfound".getBytes())) {
            // dualAudio's TLSSender yields "ip,port" without the space that the reply's au field
            // has; dualSslAudio's sender yields "ip:port".
            assertEquals("127.0.0.1,4000", new TLSSender("127.0.0.1", ok.getLocalPort(), 0).send(request, 64));
            assertEquals("127.0.0.1:4000", new com.prirara.zeo.media.dualSslAudio.TLSSender("127.0.0.1", ok.getLocalPort(), null, 0).send(request, 64));
            assertEquals("127.0.0.1,123", new TLSSender("127.0.0.1", gone.getLocalPort(), 0).send(request, 64));
            assertEquals("", new com.prirara.zeo.media.dualSslAudio.TLSSender("127.0.0.1", gone.getLocalPort(), null, 0).send(request, 64));
        }
    }

    @Test
    public void mutedUdpAudioSendsNothing() throws Exception {
        MediaSide side = EngineTest.startSide();
        GenericAudio a = make("udp", side.portFor("udp"));
        Collection<byte[]> got = side.frames.get("udp");
        a.startStream();
        try {
            await("frames", () -> got.size() > 4);
            // Mutes through the SipService binder, the same path a client of the service uses.
            ISipServiceInterface.Stub.asInterface(Robolectric.setupService(SipService.class).onBind(null)).mute(true);
            // Waiting for 20 reads after mute lets frames already recorded drain. Then 40 more
            // reads, at least 400 ms with the 10 ms read delay, must add no frames.
            int r = reads.get();
            await("reads after mute", () -> reads.get() > r + 20);
            int n = got.size(), r2 = reads.get();
            await("more reads", () -> reads.get() > r2 + 40);
            assertEquals(n, got.size());
        } finally {
            // Puts the static flag back to what make() sets, so later tests start from the same
            // state.
            UdpAudio.isMute = true;
            a.stopStream();
            side.stop();
        }
    }

    @Test
    public void mediaSignalingFramesAreBroadcastNotPlayed() throws Exception {
        MediaSide side = EngineTest.startSide();
        GenericAudio a = make("udp", side.portFor("udp"));
        Track track = (Track) a.audioTrack;
        // The decode of an all-zero 20-byte frame. The final check requires that no played block
        // equals it.
        short[] silence = heard(new byte[20]);
        // Clears earlier broadcasts so status() counts only the intents sent in this test.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        a.startStream();
        try {
            await("frames", () -> side.frames.get("udp").size() > 4);
            side.signal("udp", 6, 32);
            // The first signal yields one broadcast with SIG_STATUS 200. The next two each yield
            // SIG_STATUS 500, so that count goes from 1 to 2.
            await("start", () -> status(200) == 1);
            side.signal("udp", 7, 12);
            await("end", () -> status(500) == 1);
            side.signal("udp", 4, 12);
            await("close", () -> status(500) == 2);
            assertEquals(0, track.count(silence));
        } finally {
            a.stopStream();
            side.stop();
        }
    }

    static int status(int code) {
        int n = 0;
        // Iterates a copy because engine threads can broadcast while this loop runs. Intents
        // without the extra read as 0 and are never counted.
        for (Intent i : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
            if (i != null && i.getIntExtra(ZeoAppContext.SIG_STATUS, 0) == code)
                n++;
        return n;
    }

    static byte[] concat(byte[] a, byte[] b) {
        // copyOf allocates the combined length and keeps a; b is then copied in after it.
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** Answers each connection's request of head bytes with reply, and leaves it open. */
    static ServerSocket answer(ServerSocket server, int head, byte[] reply) {
        // Serves connections one after another until the server socket is closed, which throws and
        // ends the loop.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket c = server.accept();
                    // readFully blocks until exactly head bytes have arrived, so the reply is
                    // written only after the whole request.
                    new DataInputStream(c.getInputStream()).readFully(new byte[head]);
                    // The connection is left open, so the client reads the reply without seeing
                    // end of stream first.
                    c.getOutputStream().write(reply);
                }
            } catch (IOException e) {
            }
        });
        // A daemon thread, so a loop blocked in accept() never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return server;
    }

    // media transports and engines: failures, ends and releases

    @Test
    public void sendsOverAFailedConnectionAreNotSuccess() throws Exception {
        // Binding port 0 and closing it again gives a port nothing listens on, so connections to
        // it are refused.
        int dead;
        try (ServerSocket s = new ServerSocket(0, 50, LO)) {
            dead = s.getLocalPort();
        }
        // Each transport's send returns 0 when it cannot connect. dualSslAudio's TLSSender returns
        // a non-empty string instead.
        assertEquals(0, new tcpAudioTCPMediaTransport("127.0.0.1", dead, null, 0, 2, "").send(new byte[40], 40));
        assertEquals(0, new tcpSpmMedIpMediaTransport("127.0.0.1", dead, null, 1, 2, "").send(new byte[192], 192));
        assertEquals(0, new tcpSpmMediaTransport("127.0.0.1", dead, null, 1, 2, "").send(new byte[192], 192));
        assertEquals(0, new SSLMediaTransport("127.0.0.1", dead, null, 1, 2, "").send(new byte[64], 64));
        assertNotEquals("", new com.prirara.zeo.media.dualSslAudio.TLSSender("127.0.0.1", dead, null, 0).send(new byte[40], 40));
    }

    @Test
    public void tcpReadersEndWhenTheConnectionFails() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 50, LO)) {
            // The constructor connects, as the accept() right after shows. Closing with linger 0
            // resets the connection instead of closing it normally.
            Thread tcp = new tcpAudioTCPMediaTransport("127.0.0.1", s.getLocalPort(), null, 0, 1, "");
            Socket c = s.accept();
            c.setSoLinger(true, 0);
            c.close();
            // This second connection is closed normally. Both reader threads must end within 5 s
            // each.
            tcpSpmMediaTransport spm = new tcpSpmMediaTransport("127.0.0.1", s.getLocalPort(), null, 1, 1, "");
            s.accept().close();
            spm.send(new byte[20], 20);
            tcp.join(5000);
            spm.join(5000);
            assertFalse(tcp.isAlive() || spm.isAlive());
        }
    }

    @Test
    public void spmDataRightAfterTheHandshakeIsSent() throws Exception {
        // Three rounds, each with two transports that send a 192-byte handshake and then a 20-byte
        // frame at once. Exactly six frames at the endpoint means the frame sent straight after
        // each handshake was delivered.
        MediaSide side = EngineTest.startSide();
        GenericAudio a = make("tcpspm", side.portFor("tcpspm"));
        try {
            for (int i = 0; i < 3; i++) {
                tcpSpmMedIpMediaTransport t = new tcpSpmMedIpMediaTransport("127.0.0.1", side.portFor("tcpspm"), a, 0, 1, "");
                tcpSpmMediaTransport u = new tcpSpmMediaTransport("127.0.0.1", side.portFor("tcpspm"), a, 0, 1, "");
                t.send(new byte[192], 192);
                t.send(frame(), 20);
                u.send(new byte[192], 192);
                u.send(frame(), 20);
            }
            await("six frames", () -> side.frames.get("tcpspm").size() == 6);
        } finally {
            side.stop();
        }
    }

    @Test
    public void spmReplyBlockInTwoSegmentsGivesTheNextAddresses() throws Exception {
        // Two addresses and no empty field. The test expects the same parsing when the reply
        // arrives in parts.
        byte[] block = " x;tms4, 127.0.0.5,127.0.0.6 ".getBytes();
        byte[] ok = concat(Arrays.copyOf("200 ok".getBytes(), 64), GenericAudio.encrypt(block.clone(), block.length));
        ok[60] = 0x1A;
        ok[62] = (byte) block.length;
        try (ServerSocket s = new ServerSocket(0, 50, LO)) {
            new Thread(() -> {
                try (Socket c = s.accept()) {
                    new DataInputStream(c.getInputStream()).readFully(new byte[192]);
                    // The first 70 bytes, the 64-byte head plus 6 bytes of the block, then the
                    // rest after 300 ms. send must keep reading until the whole block has arrived.
                    c.getOutputStream().write(ok, 0, 70);
                    Thread.sleep(300);
                    c.getOutputStream().write(ok, 70, ok.length - 70);
                    Thread.sleep(300);
                } catch (Exception e) {
                }
            }).start();
            assertEquals(1, new tcpSpmMedIpMediaTransport("127.0.0.1", s.getLocalPort(), null, 1, 2, "").send(new byte[192], 192));
            assertEquals(Arrays.asList("127.0.0.5", "127.0.0.6"), tcpSpmMedIpMediaTransport.spmMagicIp);
        }
    }

    @Test
    public void tcpAudioClosesReplacedAndLastConnections() throws Exception {
        MediaSide side = EngineTest.startSide();
        GenericAudio a = make("tcp", side.portFor("tcp"));
        a.startStream();
        try {
            // Four events on the tcp endpoint mean several connections were replaced while the
            // call ran.
            await("rotations", () -> side.events.get("tcp").size() >= 4);
        } finally {
            a.stopStream();
        }
        try {
            // After stop, no tcpAudioTCPMediaTransport thread may remain, neither from a replaced
            // connection nor from the last one.
            await("readers end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof tcpAudioTCPMediaTransport));
        } finally {
            side.stop();
        }
    }

    @Test
    public void mutedTcpAudioWaitsOnTheMicrophone() throws Exception {
        MediaSide side = EngineTest.startSide();
        GenericAudio a = make("tcp", side.portFor("tcp"));
        a.startStream();
        try {
            await("frames", () -> side.frames.get("tcp").size() > 4);
            ISipServiceInterface.Stub.asInterface(Robolectric.setupService(SipService.class).onBind(null)).mute(true);
            // Finds the recorder thread by the class name of a frame on its stack.
            Thread recorder = Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.stream(e.getValue())
                    .anyMatch(f -> f.getClassName().endsWith("tcpAudio$StreamRecorder"))).findFirst().get().getKey();
            long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(recorder.getId());
            Thread.sleep(1000);
            // Less than 0.2 s of CPU time in 1 s of wall time means the muted recorder waits
            // instead of looping.
            assertTrue(ManagementFactory.getThreadMXBean().getThreadCpuTime(recorder.getId()) - cpu < 200_000_000L);
        } finally {
            UdpAudio.isMute = true;
            a.stopStream();
            side.stop();
        }
    }

    @Test
    public void enginesCloseTheCodecAtStop() throws Exception {
        MediaSide side = EngineTest.startSide();
        try {
            // Each engine streams until frames arrive, and is then stopped before the next one
            // starts.
            for (String engine : new String[]{"udpsp", "newudpsp", "tcp"}) {
                GenericAudio a = make(engine, side.portFor(engine));
                a.startStream();
                try {
                    await(engine, () -> side.frames.get(engine).size() > 4);
                } finally {
                    a.stopStream();
                }
                // After stop, encoding with the engine's handle must return 0. This polls because
                // the engine closes its codec asynchronously.
                await(engine + " codec closed", () -> RtpPlayer.m(a.handle, EngineTest.PCM, 0, new byte[20], 160, 160, 0) == 0);
            }
        } finally {
            side.stop();
        }
    }

    // the TLS engines: sslAudio, dualAudio, dualSslAudio

    @Test
    public void sslReaderEndsWhenThePeerResets() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, LO)) {
            SSLSocketFactory tls = MediaSide.tls().getSocketFactory();
            // Upgrades the accepted plain socket to a TLS server socket. It reads the 64-byte
            // request, replies "success", reads one 40-byte packet and then resets the connection
            // with linger 0.
            new Thread(() -> {
                try (Socket plain = server.accept()) {
                    SSLSocket c = (SSLSocket) tls.createSocket(plain, null, plain.getPort(), false);
                    c.setUseClientMode(false);
                    DataInputStream in = new DataInputStream(c.getInputStream());
                    in.readFully(new byte[64]);
                    c.getOutputStream().write("success".getBytes());
                    in.readFully(new byte[40]);
                    plain.setSoLinger(true, 0);
                } catch (IOException e) {
                }
            }).start();
            SSLMediaTransport t = new SSLMediaTransport("127.0.0.1", server.getLocalPort(), null, 0, 2, "");
            // The "success" reply makes the first send return 1.
            assertEquals(1, t.send(new byte[64], 64));
            t.send(new byte[40], 40);
            // The transport's thread must end once the peer resets the connection.
            await("reader ends", () -> !t.isAlive());
        }
    }

    @Test
    public void sslStreamOutlivesFailedFirstSessions() throws Exception {
        List<Socket> links = new CopyOnWriteArrayList<>();
        // Sessions 0 to 2 get "busy" and later ones "success". More than 5 links means the engine
        // kept opening sessions after the failures.
        try (ServerSocket s = sessions(links, n -> n < 3 ? "busy" : "success")) {
            GenericAudio a = make("ssl", s.getLocalPort());
            a.startStream();
            try {
                await("sessions after the first packets", () -> links.size() > 5);
            } finally {
                a.stopStream();
                // Closes the server ends, which the helper leaves open.
                for (Socket l : links)
                    l.close();
            }
        }
    }

    @Test
    public void dualEnginesCloseReplacedReceiversAndTheLastAtStop() throws Exception {
        for (String engine : new String[]{"dual", "dualssl"}) {
            MediaSide side = EngineTest.startSide();
            // The count of receiver threads before the engine starts, so receivers left by earlier
            // tests do not matter.
            long before = receivers();
            GenericAudio a = make(engine, side.portFor(engine));
            a.startStream();
            try {
                await("rotations", () -> side.events.get(engine).stream().filter("greeting"::equals).count() >= 4);
                // While the engine rotates, at most two more receivers than the baseline may be
                // alive, so replaced ones were closed.
                await(engine + " replaced receivers closed", () -> receivers() - before <= 2);
            } finally {
                a.stopStream();
                side.stop();
            }
            // After stop and side.stop, the count must fall back to the baseline.
            await(engine + " receivers closed at stop", () -> receivers() <= before);
        }
    }

    @Test
    public void dualClosesEverySessionByTheEndOfTheCall() throws Exception {
        List<Socket> links = new CopyOnWriteArrayList<>();
        try (DatagramSocket far = new DatagramSocket(0, LO);
             ServerSocket s = sessions(links, n -> "{\"au\":\"127.0.0.1," + far.getLocalPort() + "\"};ok")) {
            GenericAudio a = make("dual", s.getLocalPort());
            a.startStream();
            await("rotations", () -> links.size() >= 3);
            a.stopStream();
            // Waits until 600 ms pass with no new session, so no session is opened after stop.
            await("no sessions after stop", () -> EngineTest.quiet(links));
            // Each link must reach end of stream within 30 s. A read timeout throws and fails the
            // test, so this proves the engine ended every session it opened.
            for (Socket l : links) {
                l.setSoTimeout(30000);
                while (l.getInputStream().read(new byte[4096]) >= 0) ; // audio, then the end of the session
            }
        }
    }

    @Test
    public void dualSslKeepsTheEndpointsWhenTheLastSessionFails() throws Exception {
        List<Socket> links = new CopyOnWriteArrayList<>();
        try (DatagramSocket far = new DatagramSocket(0, LO);
             ServerSocket s = sessions(links, n -> n == 0 ? "{\"au\":\"127.0.0.1," + far.getLocalPort() + "\"};ok" : "no")) {
            GenericAudio a = make("dualssl", s.getLocalPort());
            a.startStream();
            try {
                far.setSoTimeout(30000);
                // A datagram reaching far proves the engine kept sending to the first endpoint
                // after the later sessions failed.
                far.receive(new DatagramPacket(new byte[64], 64));
            } finally {
                a.stopStream();
            }
        }
    }

    @Test
    public void dualSslStopsRetryingFailedSessionsAtStop() throws Exception {
        // With ok = 0 every session fails; with ok = 2 the first two succeed and the following
        // ones fail.
        for (int ok : new int[]{0, 2}) { // failing at setup, failing at rotation
            List<Socket> links = new CopyOnWriteArrayList<>();
            try (DatagramSocket far = new DatagramSocket(0, LO);
                 ServerSocket s = sessions(links, n -> n < ok ? "{\"au\":\"127.0.0.1," + far.getLocalPort() + "\"};ok" : "no")) {
                GenericAudio a = make("dualssl", s.getLocalPort());
                a.startStream();
                // More than ok + 1 links means at least two sessions have failed before stop is
                // called.
                await("failed sessions", () -> links.size() > ok + 1);
                a.stopStream();
                await("no sessions after stop", () -> EngineTest.quiet(links));
            }
        }
    }

    @Test
    public void dualSslStartsFromTheFirstSenderWhateverTheLastCallLeft() throws Exception {
        MediaSide side = EngineTest.startSide();
        // Sets the static senderIndex to 2 before the engine is made, so the engine starts with a
        // value its two senders do not reach.
        java.lang.reflect.Field last = com.prirara.zeo.media.dualSslAudio.DualSslAudio.class.getDeclaredField("senderIndex");
        last.setAccessible(true);
        last.setInt(null, 2); // where a call with three senders can end
        GenericAudio a = make("dualssl", side.portFor("dualssl")); // two senders
        a.startStream();
        try {
            // Frames arriving show the engine still sends on its first sender.
            await("frames", () -> side.frames.get("dualssl").size() > 4);
        } finally {
            a.stopStream();
            side.stop();
        }
    }

    @Test
    public void sslStopsRetryingFailedSessionsAtStop() throws Exception {
        List<Socket> links = new CopyOnWriteArrayList<>();
        // Every session is refused, so the engine retries until it is stopped.
        try (ServerSocket s = sessions(links, n -> "no")) {
            GenericAudio a = make("ssl", s.getLocalPort());
            a.startStream();
            await("failed sessions", () -> links.size() > 3);
            a.stopStream();
            await("no sessions after stop", () -> EngineTest.quiet(links));
        }
    }

    static long receivers() {
        // Counts live threads whose class is named UDPReceiver in a package whose last segment
        // starts with "dual".
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().matches(".*\\.dual\\w*\\.UDPReceiver")).count();
    }

    /** A TLS server answering the n-th session request (from 0) with reply(n) after 100 ms; each link goes to links. */
    static ServerSocket sessions(List<Socket> links, IntFunction<String> reply) throws IOException {
        ServerSocket server = MediaSide.tls().getServerSocketFactory().createServerSocket(0, 50, LO);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket c = server.accept();
                    // The link is added before its request is read, and connections are served one
                    // at a time, so links.size() - 1 is the index of the current session.
                    links.add(c);
                    new DataInputStream(c.getInputStream()).readFully(new byte[64]);
                    // Exceptions, including the one thrown when the server closes, end the loop.
                    Thread.sleep(100);
                    c.getOutputStream().write(reply.apply(links.size() - 1).getBytes());
                }
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }
}
