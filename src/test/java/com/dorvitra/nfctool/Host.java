/*
 * Static helpers that let tests act as the Android system. start loads the activity class an
 * intent names and takes it through create, start and resume, and next starts whatever the app
 * queued. waitFor interleaves looper time with real sleeps so that background threads can answer,
 * and texts reads what a user would see. backend has to run before activities start, because it
 * moves Constants.URL to the new server.
 */
package com.dorvitra.nfctool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvitra.nfctool.utils.Constants;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.BackendStub;

/**
 * The host's part, which Android does on a device: starting the app from its launcher entry and
 * the activities it asks for, setting up Picasso's provider, and running the main looper. The
 * backend stand-in is reached through the setting Constants.URL.
 */
public final class Host {

    private Host() {
    }

    /** Starts the backend stand-in and points Constants.URL at it. */
    public static BackendStub backend() throws IOException {
        // The path is relative, so it resolves against the working directory the tests run from.
        BackendStub backend = new BackendStub(Path.of("stubs"));
        // Constants.URL is static and is overwritten on every call, so the latest backend receives
        // all later requests.
        Constants.URL = backend.url();
        return backend;
    }

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry decides which activity starts, so tests see the app's real
        // first screen.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Creates, starts and resumes the activity that the intent names, in the app's process. */
    public static Activity start(Intent intent) {
        // This runs on every start, so the provider is in place before the activity's create step
        // runs.
        Robolectric.setupContentProvider(PicassoProvider.class);
        try {
            // The intent must name its component; the class is loaded by that name and must be an
            // Activity, or asSubclass throws.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The activity that the app asked for last, started; null when it asked for none. */
    public static Activity next() {
        // getNextStartedActivity takes the intent off the queue, so each asked-for intent is
        // started at most once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /**
     * Runs the main looper, and the clock that background loopers go by, until the condition
     * holds; fails after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The timeout is measured in wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Each pass moves the looper clock by 10 ms and then sleeps 10 ms of real time, so
            // looper time never runs ahead of wall time. A delay of N ms posted on the main looper
            // therefore takes at least N ms of real time, and the sleep gives network threads time
            // to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The texts, or hints where a field is empty, that show on the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone hides its whole subtree, so nothing beneath it is
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field contributes its hint, as the screen shows it; a view with neither
            // text nor hint adds nothing.
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        // Children are visited in order and depth first, so texts come out in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
