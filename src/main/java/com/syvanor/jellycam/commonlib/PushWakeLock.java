/*
 * Keeps a single static wake lock. Acquiring releases any lock already held before taking a new
 * one, so there is never more than one. Releasing drops the lock and clears the reference, so a
 * second release does nothing.
 */
package com.syvanor.jellycam.commonlib;

import android.content.Context;
import android.os.PowerManager;

public class PushWakeLock {
    private static PowerManager.WakeLock wakeLock;

    public static void acquireCpuWakeLock(Context context )
    {
        if( wakeLock != null)
        {
            wakeLock.release();
        }
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // These flags also turn the screen on dimly when the lock is acquired, and leave it on for
        // a while after release.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLock");
        wakeLock.acquire();
    }

    public static void releaseCpuLock()
    {
        if( wakeLock != null)
            wakeLock.release();

        wakeLock = null;
    }

}
