/*
 * Runs one parameterized Robolectric test per media engine. Each engine is built by make() and
 * pointed at a MediaSide endpoint on loopback. It streams a fixed microphone frame until both
 * directions have carried at least 20 frames, and is then stopped and checked for silence and for
 * released audio objects. startSide(), make(), frame(), heard(), await(), quiet() and Track are
 * static so FramingTest can reuse them. startSide() must run before make(), because it resets
 * UdpSpMediaTransport.dynPort and installs the microphone source. The static PCM and reads are
 * shared by every engine in the process.
 */
package com.prirara.zeo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.prirara.zeo.media.codecs.Codec;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.dualAudio.DualAudio;
import com.prirara.zeo.media.dualSslAudio.DualSslAudio;
import com.prirara.zeo.media.normalTcpAudio.tcpAudio;
import com.prirara.zeo.media.sslAudio.SSlAudio;
import com.prirara.zeo.media.tcpSpmMedIpAudio.tcpSpmMedIpAudio;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.media.udp_sp.UdpSpAudio;
import com.prirara.zeo.media.udp_sp.UdpSpMediaTransport;
import com.prirara.zeo.media.udp_sp.newUdpSpAudio;
import com.prirara.zeo.service.DataObject;
import com.zayan.sip.media.RtpPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import zeo.provider.MediaSide;

/** Each engine against the stand-in's media endpoint on loopback, with rotation after 5 packets. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EngineTest {

    /**
     * Each row is an engine key and the event text that engine must have logged on MediaSide, or
     * null when none is required. The key is used both for make() and to look up MediaSide's port,
     * frames and events. The name pattern puts the key in the test name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> engines() {
        // The request strings embed CALL because make() sets GenericAudio.callID to it, so the
        // session request each engine sends must carry that exact id.
        return Arrays.asList(new Object[][]{{"udp", null}, {"udpsp", "stun"}, {"newudpsp", null}, {"tcp", null},
                {"ssl", "request call_id: " + CALL}, {"dual", "request type:alt,call_id: " + CALL},
                {"dualssl", "request type:alt,call_id: " + CALL}, {"tcpspm", "request call_id: " + CALL}});
    }

    /**
     * Call id given to GenericAudio.callID by make() and expected inside the ssl, dual, dualssl
     * and tcpspm request events.
     */
    static final String CALL = "abc@127.0.0.1";
    /** Every microphone frame: a sine of 20-sample period, so each encodes to the same 20 bytes. */
    static final short[] PCM = new short[160];
    /**
     * Counts microphone reads across all engines and tests. FramingTest compares snapshots of it
     * to measure how long recording has gone on, independent of how many frames were sent.
     */
    static final AtomicInteger reads = new AtomicInteger();

    static {
        // sin(PI*i/10) repeats every 20 samples, and 160 is 8 such periods, so the frame ends
        // where it began and readInShortArray can repeat it with i % 160 without a jump.
        for (int i = 0; i < PCM.length; i++)
            PCM[i] = (short) (6000 * Math.sin(Math.PI * i / 10));
    }

    final String engine, request;
    MediaSide side;

    public EngineTest(String engine, String request) {
        this.engine = engine;
        this.request = request;
    }

    @Before
    public void start() throws Exception {
        side = startSide();
    }

    @After
    public void stop() {
        side.stop();
    }

    @Test
    public void carriesAudioBothWaysAndStops() throws Exception {
        // portFor returns the endpoint port that matches this engine's protocol.
        GenericAudio a = make(engine, side.portFor(engine));
        // make() always installs a Track, so this cast holds and every block the engine plays is
        // captured.
        Track track = (Track) a.audioTrack;
        byte[] frame = frame();
        // The decoded form of frame, and so the exact block the engine must write to the track for
        // each packet it receives.
        short[] heard = heard(frame);
        Collection<byte[]> got = side.frames.get(engine);
        a.startStream();
        try {
            // Waits until MediaSide has 20 frames, the track has 20 matching blocks, and at least
            // four events are "connect" or start with "from". With the new-port counts of 5 set in
            // make(), the engine has to move to new sockets several times to reach that. The
            // events list is passed as the label, so a timeout prints it.
            await(side.events.get(engine), () -> got.size() >= 20 && track.count(heard) >= 20
                    && side.events.get(engine).stream().filter(e -> e.startsWith("from") || e.equals("connect")).count() >= 4);
        } finally {
            // In finally so the engine's threads are stopped even when await times out.
            a.stopStream();
        }
        // Every frame received across all rotations must equal the encoded PCM, so none was cut,
        // merged or shifted.
        assertTrue(got.stream().allMatch(f -> Arrays.equals(f, frame)));
        // The events list is the failure message, so a missing request shows what was actually
        // logged.
        assertTrue(side.events.get(engine).toString(), request == null || side.events.get(engine).contains(request));
        // Stopping is asynchronous, so this polls. The check passes once 600 ms bring no new
        // frames and no thread is running code of a $StreamRecorder class.
        await("quiet after stop", () -> quiet(got) && Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(f -> f.getClassName().contains("$StreamRecorder")));
        // A released AudioTrack or AudioRecord reports STATE_UNINITIALIZED, so these two checks
        // show stopStream released both.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, a.audioRecord.getState());
    }

    // shared with FramingTest

    /** The stand-in endpoint, and a microphone giving PCM on each read at about half real time. */
    static MediaSide startSide() throws Exception {
        // Clears the static port that a peer can announce, so a value left by an earlier test
        // cannot redirect udpsp traffic.
        UdpSpMediaTransport.dynPort = 0;
        // Robolectric's ShadowAudioRecord asks this source for the samples of every read on
        // AudioRecords created from now on.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // Fills n samples from off by cycling through PCM. A read of 160 samples gets
                // exactly one PCM frame.
                for (int i = 0; i < n; i++)
                    a[off + i] = PCM[i % PCM.length];
                reads.incrementAndGet();
                try {
                    // An interrupt only cuts the sleep short; the read still reports n samples.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                return n;
            }
        });
        MediaSide side = new MediaSide(null);
        // Started before it is returned, so portFor and the frames and events maps are ready when
        // the test uses them.
        side.start();
        return side;
    }

    /** The engine a call with mparam "engine:001:ccxxxx:16:151" gets, playing into a Track. */
    static GenericAudio make(String engine, int port) {
        // Every setting below is written before the engine constructor in the switch runs.
        DataObject d = DataObject.getDataObjectInstance();
        d.setMparam(engine + ":001:ccxxxx:16:151");
        // Ptimes and socket increments of 2 with new-port counts of 5 make the engines move to
        // fresh sockets after few packets. The rotation checks in both test classes wait for those
        // moves.
        d.setUdpPtime("2");
        d.setSsLPtime(2);
        d.setTcpPtime(2);
        d.setSslsockIncr(2);
        d.setTcpSockIncre(2);
        d.setUdpNewPortCount(5);
        d.setUdpSpNewPortCount(5);
        d.setSslNewPortCount(5);
        d.setTcpNewportCount(5);
        // Stun is enabled so the udpsp row's expected "stun" event can occur.
        d.setIsstun(true);
        d.setStunCount(300);
        d.setAltDp(false);
        d.setVad(false);
        GenericAudio.callID = CALL;
        UdpAudio.isMute = true;
        Context c = RuntimeEnvironment.getApplication();
        // A single codec with payload type 18 at 8000 Hz. frame() and heard() build their handle
        // with type 18 too, so the bytes compared match what the engine produces.
        Codecs.Map m = new Codecs.Map(new Codec(18, 8000));
        GenericAudio a;
        // Any key not listed falls to the default, which is what the "tcpspm" row relies on.
        switch (engine) {
            case "udp": a = new UdpAudio(c, "127.0.0.1", port, 50, m); break;
            case "udpsp": a = new UdpSpAudio(c, "127.0.0.1", port, 50, m); break;
            case "newudpsp": a = new newUdpSpAudio(c, "127.0.0.1", port, 50, m); break;
            case "tcp": a = new tcpAudio(c, "127.0.0.1", port, 50, m); break;
            case "ssl": a = new SSlAudio(c, "127.0.0.1", port, 50, m); break;
            case "dual": a = new DualAudio(c, "127.0.0.1", port, 50, m); break;
            case "dualssl": a = new DualSslAudio(c, "127.0.0.1", port, 50, m); break;
            default: a = new tcpSpmMedIpAudio(c, "127.0.0.1", port, 50, m);
        }
        // Replaces the engine's track after construction and before startStream, so everything the
        // engine plays lands in Track.blocks.
        a.audioTrack = new Track();
        return a;
    }

    /** PCM as the engines encode it (ciphered, as mparam's "cc" asks). */
    static byte[] frame() {
        // 160 samples encode to 20 bytes with this codec, which is the frame size every test
        // compares against.
        byte[] out = new byte[20];
        // Uses the same handle arguments as heard(), so heard(frame()) is what an engine plays
        // after receiving frame().
        RtpPlayer.m(RtpPlayer.y((short) 18, (short) 12, (byte) 3, (byte) 0, 50, 0, ""), PCM, 0, out, 160, 160, 0);
        return out;
    }

    /** What the engines must play for one received frame. */
    static short[] heard(byte[] frame) {
        short[] out = new short[160];
        // The last argument packs payload type 18 above bit 16 and the frame length below it: 18
        // << 16 | 20 = 1179668.
        RtpPlayer.M(RtpPlayer.y((short) 18, (short) 12, (byte) 3, (byte) 0, 50, 0, ""), frame, out, 18 << 16 | frame.length);
        return out;
    }

    /**
     * Polls every 50 ms for up to 30 s. The condition is tested before the deadline, so a
     * condition that turns true on the last poll still passes. what is any object whose text
     * labels the timeout.
     */
    static void await(Object what, BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !ok.getAsBoolean(); Thread.sleep(50))
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
    }

    /** True when nothing was added to c for 600 ms. */
    static boolean quiet(Collection<?> c) {
        // Blocks for the whole 600 ms, so each await poll on quiet takes at least 650 ms.
        int n = c.size();
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
        }
        return c.size() == n;
    }

    /** The AudioTrack an engine plays into, keeping each written block. */
    static class Track extends AudioTrack {
        /**
         * Engine threads add blocks while the test thread counts them, so a copy-on-write list
         * lets both proceed without locking.
         */
        final List<short[]> blocks = new CopyOnWriteArrayList<>();

        Track() {
            // Robolectric builds a real AudioTrack object here, so getState still reflects release
            // after the engine stops.
            super(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4000, AudioTrack.MODE_STREAM);
        }

        @Override
        public int write(short[] s, int off, int n) {
            // Stores a copy of just the written slice, so later changes to the caller's array do
            // not alter what was recorded.
            blocks.add(Arrays.copyOfRange(s, off, off + n));
            // Reports all n samples written so the engine never sees a short write.
            return n;
        }

        long count(short[] block) {
            // Only blocks equal to block in every sample count.
            return blocks.stream().filter(b -> Arrays.equals(b, block)).count();
        }
    }
}
