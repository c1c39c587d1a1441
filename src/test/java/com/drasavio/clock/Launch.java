package com.drasavio.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.NtpServer;
import stubs.StatusServer;

/**
 * The start: runs the app in Robolectric with the stand-ins of stubs/, as a device would, prints the
 * title once a second and writes the screen to target/clock.png. Run it with
 * mvn -q test -Dtest=Launch [-Dntp.offset=MILLIS] [-Dlaunch.seconds=N].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-mdpi")
public class Launch {
    @Test
    public void run() throws Exception {
        long offset = Long.getLong("ntp.offset", 0);
        int seconds = Integer.getInteger("launch.seconds", 5);
        try (NtpServer ntp = new NtpServer(offset);
                StatusServer status = new StatusServer(Paths.get("stubs/IBPStatus.csv"));
                ActivityController<Clock> controller = Robolectric.buildActivity(Clock.class).setup()) {
            Clock clock = controller.get();
            for (int second = 0; second < seconds; second++) {
                ClockTest.runFor(1000);
                System.out.println(clock.getTitle());
            }
            View screen = clock.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/clock.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to target/clock.png");
        }
    }
}
