package com.gardaro.moco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, with Robolectric as its host: the application, the launcher
 * activity from the launcher intent, and each activity that a started activity asks for. Prints
 * each screen's class and title and writes its picture to target/screens/<Screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Visits screens breadth-first: each started activity is queued behind those already waiting.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File screens = new File("target/screens");
        screens.mkdirs();
        Deque<Intent> intents = new ArrayDeque<>();
        intents.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (!intents.isEmpty()) {
            Intent intent = intents.poll();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs the main looper's posted work so the title and picture reflect the screen after
            // setup.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(type.getSimpleName() + ": " + activity.getTitle());
            View decor = activity.getWindow().getDecorView();
            // Screens that were never laid out are skipped, because createBitmap throws on a width
            // or height of zero.
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(new File(screens, type.getSimpleName() + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            // The most recent start comes first: put them back in the order they were asked for.
            Deque<Intent> started = new ArrayDeque<>();
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                started.push(next);
            }
            // They join the tail, so screens are visited level by level from the launcher.
            intents.addAll(started);
        }
    }
}
