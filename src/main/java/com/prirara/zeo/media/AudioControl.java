/*
 * Saves the phone's audio routing before a call, switches it into a call mode, and restores it
 * afterwards; it also reports the current network type and the device maker. setAudioMode records
 * the mode and speakerphone state, and restoreAudioState writes them back and turns Bluetooth SCO
 * off, so the two are meant to be called as a pair in that order. Bluetooth work goes through the
 * static Bluetooth helper, which needs Bluetooth.init to have run first. The saved mode is static
 * and shared by all instances, while the speakerphone flag and the Bluetooth request belong to
 * each instance.
 */
package com.prirara.zeo.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.media.sslAudio.SSlAudio;
import com.prirara.zeo.utils.ZeoAppContext;

public class AudioControl {

    /**
     * Static, so a later setAudioMode on any instance overwrites the mode that restoreAudioState
     * will apply.
     */
    static int previousMode;
    Logger logger = LoggerFactory.getLogger(SSlAudio.class);
    boolean speakerphoneWasOn = false;
    AudioManager audioManager = null;
    /**
     * Set by toggleBluetooth; restoreAudioState turns SCO off through Bluetooth.enable only when
     * this is true.
     */
    boolean bluetoothRequested = false;

    public AudioControl(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /**
     * Wi-Fi is checked before mobile data, so a device with both connected or connecting reports
     * Wi-Fi; the literal "noNetwork" is returned when neither is.
     */
    public static String checkNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        NetworkInfo mobileNwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);


        if (wifiNwInfo != null && wifiNwInfo.isConnectedOrConnecting()) {

            return ZeoAppContext.CONNECTED_TO_WIFI;


        } else if (mobileNwInfo != null && mobileNwInfo.isConnectedOrConnecting()) {

            return ZeoAppContext.CONNECTED_TO_DATA;


        } else {
            return "noNetwork";

        }


    }

    /**
     * Case-insensitive substring match on Build.MANUFACTURER; any exception, such as one from a
     * null manufacturer, yields false.
     */
    public static boolean isLenova() {
        try {
            if (Build.MANUFACTURER.toLowerCase().indexOf("lenovo") != -1)
                return true;

        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Same matching rule as isLenova, for the substring "sony".
     */
    public static boolean isSONY() {
        try {
            if (Build.MANUFACTURER.toLowerCase().indexOf("sony") != -1)
                return true;

        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Same matching rule as isLenova, for the substring "samsung".
     */
    public static boolean isSamsung() {
        try {
            if (Build.MANUFACTURER.toLowerCase().indexOf("samsung") != -1)
                return true;

        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Applies the values saved by setAudioMode; if setAudioMode never ran, the mode becomes the
     * static default 0 and the speakerphone is turned off.
     */
    public void restoreAudioState() {
        audioManager.setSpeakerphoneOn(speakerphoneWasOn);
        audioManager.setMode(previousMode);

        // SCO is shut off whenever A2DP or SCO is reported on, whoever started it; failures are
        // ignored so that the Bluetooth.enable step below still runs.
        if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
            try {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            } catch (Exception ex) {

            }
        }

        try {
            // The Bluetooth helper dereferences static fields set by Bluetooth.init; the catch
            // logs any failure, for example when init has not run.
            if (Bluetooth.isAvailable() && Bluetooth.isSupported() && bluetoothRequested) {
                Bluetooth.enable(false);
            }
        } catch (Exception ex) {
            logger.e(ex);
        }

    }

    public void setAudioMode() {
        // The state is captured before the mode changes so that restoreAudioState can return to
        // it.
        previousMode = audioManager.getMode();
        speakerphoneWasOn = audioManager.isSpeakerphoneOn();
        // Sony devices get MODE_IN_CALL; all other devices get MODE_IN_COMMUNICATION.
        if (isSONY()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public void toggleBluetooth(boolean enable) {
        try {
            logger.e("Bluetooth status isAvailable:" + Bluetooth.isAvailable());
            logger.e("Bluetooth status isSupported:" + Bluetooth.isSupported());
            // The request is recorded before the availability check, so restoreAudioState still
            // acts on it even if Bluetooth was unavailable at this moment.
            bluetoothRequested = enable;
            if (Bluetooth.isAvailable() && Bluetooth.isSupported()) {
                Bluetooth.enable(enable);
            }
        } catch (Exception ex) {
            logger.e(ex);
        }
    }

    public void toggleSpeakerMode(boolean enabled) {
        logger.i("toggleSpeakerMode", "----" + enabled);
        // Changes only the speakerphone flag; restoreAudioState later resets it to the value saved
        // by setAudioMode.
        audioManager.setSpeakerphoneOn(enabled);
    }

}
