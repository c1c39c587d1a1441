/*
 * Drives the Clock activity under Robolectric and checks what a user sees: the map and band
 * spinner at start, the title with NTP-corrected local and GMT time, which beacon shows as
 * transmitting for a given slot and band, the kept band choice, touch details, the offline dialog
 * and the menu items. Each test builds its activity through startClock, and the @After hook closes
 * it. The app's threads run on real time, so runFor sleeps in 100 ms steps and advances the paused
 * main looper by the same amount, and waitFor polls with it until a condition holds.
 */
package com.drasavio.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Spinner;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.NtpServer;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    /**
     * Set by startClock and closed by closeClock; only the last controller is closed here, so a
     * test that starts the clock twice closes the first one itself.
     */
    private ActivityController<Clock> controller;

    @After
    public void closeClock() {
        if (controller != null) controller.close();
    }

    private Clock startClock() {
        // setup takes the activity through create, start and resume and makes it visible before it
        // is returned.
        controller = Robolectric.buildActivity(Clock.class).setup();
        return controller.get();
    }

    /** Lets the app's threads run for real time while the main looper and the fake clock follow. */
    static void runFor(long millis) throws InterruptedException {
        // Works in 100 ms steps, so 1000 ms gives ten sleeps and ten looper advances, and a value
        // that is not a multiple of 100 is rounded up: 250 runs three steps.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times at 100 ms each, about 10 s of real time, before failing with
        // "timed out".
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) runFor(100);
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void startsWithMapAndFiveBands() {
        Clock clock = startClock();
        NMAP map = clock.findViewById(R.id.View01);
        assertEquals(800, map.bitmapOrg.getWidth());
        Spinner spinner = clock.findViewById(R.id.Spinner01);
        assertEquals(5, spinner.getCount());
        assertEquals("20m - 14100KHz", spinner.getSelectedItem());
    }

    @Test
    public void titleShowsNtpCorrectedTimeAndStopsWhenPaused() throws Exception {
        // One hour ahead, so both shown times must read one hour later than this machine's clock.
        long offset = 3_600_000;
        try (NtpServer ntp = new NtpServer(offset)) {
            Clock clock = startClock();
            // Polled, because NtpServer answers from its own thread while the looper only moves in
            // runFor steps.
            waitFor(() -> clock.getTitle().toString().startsWith("Local Time:"));
            // timediff is in milliseconds; the 200 ms tolerance covers the round trip and the time
            // between the server's reading and the app's.
            assertEquals(offset, clock.hamTime.timediff, 200);
            Matcher m = Pattern.compile("Local Time: (\\S+)\\s+GMT: (\\S+)").matcher(clock.getTitle());
            assertTrue(clock.getTitle().toString(), m.matches());
            // Both times must lie within 2 s of this machine's clock plus the hour.
            assertAbout(LocalTime.now(ZoneId.systemDefault()).plusHours(1), m.group(1));
            assertAbout(LocalTime.now(ZoneOffset.UTC).plusHours(1), m.group(2));
        }
        // After pause the title must no longer be rewritten, so a title set by hand survives
        // another 300 ms.
        controller.pause();
        // Gives an update that was already under way time to end before the title is set, so a
        // late write is not taken for one after pause.
        runFor(300);
        controller.get().setTitle("paused");
        runFor(300);
        assertEquals("paused", controller.get().getTitle());
    }

    @Test
    public void oneUpdateLoopAfterStartAndAfterQuickPauseAndResume() throws Exception {
        startClock();
        runFor(300);
        assertEquals(1, updateLoops());
        // A pause followed at once by resume must not leave the old loop beside a new one: the
        // count stays 1, not 2.
        controller.pause().resume();
        runFor(300);
        assertEquals(1, updateLoops());
    }

    /**
     * Counts live threads whose class is a local or anonymous class declared in a method of Clock
     * named timer; the && makes getEnclosingMethod run only for classes enclosed by Clock.
     */
    private static long updateLoops() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getEnclosingClass() == Clock.class
                        && t.getClass().getEnclosingMethod().getName().equals("timer"))
                .count();
    }

    private static void assertAbout(LocalTime expected, String shown) {
        // Compares seconds of the day and takes the shorter way round midnight: 23:59:59 against
        // 00:00:01 gives diff 86398, so the distance is 2 and passes.
        long diff = Math.abs(expected.toSecondOfDay() - LocalTime.parse(shown).toSecondOfDay());
        assertTrue(shown + " vs " + expected, Math.min(diff, 86400 - diff) <= 2);
    }

    @Test
    public void transmittingBeaconFollowsSlotAndBand() throws Exception {
        Clock clock = startClock();
        Spinner spinner = clock.findViewById(R.id.Spinner01);
        spinner.setSelection(2);
        // 5 s into the 180 s cycle is slot 1; on band 2 that is station 16.
        clock.hamTime.timediff = 5000 - System.currentTimeMillis() % 180_000;
        // 5 s sits 5 s from either slot edge, so 300 ms of running lets the loop pick up the
        // shifted time without crossing into the next slot.
        runFor(300);
        assertEquals(16, clock.nm.call);
        // 175 s into the cycle is slot 18; on band 0 that is station 17.
        spinner.setSelection(0);
        // 175 s is again mid-slot, 5 s before the cycle wraps, so the 300 ms stays in slot 18.
        clock.hamTime.timediff = 175_000 - System.currentTimeMillis() % 180_000;
        runFor(300);
        assertEquals(17, clock.nm.call);
    }

    @Test
    public void bandChoiceIsSelectedAgainAtNextStart() {
        Spinner spinner = startClock().findViewById(R.id.Spinner01);
        spinner.setSelection(3);
        // Runs the posted selection callbacks; without it the new selection would not reach the
        // activity before it closes.
        shadowOf(Looper.getMainLooper()).idle();
        // Closed by hand because startClock overwrites controller; the second start must pick
        // position 3 from what the first one kept.
        controller.close();
        spinner = startClock().findViewById(R.id.Spinner01);
        assertEquals(3, spinner.getSelectedItemPosition());
    }

    @Test
    public void touchOnBeaconShowsItsDetailsOncePerSecond() {
        NMAP map = startClock().nm;
        // Moves the fake clock past one second first, so the first touch is not caught by the
        // once-a-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        // scaleWidth and scaleHeight turn the bitmap point (240, 93), where StatusTest finds the
        // same beacon's dot, into view coordinates.
        float x = 240 * map.scaleWidth, y = 93 * map.scaleHeight;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals("4U1UN - New York City   40° 45' N \t73° 58' W \tFN30as", ShadowToast.getTextOfLatestToast());
        // A second touch at the same uptime falls in the same second, so no new toast appears and
        // the count stays 1.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void offlineWarnsAndTryAgainChecksAgainWhileTimeSyncRuns() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network means no connection, which brings up the failure dialog at start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Clock clock = startClock();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("syncronization failed", shadowOf(warning).getTitle());
        // The positive button checks again; the network is still null, so a new dialog must show
        // rather than the first coming back.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(warning, again);
        assertTrue(again.isShowing());
        // The time sync keeps running behind the dialog, so the title reads "syncronizing time".
        runFor(300);
        assertEquals("syncronizing time", clock.getTitle());
    }

    @Test
    public void aboutShowsVersion() {
        Clock clock = startClock();
        // onCreateOptionsMenu is called by hand on a RoboMenu so the inflated item titles can be
        // read.
        RoboMenu menu = new RoboMenu(clock);
        clock.onCreateOptionsMenu(menu);
        assertEquals("About", menu.findItem(R.id.about).getTitle());
        shadowOf(clock).clickMenuItem(R.id.about);
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertTrue(message.toString(), message.toString().contains("Version 1.24"));
    }

    @Test
    public void privacyAndOtherAppsOpenHelpOnTheirPages() throws Exception {
        Clock clock = startClock();
        for (int item : new int[] {R.id.privacy, R.id.other}) {
            shadowOf(clock).clickMenuItem(item);
            Intent intent = shadowOf(clock).getNextStartedActivity();
            assertEquals(help.class.getName(), intent.getComponent().getClassName());
            String url = intent.getStringExtra("URL");
            // Strips that prefix so the asset manager can open the page; it throws if the page is
            // not there, failing the test.
            clock.getAssets().open(url.substring("file:///android_asset/".length())).close();
            // The help page is built from the same intent, must load exactly that URL, and is
            // closed before the next item.
            try (ActivityController<help> page = Robolectric.buildActivity(help.class, intent).setup()) {
                WebView view = page.get().findViewById(R.id.help1);
                assertEquals(url, shadowOf(view).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void exitFinishes() {
        Clock clock = startClock();
        shadowOf(clock).clickMenuItem(R.id.exit);
        assertTrue(clock.isFinishing());
    }
}
