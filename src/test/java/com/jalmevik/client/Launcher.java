/*
 * Starts the app here as the phone would: Robolectric stands in for the device and the launcher
 * activity, UpdaterActivity, is built against the update server named by -Dserver, which is
 * written into actualizaciones.txt as a user places that file on the phone. It prints the screen's
 * visible texts once the update pass ends, then opens the activity the updater asked for, if any,
 * and prints what that one shows. Run it with the README's command; the plain test run skips it.
 */
package com.jalmevik.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server", "");
        if (server.isEmpty()) {
            System.out.println("Falta el servidor: -Dserver=http://127.0.0.1:PUERTO/");
            return;
        }
        useServer(server);
        Activity updater = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
        awaitUpdater();
        System.out.println("UpdaterActivity: " + String.join(" | ", visibleTexts(updater)));

        Intent next = shadowOf(updater).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(type, next).setup().get();
            System.out.println(type.getSimpleName() + ": " + String.join(" | ", visibleTexts(opened)));
        }
    }

    /** Writes the server URL into actualizaciones.txt in the app's storage root. */
    static void useServer(String url) throws Exception {
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        Files.write(new File(root, "actualizaciones.txt").toPath(), url.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the thread named "actualizador" has ended, then once more. */
    static void awaitUpdater() throws InterruptedException {
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("actualizador"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews (buttons included), top to bottom. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(activity)) texts.add(view.getText().toString());
        return texts;
    }

    /** The visible TextViews with some text, buttons included, top to bottom. */
    static List<TextView> shown(Activity activity) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<TextView> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            views.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }
}
