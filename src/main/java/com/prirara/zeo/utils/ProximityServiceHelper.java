/*
 * Holds a proximity screen-off wake lock during a call, so the sensor darkens the screen at the
 * ear; startService acquires it and stopService releases it.
 */
package com.prirara.zeo.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * During a call, lets the proximity sensor turn the screen off while the phone is at the ear.
 */
public class ProximityServiceHelper {

    static PowerManager.WakeLock proximityLock;

    public static void startService(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Created only once. On a device without this lock level nothing is created and both
        // methods do nothing. The lock is not reference counted, so one stopService undoes any
        // number of startService calls.
        if (proximityLock == null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zeo:proximity");
            proximityLock.setReferenceCounted(false);
        }
        if (proximityLock != null) {
            proximityLock.acquire();
        }
    }

    public static void stopService(Context context) {
        if (proximityLock != null && proximityLock.isHeld()) {
            proximityLock.release();
        }
    }
}
