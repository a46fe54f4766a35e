// Stand-in for the maker's native media codec library (G.729-rate frames: 160 samples <-> 20 bytes).
// It codes by 1-bit adaptive delta modulation, with the key from p as an XOR cipher and a level VAD.
package com.zayan.sip.media;

import android.content.Context;

import java.util.HashMap;

public class RtpPlayer {
    static final int FRAME = 160, BYTES = 20, MIN_STEP = 16, MAX_STEP = 8192, SILENCE = 100;
    static short[] key;
    static int lastHandle = 0;
    // handle -> {codec number, cipher flag, VAD flag}
    static final HashMap<Integer, int[]> handles = new HashMap<>();

    public static void p(Context context, short[] k) {
        key = k;
    }

    public static synchronized int y(short codec, short packetTypeCode, byte cipher, byte vad, int jitter, int unused, String mediaIp) {
        handles.put(++lastHandle, new int[]{codec, cipher, vad});
        return lastHandle;
    }

    public static synchronized void c(int handle) {
        handles.remove(handle);
    }

    static synchronized int[] state(int handle) {
        return handles.get(handle);
    }

    /** Encodes the whole frames of in[off, off + size) into out; returns the bytes written. */
    public static int m(int handle, short[] in, int off, byte[] out, int size, int read, int unused) {
        int[] s = state(handle);
        int len = 0;
        for (int f = 0; s != null && f + FRAME <= size && len + BYTES <= out.length; f += FRAME) {
            if (s[2] != 0 && silent(in, off + f))
                continue;
            int est = 0, step = MIN_STEP;
            boolean prev = false;
            for (int i = 0; i < FRAME; i++) {
                boolean up = in[off + f + i] >= est;
                if (i % 8 == 0)
                    out[len + i / 8] = 0;
                if (up)
                    out[len + i / 8] |= (byte) (1 << (i % 8));
                step = i > 0 && up == prev ? Math.min(step * 3 / 2, MAX_STEP) : Math.max(step * 2 / 3, MIN_STEP);
                est = clamp(est + (up ? step : -step));
                prev = up;
            }
            crypt(s, out, len);
            len += BYTES;
        }
        return len;
    }

    /** Decodes the 20-byte frames in the first (packetType & 0xFFFF) bytes of in; returns the samples written. */
    public static int M(int handle, byte[] in, short[] out, int packetType) {
        int[] s = state(handle);
        int len = Math.min(packetType & 0xFFFF, in.length), count = 0;
        byte[] frame = new byte[BYTES];
        for (int f = 0; s != null && f + BYTES <= len && count + FRAME <= out.length; f += BYTES) {
            System.arraycopy(in, f, frame, 0, BYTES);
            crypt(s, frame, 0);
            int est = 0, step = MIN_STEP;
            boolean prev = false;
            for (int i = 0; i < FRAME; i++) {
                boolean up = (frame[i / 8] >> (i % 8) & 1) != 0;
                step = i > 0 && up == prev ? Math.min(step * 3 / 2, MAX_STEP) : Math.max(step * 2 / 3, MIN_STEP);
                est = clamp(est + (up ? step : -step));
                out[count++] = (short) est;
                prev = up;
            }
        }
        return count;
    }

    static int clamp(int v) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    static boolean silent(short[] in, int off) {
        for (int i = off; i < off + FRAME; i++)
            if (Math.abs(in[i]) >= SILENCE)
                return false;
        return true;
    }

    static void crypt(int[] s, byte[] b, int off) {
        if (s[1] == 0 || key == null || key.length == 0)
            return;
        for (int i = 0; i < BYTES; i++)
            b[off + i] ^= (byte) key[i % key.length];
    }
}
