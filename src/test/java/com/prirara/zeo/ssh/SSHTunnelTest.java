/*
 * Tests SSHTunnel's static init, pf and disconnect against an in-process Apache MINA sshd that
 * accepts only the user zeo with the password tunnel and allows all port forwarding. A loopback
 * echo server gives the forward a target, so bytes written to the forwarded local port must come
 * back unchanged. @After disconnects the tunnel before the servers stop, so each test leaves
 * SSHTunnel without a session even when an assertion fails.
 */
package com.prirara.zeo.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SSHTunnel against an SSH server (Apache MINA sshd) on loopback, forwarding to an echo service. */
public class SSHTunnelTest {

    SshServer sshd;
    ServerSocket echo;

    @Before
    public void start() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 takes an ephemeral port, which the tests read back with getPort().
        sshd.setPort(0);
        // Generates a host key instead of loading a stored one.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("zeo") && password.equals("tunnel"));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        echo = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        // Serves one connection at a time and echoes until end of stream. An IOException while
        // echo is still open is ignored and the loop continues; once echo is closed the thread
        // returns.
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] b = new byte[1024];
                    for (int n; (n = in.read(b)) > 0; ) {
                        s.getOutputStream().write(b, 0, n);
                    }
                } catch (IOException e) {
                    if (echo.isClosed()) {
                        return;
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws Exception {
        SSHTunnel.disconnect();
        echo.close();
        sshd.stop(true);
    }

    /**
     * Binds port 0 and closes it at once, giving a port number that is free when pf is called.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * A successful connection means something is listening on the port; any IOException counts as
     * not listening.
     */
    static boolean accepts(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void forwardsBytesToEchoAndBackUntilDisconnect() throws Exception {
        int local = freePort();
        SSHTunnel.init("zeo", "tunnel", "127.0.0.1", sshd.getPort());
        SSHTunnel.pf("127.0.0.1", echo.getLocalPort(), local);
        byte[] sent = "through the tunnel".getBytes(StandardCharsets.UTF_8), back = new byte[sent.length];
        try (Socket s = new Socket("127.0.0.1", local)) {
            s.setSoTimeout(30000);
            s.getOutputStream().write(sent);
            // readFully waits for all 18 bytes. The 30 s timeout turns a broken forward into an
            // exception instead of a hang.
            new DataInputStream(s.getInputStream()).readFully(back);
        }
        assertArrayEquals(sent, back);

        SSHTunnel.disconnect();
        // After disconnect, the local forward must stop listening and the server must drop the
        // session. Both can happen asynchronously, so this polls.
        assertTrue(poll(() -> !accepts(local) && sshd.getActiveSessions().isEmpty()));
    }

    /**
     * Returns false at the 30 s deadline instead of asserting, leaving the failure to the caller's
     * assertTrue.
     */
    static boolean poll(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void wrongPasswordLeavesNoSession() throws Exception {
        assertTrue(SSHTunnel.init("zeo", "tunnel", "127.0.0.1", sshd.getPort()));
        // A successful init leaves exactly one session on the server.
        assertEquals(1, sshd.getActiveSessions().size());
        // a new init drops the running session first; its failure is returned
        assertFalse(SSHTunnel.init("zeo", "wrong", "127.0.0.1", sshd.getPort()));
        assertFalse(SSHTunnel.session.isConnected());
        int local = freePort();
        // With no connected session, pf fails and never opens the local port.
        assertFalse(SSHTunnel.pf("127.0.0.1", echo.getLocalPort(), local));
        assertFalse(accepts(local));
        // The server must also drop the session from the first init.
        assertTrue(poll(() -> sshd.getActiveSessions().isEmpty()));
    }

    @Test
    public void busyLocalPortIsNotForwarded() throws Exception {
        SSHTunnel.init("zeo", "tunnel", "127.0.0.1", sshd.getPort());
        try (ServerSocket busy = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            // The local port is already bound by busy, so pf cannot listen on it and returns
            // false.
            assertFalse(SSHTunnel.pf("127.0.0.1", echo.getLocalPort(), busy.getLocalPort()));
        }
    }
}
