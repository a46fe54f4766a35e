/*
 * Carries audio over one TCP connection. The constructor connects, send writes either a 192-byte
 * handshake or raw media, and run reads fixed-size blocks on its own thread for the GenericAudio
 * decoder. A handshake on thread id 0 starts the reader right after its reply, while other ids
 * start it on their first media send. close stops the loop, and run calls it again on exit, where
 * the closed flag makes that second call only log.
 */
package com.prirara.zeo.media.tcp_spm;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class tcpSpmMediaTransport extends Thread {
    String ip;
    int port;
    GenericAudio audio;
    boolean firstRead = true;
    int threadId = 0;
    int frameSize;
    public static ArrayList<String> magicIp = new ArrayList<String>();
    /**
     * This is static, so each constructor call resets it for every instance.
     */
    public static boolean createNewSock = false;
    // socket information
    DataInputStream input = null;
    OutputStream output = null;
    Socket socket = null;

    // Status Information
    public boolean isRunning = false;
    boolean closed = false;

    public tcpSpmMediaTransport(String ip, int port, GenericAudio audio, int threadId, int framesize, String info /*for debugging*/) {
        this.ip = ip;
        this.port = port;
        this.audio = audio;
        this.frameSize = framesize;
        this.threadId = threadId;
        this.firstRead = true;
        this.createNewSock = false;

        try {
            if (SettingsActivity.enableLogger)
                new StringBuilder().append(info).append("->").append(ip).append(" | p = ").append(port).append("  TID=").append(threadId);
            // A failed connect is only printed. The streams then stay null, so later calls fail
            // inside their own catch blocks.
            socket = new Socket(InetAddress.getByName(ip), port);
            input = new DataInputStream(socket.getInputStream());
            output = socket.getOutputStream();
            socket.setPerformancePreferences(1000, 1000, 10000);
            socket.setTcpNoDelay(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads one reply of up to 192 bytes. "ok" or "success" in any case gives 1, one of the four
     * error strings in exact case gives -1, and anything else gives 0. "ok" is checked first.
     */
    private int isSessionSuccess() throws IOException {
        byte[] resp = new byte[192];
        int len = input.read(resp);
        String result = new String(resp, 0, len);
        if (result.toLowerCase().contains("ok") || result.toLowerCase().contains("success")) {
            return 1;
        } else if (result.contains("badrequest") || result.contains("callnotfound") || result.contains("404- Not found") || result.contains("callunderclose")) {
            return -1;
        } else {
            return 0;
        }
    }


    public void close() {
        if (closed == false) {
            try {
                // Closing the socket makes a read blocked in run throw, which ends that loop.
                socket.close();
                isRunning = false;
                closed = true;
                if (SettingsActivity.enableLogger)
                    new StringBuilder("  TID=").append(threadId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (SettingsActivity.enableLogger)
                new StringBuilder("  TID=").append(threadId);
        }
    }

    @Override
    public void run() {
        isRunning = true;
        byte[] buffer;
        while (isRunning) {
            try {
                // Each pass blocks until exactly frameSize * 20 bytes arrive, for example 3200
                // bytes when frameSize is 160. read always holds that same size.
                buffer = new byte[frameSize * 20];
                int read = frameSize * 20;
                input.readFully(buffer);
                if (firstRead) {
                    firstRead = false;
                    // Only the first block may wait without limit; every later read times out
                    // after 4000 ms.
                    this.socket.setSoTimeout(4000);
                }
                if (read > 0)
                    audio.decodeMedia(buffer, read);
                else
                    isRunning = false;
            } catch (SocketTimeoutException st) {
                // Timeouts are only printed; other errors, close() or a zero frameSize end the loop.
                new StringBuilder(" Already c method invoke").append(st.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        try {
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int send(byte[] data, int len) {
        int status_tcp = 1;
        // A 192-byte message is a handshake. Bytes 188 to 191 of the caller's array become CR LF
        // CR LF before the write, and the parsed reply is returned.
        if (len == 192) {
            try {
                data[188] = 0x0D;
                data[189] = 0x0A;
                data[190] = 0x0D;
                data[191] = 0x0A;
                if (SettingsActivity.enableLogger)
                    new StringBuilder("tx:").append(len).append(" tid=").append(threadId).append(" ").append(new String(data, 0, len));
                output.write(data, 0, len);
                output.flush();
                status_tcp = isSessionSuccess();
                // Starting a thread that has already started throws; the exception is caught and
                // makes the result 0.
                if (threadId == 0) {
                    start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                status_tcp = 0;
            }
        } else {
            try {
                // Media sends start the reader if it is still new. A failed write is printed, and
                // send still returns 1.
                if (getState() == State.NEW)
                    start();
                if (SettingsActivity.enableLogger)
                    new StringBuilder("tx:").append(len).append(" tid=").append(threadId);
                output.write(data, 0, len);
                output.flush();
                status_tcp = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status_tcp;
    }
}
