/*
 * Checks Status, which fetches the beacon status CSV over HTTP and turns it into one flag per
 * beacon, and NMAP, which keeps those flags in stat and colours its beacon dots by them. Fetched
 * flags reach the map and are saved to the default preferences under CALL keys, and a new NMAP
 * starts from those saved values. A StatusServer on loopback port 80 serves a given file; without
 * it the fetch fails, leaving all 18 flags at 0 and nothing saved. Each test that starts the
 * activity has it closed in closeClock.
 */
package com.drasavio.clock;

import static com.drasavio.clock.ClockTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import stubs.StatusServer;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    private ActivityController<Clock> controller;

    @After
    public void closeClock() {
        if (controller != null) controller.close();
    }

    private NMAP startMap() {
        controller = Robolectric.buildActivity(Clock.class).setup();
        return controller.get().nm;
    }

    @Test
    public void servedStatusesReachTheMapAndStartTheNextOne() throws Exception {
        Path csv = Files.createTempFile("IBPStatus", ".csv");
        // Below the header, 4U1UN and KH6RS are OK and VE8AT fails, which must give flags 1 at
        // indexes 0 and 3 and 0 everywhere else.
        Files.writeString(csv, "Call,Status\n4U1UN,OK\nVE8AT,FAIL\nKH6RS,OK\n");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        NMAP map;
        try (StatusServer server = new StatusServer(csv)) {
            map = startMap();
            // Waits until the key of the last beacon, CALL17, is in the preferences before the
            // server is closed.
            waitFor(() -> prefs.contains("CALL17"));
        }
        int[] expected = new int[18];
        expected[0] = 1;
        expected[3] = 1;
        assertArrayEquals(expected, map.stat);
        // A new NMAP built with no fetch of its own must start from the saved flags.
        NMAP next = new NMAP(controller.get(), null);
        assertArrayEquals(expected, next.stat);
    }

    @Test
    public void failedFetchShowsAllOutOfServiceAndSavesNothing() throws Exception {
        NMAP map = startMap();
        // No StatusServer is open, so the fetch fails; waiting for the first flag to read 0 lets
        // the result arrive.
        waitFor(() -> map.stat[0] == 0);
        assertArrayEquals(new int[18], map.stat);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("CALL0"));
    }

    @Test
    public void fetchClosesItsConnection() throws Exception {
        // Takes the port Status connects to, with a backlog of 1, to watch the connection from the
        // server's side.
        try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
            new Status().setListener(values -> { });
            try (Socket client = server.accept()) {
                client.getInputStream().read(new byte[4096]); // the request
                // Content-Length 8 is exactly "Call,OK\n", so the body is complete after these
                // bytes.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\nCall,OK\n".getBytes());
                client.setSoTimeout(3000);
                // read returns -1 only once Status closes its end; if it stays open, the 3 s
                // timeout throws and the test fails.
                assertEquals(-1, client.getInputStream().read());
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapDrawsTransmittingRedOutOfServiceBlackOthersWhite() {
        // Built without an activity and laid out at 800 by 260 by hand, since no window attaches
        // it.
        NMAP map = new NMAP(RuntimeEnvironment.getApplication(), null);
        map.layout(0, 0, 800, 260);
        map.stat[0] = 1;
        map.stat[1] = 0;
        map.stat[2] = 1;
        map.setcall(1);
        Bitmap screen = Bitmap.createBitmap(800, 260, Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 4; frame++) map.draw(new Canvas(screen)); // the pulse grows
        assertEquals(Color.RED, screen.getPixel(240, 93));
        assertEquals(Color.BLACK, screen.getPixel(205, 25));
        assertEquals(Color.WHITE, screen.getPixel(130, 100));
        // With its flag cleared, the same dot turns black, so out of service wins over
        // transmitting.
        map.stat[0] = 0;
        map.draw(new Canvas(screen));
        assertEquals(Color.BLACK, screen.getPixel(240, 93));
    }

    @Test
    public void aanalyzeRules() {
        Status status = new Status();
        status.setListener(values -> { });
        ArrayList<String> rows = new ArrayList<>(Arrays.asList(
                "W6WX,OK", // the header line is never read as a beacon
                "4U1UN,OK", "w6wx,OK", "VE8AT,ok", "KH6RS,OK", "KH6RS,FAIL", "ZL6B,FAIL", "ZL6B,OK"));
        // KH6RS, at index 3, reads OK and then FAIL yet keeps 1, so a later FAIL does not undo an
        // OK.
        int[] flags = status.Aanalyze(rows);
        // Aanalyze returns the same array getstatus hands out, not a copy.
        assertSame(status.getstatus(), flags);
        assertEquals("[1, 0, 0, 1, 0]", Arrays.toString(Arrays.copyOf(flags, 5)));
        // A null list gives all 18 flags 0.
        assertArrayEquals(new int[18], status.Aanalyze(null));
    }
}
