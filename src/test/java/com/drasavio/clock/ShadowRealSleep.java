package com.drasavio.clock;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Test host: SystemClock.sleep really sleeps, as on a device, so Clock's 100 ms update loop is paced
 * by real time instead of spinning on Robolectric's fake clock. Everything else, elapsedRealtime
 * included, stays Robolectric's fake clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowRealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
