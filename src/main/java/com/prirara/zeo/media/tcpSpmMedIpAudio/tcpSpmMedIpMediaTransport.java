/*
 * Streams audio over one TCP connection. The constructor connects, send writes either a 192-byte
 * handshake or raw media, and run reads fixed-size blocks on its own thread and hands them to the
 * GenericAudio decoder. A handshake reply is turned into a status code and may carry an encrypted
 * address list that replaces the shared spmMagicIp. A handshake on thread id 0 starts the reader
 * at once, while other ids start it on their first media send.
 */
package com.prirara.zeo.media.tcpSpmMedIpAudio;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class tcpSpmMedIpMediaTransport extends Thread {
    String ip;
    int port;
    GenericAudio audio;
    boolean firstRead = true;
    int threadId = 0;
    int errorCount = 0;
    int frameSize;
    public static ArrayList<String> spmMagicIp = new ArrayList<String>();
    /**
     * This is static, so the constructor's reset and run's timeout handler both change one flag
     * shared by all instances.
     */
    public static boolean createNewSock = false;
    // socket information
    DataInputStream input = null;
    OutputStream output = null;
    Socket socket = null;

    // Status Information
    public boolean isRunning = false;
    boolean closed = false;


    public tcpSpmMedIpMediaTransport(String ip, int port, GenericAudio audio, int threadId, int frameSize, String info) {
        this.ip = ip;
        this.port = port;
        this.audio = audio;
        this.errorCount = 0;
        this.frameSize = frameSize;
        this.threadId = threadId;
        this.firstRead = true;
        this.createNewSock = false;
        try {
            if (SettingsActivity.enableLogger)
                new StringBuilder().append("----- init  ip : ").append(ip).append("  , p= ").append(port).append(" threadID =").append(threadId);
            // If any step here throws, the exception is only printed and the remaining fields stay
            // null, so later calls fail inside their own catch blocks.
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
     * Reads one reply of up to 64 bytes. "ok" or "success" in any case gives 1, one of the four
     * error strings in exact case gives -1, and anything else gives 0. "ok" is tested first, so a
     * reply holding both gives 1.
     */
    private int isSessionSuccess() throws IOException {
        byte[] resp = new byte[64];
        int len = input.read(resp);
        String result = new String(resp, 0, len);
        try {
            // A marker byte at index 60 means an encrypted payload follows, with its length stored
            // little-endian in bytes 62 and 63. For example, 0x20 and 0x01 give 0x0120, which is
            // 288. Parse failures are swallowed, and the status still comes from the first reply.
            if (resp[60] == (byte) 0x1A) {
                int size = ((resp[63] & 0xff) << 8) | (resp[62] & 0xff);
                byte[] read_bytes_mec = new byte[size];
                input.readFully(read_bytes_mec);
                byte[] decoded_spm_ip = GenericAudio.decrypt(read_bytes_mec, size);
                String data = new String(decoded_spm_ip, 0, size).trim();
                if (SettingsActivity.enableLogger)
                    new StringBuilder(" size  ").append(size).append(" ").append(data);
                // The first semicolon-separated entry is used when IPv6 is reachable and it holds
                // tms6; otherwise the second entry is used if it holds tms4. If neither matches,
                // spmMagicIp keeps its old contents.
                if (data.contains(";") && data.contains("tms")) {
                    String spm_ip_entries[] = data.split(";");
                    if (Utils.validateIpv6reachable() == 1 && spm_ip_entries[0].contains("tms6")) {
                        String spm_ips = spm_ip_entries[0].replace(";", "");
                        String[] ips_Array = spm_ips.split(",");
                        spmMagicIp.clear();
                        // The entry "tms6, a, b" splits into "tms6", " a" and " b". The tag is
                        // skipped and the other tokens are stored with their spaces removed,
                        // giving a and b.
                        for (String ip : ips_Array) {
                            if (!ip.equals("tms6") && !ip.equals(""))
                                spmMagicIp.add(ip.trim().replace(" ", ""));
                        }
                    } else if (spm_ip_entries.length > 1 && spm_ip_entries[1].contains("tms4")) {
                        String spm_ips = spm_ip_entries[1].replace(";", "");
                        String[] ips_Array = spm_ips.split(",");
                        spmMagicIp.clear();
                        for (String ip : ips_Array) {
                            if (!ip.equals("tms4") && !ip.equals(""))
                                spmMagicIp.add(ip.trim().replace(" ", ""));
                        }
                    }
                }
                if (SettingsActivity.enableLogger)
                    new StringBuilder("spmMagicIp >>>>>>  ").append(spmMagicIp).append(" size : ").append(spmMagicIp.size());
            }
        } catch (Exception e) {
            new StringBuilder("--- ").append(e.getMessage());
        }
        if (result.toLowerCase().contains("ok") || result.toLowerCase().contains("success")) {
            return 1;
        } else if (result.contains("badrequest") || result.contains("callnotfound") || result.contains("404- Not found") || result.contains("callunderclose")) {
            return -1;
        } else {
            return 0;
        }
    }


    /**
     * Closing the socket also makes a read blocked in run throw, which ends that loop.
     */
    public void close() {
        if (closed == false) {
            try {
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
                buffer = new byte[frameSize * 20];
                int read = frameSize * 20;
                input.readFully(buffer);
                errorCount = 0;
                if (firstRead) {
                    firstRead = false;
                    // Only the first block may wait without limit. After it, 4000 ms of silence
                    // raises a timeout, which sets createNewSock and keeps the loop going.
                    socket.setSoTimeout(4000);
                }
                // read always equals frameSize * 20, so the loop stops here only when frameSize is
                // zero.
                if (read > 0)
                    audio.decodeMedia(buffer, read);
                else
                    isRunning = false;
            } catch (SocketTimeoutException st) {
                new StringBuilder(" Already c method invoke").append(st.getMessage());
                createNewSock = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Every full read resets errorCount, so the loop exits after four non-timeout
                // failures in a row.
                errorCount++;
                if (errorCount == 4)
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
        // A handshake that fails before its reply is parsed gives 0.
        int status_tcp = 1;
        // A 192-byte message is a handshake. Its last four bytes, in the caller's array too,
        // become CR LF CR LF, and the parsed reply becomes the result.
        if (len == 192) {
            try {
                data[188] = 0x0D;
                data[189] = 0x0A;
                data[190] = 0x0D;
                data[191] = 0x0A;
                output.write(data, 0, len);
                output.flush();
                status_tcp = isSessionSuccess();
                // Calling start on a thread that has already started throws; that exception is
                // caught and sets the result to 0.
                if (threadId == 0) {
                    start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                status_tcp = 0;
            }
        } else {
            try {
                // For any other length, the data is media. A failed write is only printed, and the
                // result stays 1.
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
