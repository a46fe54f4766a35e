/*
 * Each getKeyguardManager call builds a new wrapper with its own keyguard lock, so the same
 * instance must be kept for both lock and unlock.
 */
package com.prirara.zeo.utils.keyguard;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * lock() takes the keyguard lock, so the lock screen stays away during the call; unlock() gives
 * it back.
 */
public class KeyguardWrapper {

    private final KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Makes both calls idempotent: repeating either does nothing, and unlock before lock does
     * nothing.
     */
    private boolean held = false;

    private KeyguardWrapper(Context context) {
        keyguardLock = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("zeo:call");
    }

    public static KeyguardWrapper getKeyguardManager(Context context) {
        return new KeyguardWrapper(context);
    }

    public void lock() {
        if (!held) {
            keyguardLock.disableKeyguard();
            held = true;
        }
    }

    public void unlock() {
        if (held) {
            keyguardLock.reenableKeyguard();
            held = false;
        }
    }
}
