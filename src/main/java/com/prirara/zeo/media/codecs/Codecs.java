/*
 * Only a namespace for Map, which carries one Codec from SipInvite.createAudio into an audio
 * engine.
 */
package com.prirara.zeo.media.codecs;

public class Codecs {

    /**
     * The codec chosen for a call, handed to a GenericAudio engine.
     */
    public static class Map {
        public Codec codec;

        public Map(Codec codec) {
            this.codec = codec;
        }
    }
}
