/*
 * Advances Robolectric's main looper in virtual time while pausing the test thread in real time,
 * so results that background threads post to the main thread are delivered between steps.
 * forMillis runs a fixed span, and until and untilLong poll a condition between steps.
 */
package com.velnotix.neighborhood;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's background work (network, database) completes. */
public final class Idle {
    private Idle() {
    }

    /** Lets the given time pass on the main looper, in small steps so that background results are delivered. */
    public static void forMillis(long millis) throws InterruptedException {
        // The span is covered in 50 ms slices and rounded up, so 120 ms runs three slices, which
        // is 150 ms of looper time.
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // This final idle runs whatever the last step left queued, whether or not the condition
        // came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most half a minute (socket.io polls the chat stand-in). */
    public static void untilLong(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) {
            until(condition);
        }
    }
}
