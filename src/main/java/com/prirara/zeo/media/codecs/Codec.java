/*
 * A plain value holder whose two ints are set once by the constructor and read through number()
 * and samp_rate().
 */
package com.prirara.zeo.media.codecs;

/**
 * A media codec: its RTP payload type number, handed to the native codec, and its sample rate,
 * used for capture and playback.
 */
public class Codec {
    int number;
    int sampRate;

    public Codec(int number, int sampRate) {
        this.number = number;
        this.sampRate = sampRate;
    }

    public int number() {
        return number;
    }

    public int samp_rate() {
        return sampRate;
    }
}
