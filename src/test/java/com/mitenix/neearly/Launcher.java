package com.mitenix.neearly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mitenix.neearly.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric, as the host, launches the manifest's launcher activity
 * with the app's own Application, follows each screen the app opens, then prints the screen it
 * reached and saves a screenshot of it. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume, as a real launch does.
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (true) {
            Activity current = screen;
            // The login check answers from the backend on another thread; give it a few seconds.
            long end = System.currentTimeMillis() + 8000;
            // Runs the main looper once per pass and peeks without taking, until the screen starts
            // another activity or the time runs out.
            while (shadowOf(current).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                Harness.idleUntil("screen", () -> true);
                Thread.sleep(50);
            }
            // Taken off the queue here, so the next loop waits for a new start.
            Intent next = shadowOf(current).getNextStartedActivity();
            // No further screen was opened, or the intent names no component to build, so the
            // current screen is the final one.
            if (next == null || next.getComponent() == null) {
                break;
            }
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }

        View root = screen.getWindow().getDecorView();
        // GraphicsMode NATIVE makes draw produce real pixels in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " (screenshot " + file.getAbsolutePath() + ")");
    }
}
