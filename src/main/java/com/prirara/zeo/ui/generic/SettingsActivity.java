/*
 * Process-wide static state that screens and helpers read and write directly: preference keys for
 * the microphone and speaker volumes and boost switches, the bound SIP service interface, login
 * and registration flags, and the boost factors. Every member is static, so values last for the
 * life of the process and each writer's changes are seen by every other reader.
 */
package com.prirara.zeo.ui.generic;

import android.media.AudioManager;

import com.prirara.zeo.service.ISipServiceInterface;

/**
 * Settings and flags that the screens share for the whole process.
 */
public class SettingsActivity {

    /**
     * Three characters, put before the code the user types; StartActivity cuts them off again.
     */
    public static final String OPCODE_PREFIX = "zeo";
    /**
     * Put before the user name when it is stored; the screens remove it before showing the name.
     */
    public static final String OTP_PREFIX = "otp_";

    public static final String MIC_VOLUME = "PREF_MIC_VOLUME";
    public static final String SPK_VOLUME = "PREF_SPK_VOLUME";
    public static final String Enable_mic_Vol_Booster = "PREF_ENABLE_MIC_VOL_BOOSTER";
    public static final String Enable_spk_Vol_Booster = "PREF_ENABLE_SPK_VOL_BOOSTER";

    /**
     * Helper.omsSetup calls loadSettings on this without a null check, so it must be set before
     * that runs.
     */
    public static ISipServiceInterface mainISipService;
    public static AudioManager am;
    public static boolean enableLogger = false;
    public static String OPCODE_VALUE = "";
    public static String callingNumber = "";
    public static int loginusing = 0;
    public static boolean registrationError = false;
    public static String registrationErrorReason = "";
    public static boolean RESET_OR_CALL_CLICKED = false;
    public static boolean callLandingScreen = false;
    public static int volumControlStream;
    public static boolean enable_mic_vol_boost = false;
    public static boolean enable_spk_vol_boost = false;
    /**
     * Both factors start at 1.0, and both boost flags above start false.
     */
    public static double volume_boost = 1.0d;
    public static double spk_volume_boost = 1.0d;
}
