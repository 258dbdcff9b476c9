/*
 * Checks how ChargingReceiver reacts to power broadcasts sent to the app, as the manifest receiver
 * would get them. Each test runs the main looper so delivery happens before the asserts, and
 * AppHost.idle moves the clock to reach the delayed stop. reset clears the running dream and the
 * receiver's static stopPending flag, so a delayed stop queued in one test cannot affect the next.
 */
package de.prinomex.ultimateDayDream.compat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.DreamWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Power disconnected ends a running dream, at once or after 10 s; power connected.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargingReceiverTest {

    @Before
    public void reset() {
        AppHost.resetDream();
        // stopPending is static, so without this a countdown left by an earlier test would carry
        // over.
        ReflectionHelpers.setStaticField(ChargingReceiver.class, "stopPending", false);
    }

    /**
     * Android sends the broadcast to the receiver of the manifest.
     */
    private static void power(final String action) {
        AppHost.app().sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast and runs what the receiver posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disconnectStopsRunningDreamAtOnce() {
        final Activity dream = AppHost.start(DayDream.class).get();
        power(Intent.ACTION_POWER_DISCONNECTED);
        assertTrue(dream.isFinishing());
        assertFalse(DayDream.running);
    }

    @Test
    public void withChargingDelayStopsAfterTenSecondsUnlessReconnected() {
        AppHost.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("chargingdelay", true).commit();
        Activity dream = AppHost.start(DayDream.class).get();
        power(Intent.ACTION_POWER_DISCONNECTED);
        // 9 s and then 1 more puts the check just before and exactly at the 10 s deadline.
        AppHost.idle(Duration.ofSeconds(9));
        assertFalse(dream.isFinishing());
        AppHost.idle(Duration.ofSeconds(1));
        assertTrue(dream.isFinishing());

        dream = AppHost.start(DayDream.class).get();
        power(Intent.ACTION_POWER_DISCONNECTED);
        AppHost.idle(Duration.ofSeconds(5));
        // Reconnecting 5 s into the countdown cancels it; the next 10 s carry the clock past the
        // old deadline at 10 s without the dream finishing.
        power(Intent.ACTION_POWER_CONNECTED);
        AppHost.idle(Duration.ofSeconds(10));
        assertFalse(dream.isFinishing());
        assertTrue(DayDream.running);
    }

    @Test
    public void disconnectBeforeTheClockRunsLeavesTheDream() {
        // The dream service has asked for DayDream, which has not started yet.
        final DreamWrapper service = AppHost.startDream(DreamWrapper.class);
        power(Intent.ACTION_POWER_DISCONNECTED);
        // The activity behind the dream service's window stays open, because DayDream itself never
        // started.
        assertFalse(((Activity) service.getWindow().getContext()).isFinishing());
    }

    @Test
    public void connectOnApi17AndLaterOpensNoCountdown() {
        power(Intent.ACTION_POWER_CONNECTED);
        // No activity start is queued for the connect, and WillStartSoon finishes itself as soon
        // as it starts.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(AppHost.start(WillStartSoon.class).get().isFinishing());
    }
}
