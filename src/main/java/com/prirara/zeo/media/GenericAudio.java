/*
 * Abstract base for a call's media stream. It sets up a native RTP handle through RtpPlayer, a
 * voice-communication recorder and a voice-call AudioTrack, then decodes received packets into
 * that track, reacts to four-byte signaling markers, and passes Bluetooth and speaker changes on
 * to AudioControl. The constructor reads transport tuning values from the DataObject singleton and
 * must finish before decodeMedia or mediaSignaling are used. Subclasses supply startStream and
 * stopStream. Several fields are static and therefore shared by every instance, such as
 * isCallClosed, signalingActive, callID and FINAL_PTIME, which each constructor resets.
 */
package com.prirara.zeo.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.media.codecs.Codec;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.sslAudio.SSlAudio;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.sip.SipInvite;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public abstract class GenericAudio {
    private static final String TAG = "GenericAudios";
    /**
     * Each letter appears once and the digits repeat, so getRandomString draws digits more often
     * than letters.
     */
    private static final String ALLOWED_CHARACTERS = "abcdefghijklmnopqrstuvwxyz7599466483973386934226859583984648543683";
    public static boolean sshChangePortForFirstSock = false;
    public static Boolean ZooluLogEnable = false;
    public static Boolean sipMsgEnable = true;
    public static int FINAL_PTIME = 0;

    static public boolean isCallClosed = false;
    static boolean signalingActive = false;
    public static String SCORE = "";
    public static String callID = "123456789@123";
    public boolean is200recv = false;
    public final int MAX_BUFFER_SIZE = 2048;
    /**
     * Native RTP session handle returned by RtpPlayer.y; decodeMedia passes it to RtpPlayer.M for
     * every packet.
     */
    public int handle;
    public int TcpPtime = 10;
    public int UdpSPNewPortCount = 50;
    public boolean isStun;
    /**
     * Time in milliseconds of the latest decodeMedia call; stays -1 until the first packet
     * arrives.
     */
    public long lastpktRecv = -1;
    public boolean altDpEnableFromOms = false;
    public int stunCount = 300;
    public int mediaPort;
    public int TcpNewPortCount = 50;
    /**
     * Read during field initialization, before the constructor body runs, so the "cc" check there
     * already sees this value.
     */
    public String mparam = DataObject.getDataObjectInstance().getMparam();
    public byte VAD_ENABLE = 0;
    /**
     * Ends up as 3 when mparam contains "cc" and 0 otherwise, and is passed to RtpPlayer.y as a
     * byte.
     */
    public int RTP_CIPHER_ENABLE = 3;
    Date signalStartTime;
    Date signalEndTime;
    public Context context;
    public int SSLSockIncCount = 5;
    public boolean firstPktSend = false;
    public String mediaIPStr = "";
    public int SSLPtime = 10;
    public int UdpNewPortCount = 60;
    public String ptimeUdp = "11";
    public int SslNewPortCount = 100;
    public int TcpSockIncCount = 1;
    public String jitterBuff = "50,0.6";
    public InetAddress mediaInetAddress = null;
    public boolean firstTimeout = false;
    public AudioRecord audioRecord = null;
    public GenericAudio genericAudio = null;
    /**
     * Passed to RtpPlayer.y as a short alongside the codec number.
     */
    final int packetTypeCode = 12;
    Logger logger = LoggerFactory.getLogger(SSlAudio.class);
    public AudioTrack audioTrack = null;
    public boolean vadEnableFromOms = false;
    int counter = 0;
    public AudioControl audioControl;
    Codec codec = null;
    String options;
    boolean initialized = false;
    AudioManager audioManager = null;

    int state = 0;
    boolean stopped = false;

    /**
     * Buffer size in bytes handed to the AudioTrack: the platform minimum for mono 16-bit PCM,
     * multiplied by one.
     */
    int maxJitter;
    /**
     * Used to size maxJitter in the codec branch; setOptions with "j" changes it only after the
     * constructor has already used it.
     */
    int sampleRate = 44100;
    boolean playbackParamsEnabled = false;

    /**
     * Set by setOptions with "a"; when true, decodeMedia wraps each batch of writes in play and
     * pause.
     */
    boolean audioTrackPlayEnabled = false;

    /**
     * The order of steps matters: native setup and resetStatic run first, the cipher and VAD flags
     * are settled before RtpPlayer.y receives them, and AudioControl is built only after
     * audioManager has been fetched.
     */
    public GenericAudio(Context context, String mediaIPString, int mediaPort, int jitter, Codecs.Map codec) {
        RtpPlayer.p(context, SipService.shortKey);
        SipInvite.rsetTempInitializer();

        resetStatic();

        // Any "cc" inside mparam gives the cipher value 3; for example, "xccy" gives 3 and "abc"
        // gives 0.
        if (mparam.contains("cc"))
            RTP_CIPHER_ENABLE = 3;
        else
            RTP_CIPHER_ENABLE = 0;


        // VAD is only ever switched on here, since the fields start out false and 0.
        if (DataObject.getDataObjectInstance().isVad()) {
            vadEnableFromOms = true;
            VAD_ENABLE = 1;
        }

        if (codec != null) {
            this.codec = codec.codec;
            codec.codec.number();


            // The codec number and the cipher flag are narrowed to short and byte for the native
            // call.
            handle = RtpPlayer.y((short) codec.codec.number(), (short) packetTypeCode,
                    (byte) RTP_CIPHER_ENABLE, VAD_ENABLE, jitter, 0, mediaIPString);
            // The minimum buffer is computed for 44100 Hz mono 16-bit, whatever the codec's own
            // sample rate is.
            int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, codec.codec.samp_rate(),
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
            maxJitter = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 1;
            // Stream-mode track on the voice-call stream at the codec's sample rate; decodeMedia
            // writes decoded PCM into it.
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, codec.codec.samp_rate(),
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxJitter,
                    AudioTrack.MODE_STREAM);
            if (playbackParamsEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams params = audioTrack.getPlaybackParams().setSpeed(1.0f).setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_MUTE);
                audioTrack.setPlaybackParams(params);
            }

        } else {
            // Without a codec, payload number 18 and 8000 Hz are used, matching the fallback that
            // decodeMedia uses when codec is null.
            handle = RtpPlayer.y((short) 18, (short) packetTypeCode,
                    (byte) RTP_CIPHER_ENABLE, VAD_ENABLE, jitter, 0, mediaIPString);
            int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
            maxJitter = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 1;
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxJitter,
                    AudioTrack.MODE_STREAM);
            if (playbackParamsEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams params = audioTrack.getPlaybackParams().setSpeed(1.0f).setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_MUTE);
                audioTrack.setPlaybackParams(params);
            }
        }

        try {
            // If the host cannot be resolved, the error is logged and mediaInetAddress and
            // mediaIPStr keep their defaults of null and an empty string.
            mediaInetAddress = InetAddress.getByName(mediaIPString);
            this.mediaIPStr = mediaIPString;
        } catch (UnknownHostException e) {
            logger.e(e);
        }

        this.mediaPort = mediaPort;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // These DataObject values replace the field defaults; for example, UdpNewPortCount starts
        // at 60 and becomes whatever getUdpNewPortCount returns.
        ptimeUdp = DataObject.getDataObjectInstance().getUdpPtime();
        UdpNewPortCount = DataObject.getDataObjectInstance().getUdpNewPortCount();
        UdpSPNewPortCount = DataObject.getDataObjectInstance().getUdpSpNewPortCount();
        SSLPtime = DataObject.getDataObjectInstance().getSsLPtime();
        SSLSockIncCount = DataObject.getDataObjectInstance().getSslsockIncr();
        SslNewPortCount = DataObject.getDataObjectInstance().getSslNewPortCount();
        TcpPtime = DataObject.getDataObjectInstance().getTcpPtime();
        TcpSockIncCount = DataObject.getDataObjectInstance().getTcpSockIncre();
        TcpNewPortCount = DataObject.getDataObjectInstance().getTcpNewportCount();
        stunCount = DataObject.getDataObjectInstance().getStunCount();
        isStun = DataObject.getDataObjectInstance().isIsstun();
        altDpEnableFromOms = DataObject.getDataObjectInstance().isAltDp();
        this.context = context;
        genericAudio = this;
        audioControl = new AudioControl(audioManager);
        // Must run before AudioControl's Bluetooth methods reach the static Bluetooth helper.
        Bluetooth.init(context);

        if (SettingsActivity.enableLogger) {

            StringBuilder builder = new StringBuilder(" SETTINGS   ");
            builder
                    .append(",\n mediaIPStr =  ").append(mediaIPStr)
                    .append(" ,\n mediaPort =  ").append(mediaPort)
                    .append(" ,\n mparam =  ").append(DataObject.getDataObjectInstance().getMparam())
                    .append(" ,\n TransportMode =  ").append(DataObject.getDataObjectInstance().getTransportMode())
                    .append(" ,\n simOpCode =  ").append(DataObject.getDataObjectInstance().getSimOpCode())
                    .append(" ,\n ptimeUdp =  ").append(ptimeUdp)
                    .append(" ,\n udpNewPort =  ").append(UdpNewPortCount)
                    .append(" ,\n udpspNewPort =  ").append(UdpSPNewPortCount)
                    .append(" ,\n SSLptime =  ").append(SSLPtime)
                    .append(" ,\n SSlNewportCount =  ").append(SslNewPortCount)
                    .append(" ,\n SSlNewSockCount =  ").append(SSLSockIncCount)
                    .append(" ,\n TCpPtime =  ").append(TcpPtime)
                    .append(" ,\n tcpnewportCount =  ").append(TcpNewPortCount)
                    .append(" ,\n tcpnewSockCount =  ").append(TcpSockIncCount)
                    .append(" ,\n maxjitter =  ").append(maxJitter)
                    .append(" ,\n sampleRate =  ").append(sampleRate)
                    .append(" ,\n PlybackParams =  ").append(playbackParamsEnabled)
                    .append(" ,\n autiotrackPlay =  ").append(audioTrackPlayEnabled)
                    .append(" ,\n isstun =  ").append(isStun)
                    .append(" ,\n isvad =  ").append(vadEnableFromOms);
        }
    }

    /**
     * Delegates to encrypt, because that transform undoes itself; b is changed in place and also
     * returned.
     */
    public static byte[] decrypt(byte[] b, int n) {
        byte[] encryptedData = b;
        return encrypt(encryptedData, n);
    }

    /**
     * Reverses the order of the four 2-bit groups in each of the first n bytes, in place.
     * The transform is its own inverse.
     */
    public static byte[] encrypt(byte[] b, int n) {

        byte[] data = b;
        for (int c = 0; c < n; c++) {
            // Example: 0x1B, with groups 00 01 10 11, becomes 11 10 01 00, which is 0xE4. If n is
            // larger than b.length, this throws ArrayIndexOutOfBoundsException.
            data[c] = (byte) ((data[c] & 3) << 6 | (data[c] & 12) << 2 | (data[c] & 48) >> 2 | (data[c] & 192) >> 6);
        }
        return data;

    }

    /**
     * Length 0 returns an empty string, and a negative length throws from the StringBuilder
     * constructor.
     */
    public static String getRandomString(int length) {
        Random random = new Random();
        StringBuilder randomString = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            randomString.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return randomString.toString();
    }

    private void resetStatic() {
        FINAL_PTIME = 0;

    }


    /**
     * Synchronized on the instance, so concurrent packets decode and write to the shared track one
     * at a time. RtpPlayer.M receives the handle, the raw packet and a fresh 4048-short buffer,
     * and its result is used as the count of decoded samples.
     */
    public void decodeMedia(byte[] read, int pt) {
        synchronized (this) {


            int packetType;
            int val;
            int count;
            short[] lin = new short[4048];
            lastpktRecv = System.currentTimeMillis();
            try {
                // codec number goes in the upper 16 bits, payload type in the lower bits
                if (codec == null) {
                    // Example: with no codec and pt 8, packetType is 18 << 16 | 8 = 1179656.
                    packetType = 18 << 16;
                    packetType |= pt;
                    count = RtpPlayer.M(handle, read, lin, packetType);
                } else {
                    packetType = codec.number() << 16;
                    packetType |= pt;
                    count = RtpPlayer.M(handle, read, lin, packetType);
                }


                if (audioTrackPlayEnabled && count > 0) {
                    audioTrack.play();
                    val = 0;
                    // Writes in 160-sample chunks, and the last chunk is always a full 160
                    // samples; with count 200, samples 160 to 319 are written, so 120 values past
                    // count are also played.
                    while (val < count) {
                        audioTrack.write(Arrays.copyOfRange(lin, val, val + 160), 0, 160);
                        val += 160;
                    }
                    // When audioTrackPlayEnabled is set, the track plays only while this batch is
                    // written and is paused again afterwards.
                    audioTrack.pause();
                } else if (count > 0) {
                    val = 0;
                    while (val < count) {
                        audioTrack.write(Arrays.copyOfRange(lin, val, val + 160), 0, 160);
                        val += 160;
                    }
                }
            } catch (Exception e) {
                StringBuilder builder = new StringBuilder("  decodeM exception --- > ");
                builder.append(e.getMessage());
                // Any failure during decoding or writing releases the shared audioTrack.
                audioTrack.release();
            }

        }
    }


    /**
     * Markers are matched on all four leading bytes: 6,6,6,6 starts signaling, broadcasts 200 and
     * returns 1; 7,7,7,7 or 4,4,4,4 end it, clear is200recv, broadcast 500 and return 0; anything
     * else returns 0. If the logger setting is on, data[0] to data[3] are read before the try, so
     * a shorter array throws to the caller. Otherwise the catch swallows the index error and the
     * result is 0.
     */
    public int mediaSignaling(byte[] data) {
        int response = 0;

        if (SettingsActivity.enableLogger) {
            StringBuilder builder = new StringBuilder();
            builder.append("---------------").append(data[0]).append(" ").append(data[1]).append(" ").append(data[2]).append(" ").append(data[3]);
        }
        try {

            switch (data[0]) {


                case 6:

                    // The full match is required; for example, 6,6,6,5 leaves response at 0 and
                    // changes no state.
                    if (data[0] == 6 && data[1] == 6 && data[2] == 6 && data[3] == 6) {
                        signalStartTime = new Date();
                        signalingActive = true;
                        sendMessageToLightAgent(200, "");
                        response = 1;
                    }
                    break;


                case 7:
                    if (data[0] == 7 && data[1] == 7 && data[2] == 7 && data[3] == 7) {
                        this.is200recv = false;
                        signalEndTime = new Date();
                        signalingActive = false;
                        // The end markers record signalEndTime and clear the static
                        // signalingActive flag before broadcasting.
                        sendMessageToLightAgent(500, "score");

                    }

                    break;


                case 4:
                    if (data[0] == 4 && data[1] == 4 && data[2] == 4 && data[3] == 4) {
                        this.is200recv = false;
                        signalEndTime = new Date();
                        signalingActive = false;
                        sendMessageToLightAgent(500, "score");

                    }
                    break;

                default:
                    response = 0;
                    break;


            }

        } catch (Exception e) {

        }


        return response;
    }

    /**
     * Posts to the main looper so that worker threads can call this, and shows the toast only when
     * the logger setting is on.
     */
    public void showToast(final Context context, final String message) {

        if (SettingsActivity.enableLogger) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Broadcasts the status code as the integer extra "sig_status", using the context saved by the
     * constructor; the context must be set before signaling arrives.
     */
    public void sendMessageToLightAgent(int extra, String extra1) {
        Intent intent = new Intent();
        intent.putExtra("sig_status", extra);
        context.sendBroadcast(intent);

    }

    /**
     * Splits DataObject's opt string on commas: "j" stores the given sample rate, "p" turns on
     * playback params and "a" turns on play/pause around writes. Unknown tokens are ignored, and
     * flags are only ever set to true; for example, "j,a" sets the rate and audioTrackPlayEnabled.
     * Any exception is swallowed and leaves earlier values in place. The track has already been
     * built by this point, so only later decodeMedia calls see the change.
     */
    public void setOptions(int sampleRate) {
        try {
            options = DataObject.getDataObjectInstance().getOpt();
            if (options != null && !options.isEmpty()) {
                for (String value : options.split(",")) {
                    if (value.equals("j")) {
                        this.sampleRate = sampleRate;
                    } else if (value.equals("p")) {
                        playbackParamsEnabled = true;
                    } else if (value.equals("a")) {
                        audioTrackPlayEnabled = true;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public void toggleBluetooth(boolean enable) {
        audioControl.toggleBluetooth(enable);
    }

    public void toggleSpeakerMode(boolean enabled) {
        audioControl.toggleSpeakerMode(enabled);
    }


    /**
     * Implemented by subclasses; nothing in this class calls startStream or stopStream itself.
     */
    public abstract void startStream();

    public abstract void stopStream();

}
