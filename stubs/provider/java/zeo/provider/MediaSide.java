/*
 * Stand-in for the operator's servers: the media endpoint of each engine on loopback. It takes the
 * engine's session requests, keeps the encoded 20-byte frames it gets and sends them back down in
 * the engine's framing, and sends media signaling frames when told.
 */
package zeo.provider;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Engines by the first field of the mparam setting: udp (RTP over UDP), udpsp and newudpsp (frames
 * over UDP; answers from the first port carry the second port in two trailing bytes), tcp, ssl
 * (64-byte call-id request answered "success"), dual and dualssl (TLS upstream whose `type:alt`
 * request is answered with this side's UDP address, downstream over UDP to the greeting receiver),
 * tcpspm (192-byte request answered with the 0x1A address block).
 */
public class MediaSide
{
    public static final List<String> ENGINES = Arrays.asList("udp", "udpsp", "newudpsp", "tcp", "ssl", "dual", "dualssl", "tcpspm");

    /** Per engine, the encoded 20-byte frames received, in order. */
    public final Map<String, BlockingQueue<byte[]>> frames = new ConcurrentHashMap<>();

    /**
     * Per engine, what happened: "connect" (a stream), "from PORT to PORT" (a new datagram source),
     * "request TEXT" (a session request), "greeting", "stun", "short LENGTH" (a datagram with no frames).
     */
    public final Map<String, List<String>> events = new ConcurrentHashMap<>();

    interface Sink
    {
        void send(byte[] b) throws IOException;
    }

    interface Task
    {
        void run() throws IOException;
    }

    /** Per engine, where its downstream goes now: the last sender of media, or the greeting receiver. */
    final Map<String, Sink> sinks = new ConcurrentHashMap<>();

    final Map<String, Integer> ports = new ConcurrentHashMap<>();

    final List<Closeable> open = new CopyOnWriteArrayList<>();

    final Provider p;

    volatile boolean running;

    public MediaSide(Provider p)
    {
        this.p = p;
        for (String engine : ENGINES)
        {
            frames.put(engine, new LinkedBlockingQueue<>());
            events.put(engine, new CopyOnWriteArrayList<>());
        }
    }

    public void start() throws IOException
    {
        running = true;
        InetAddress lo = InetAddress.getLoopbackAddress();
        ports.put("udp", datagrams("udp", 12, 0).getLocalPort());
        for (String engine : new String[]{"udpsp", "newudpsp"})
        {
            ports.put(engine, datagrams(engine, 0, datagrams(engine, 0, 0).getLocalPort()).getLocalPort());
        }
        streams("tcp", new ServerSocket(0, 50, lo), 0, null, false);
        SSLContext tls = tls();
        streams("ssl", tls.getServerSocketFactory().createServerSocket(0, 50, lo), 64, text -> "success".getBytes(), false);
        for (String engine : new String[]{"dual", "dualssl"})
        {
            String au = "{\"au\":\"127.0.0.1," + datagrams(engine, 0, 0).getLocalPort() + "\"};ok";
            streams(engine, tls.getServerSocketFactory().createServerSocket(0, 50, lo), 64, text -> au.getBytes(), true);
        }
        streams("tcpspm", new ServerSocket(0, 50, lo), 192, text -> spmReply(), false);
    }

    /** The server side's TLS context from the stand-in's certificate, which the app's TLS engines then trust through the platform's trust store. */
    public static SSLContext tls() throws IOException
    {
        System.setProperty("javax.net.ssl.trustStore", SipSide.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", SipSide.KEY_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try
        {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(SipSide.KEYSTORE))
            {
                keys.load(in, SipSide.KEY_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, SipSide.KEY_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    /** "ok", the 0x1A marker at byte 60 and the block length low byte first at 62, then the block: this side's address as tms6 and tms4. */
    static byte[] spmReply()
    {
        byte[] block = "tms6,127.0.0.1;tms4,127.0.0.1".getBytes(StandardCharsets.US_ASCII);
        byte[] reply = Arrays.copyOf("ok".getBytes(StandardCharsets.US_ASCII), 64 + block.length);
        reply[60] = 0x1A;
        reply[62] = (byte) block.length;
        reply[63] = (byte) (block.length >> 8);
        // the app takes the block off with GenericAudio.decrypt: each byte's four 2-bit groups reversed
        for (int i = 0; i < block.length; i++)
        {
            int b = block[i];
            reply[64 + i] = (byte) ((b & 3) << 6 | (b & 12) << 2 | (b & 48) >> 2 | (b & 192) >> 6);
        }
        return reply;
    }

    /** A UDP endpoint: frames after a header of skip bytes are kept and each such packet is sent back, with the port trail in two trailing bytes unless it is 0. */
    DatagramSocket datagrams(String engine, int skip, int trail) throws IOException
    {
        DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        open.add(s);
        loop(() ->
        {
            byte[] b = new byte[4096];
            Set<SocketAddress> seen = new HashSet<>();
            while (running)
            {
                DatagramPacket in = new DatagramPacket(b, b.length);
                s.receive(in);
                SocketAddress from = in.getSocketAddress();
                int len = in.getLength();
                if (seen.add(from))
                {
                    log(engine, "from " + ((InetSocketAddress) from).getPort() + " to " + s.getLocalPort());
                }
                sinks.put(engine, x -> s.send(new DatagramPacket(x, x.length, from)));
                if (len == 20 && b[0] == 0 && b[1] == 1 && b[4] == 0x21 && b[5] == 0x12 && b[6] == (byte) 0xA4 && b[7] == 0x42)
                {
                    // A STUN binding request is only logged and nothing is sent back, whereas a
                    // STUN server answers with a binding success response carrying the sender's
                    // mapped address.
                    log(engine, "stun");
                }
                else if (len == 10 && b[0] == 0x39 && b[1] == 0x30)
                {
                    log(engine, "greeting");
                }
                else if (len > skip && (len - skip) % 20 == 0)
                {
                    keep(engine, b, skip, len);
                    byte[] back = Arrays.copyOf(b, len + (trail > 0 ? 2 : 0));
                    if (trail > 0)
                    {
                        back[len] = (byte) (trail >> 8);
                        back[len + 1] = (byte) trail;
                    }
                    s.send(new DatagramPacket(back, back.length, from));
                }
                else
                {
                    log(engine, "short " + len);
                }
            }
        });
        return s;
    }

    /**
     * A TCP or TLS endpoint: a connection's session request of head bytes (0: none) is logged and
     * answered, then its frames are kept and sent back on it, or, with toSink, as datagrams of one
     * frame to the engine's greeting receiver.
     */
    void streams(String engine, ServerSocket server, int head, Function<String, byte[]> reply, boolean toSink)
    {
        open.add(server);
        ports.put(engine, server.getLocalPort());
        loop(() ->
        {
            while (running)
            {
                Socket c = server.accept();
                open.add(c);
                log(engine, "connect");
                loop(() -> serve(engine, c, head, reply, toSink));
            }
        });
    }

    void serve(String engine, Socket c, int head, Function<String, byte[]> reply, boolean toSink) throws IOException
    {
        DataInputStream in = new DataInputStream(c.getInputStream());
        OutputStream out = c.getOutputStream();
        if (head > 0)
        {
            byte[] h = new byte[head];
            in.readFully(h);
            String text = new String(h, StandardCharsets.ISO_8859_1);
            log(engine, "request " + text.substring(0, text.indexOf('\0') < 0 ? head : text.indexOf('\0')).trim());
            out.write(reply.apply(text));
            out.flush();
        }
        Sink back = x ->
        {
            synchronized (out)
            {
                out.write(x);
                out.flush();
            }
        };
        byte[] b = new byte[4096];
        int have = 0;
        for (int n; (n = in.read(b, have, b.length - have)) > 0; )
        {
            have += n;
            int whole = have / 20 * 20;
            keep(engine, b, 0, whole);
            if (!toSink)
            {
                sinks.put(engine, back);
                back.send(Arrays.copyOf(b, whole));
            }
            for (int i = 0; toSink && i < whole && sinks.containsKey(engine); i += 20)
            {
                sinks.get(engine).send(Arrays.copyOfRange(b, i, i + 20));
            }
            System.arraycopy(b, whole, b, 0, have - whole);
            have -= whole;
        }
    }

    void keep(String engine, byte[] b, int from, int to)
    {
        for (int i = from; i + 20 <= to; i += 20)
        {
            frames.get(engine).add(Arrays.copyOfRange(b, i, i + 20));
        }
    }

    void log(String engine, String event)
    {
        events.get(engine).add(event);
    }

    void loop(Task task)
    {
        Thread t = new Thread(() ->
        {
            try
            {
                task.run();
            }
            catch (IOException e)
            {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Sends a media signaling frame of length bytes starting with code four times (6 start, 7 or 4 end) down the engine's path. */
    public void signal(String engine, int code, int length) throws IOException
    {
        byte[] b = new byte[length];
        Arrays.fill(b, 0, 4, (byte) code);
        sinks.get(engine).send(b);
    }

    public int portFor(String engine)
    {
        return ports.getOrDefault(engine, 0);
    }

    public void stop()
    {
        running = false;
        for (Closeable c : open)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
