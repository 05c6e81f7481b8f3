/*
 * Starts the app as a user would, through Host and with a BackendStub running, and prints the
 * first screen. It then runs the main looper for five seconds so the first screen moves on, and
 * prints the screen that was opened. Each printed line names the activity and joins its visible
 * texts with bars.
 */
package com.dorvitra.nfctool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.BackendStub;

/**
 * The start (README): the backend stand-in and the app under Robolectric, from its launcher entry.
 * Prints each screen that shows and its visible texts. Not a test: surefire runs it only when asked
 * for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendStub backend = Host.backend();
        System.out.println("Backend stand-in at " + backend.url());
        Activity splash = Host.launch();
        print(splash);
        // Five seconds of looper time is enough for the splash to ask for its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        print(Host.next());
        backend.stop();
    }

    private static void print(Activity activity) {
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": "
                + String.join(" | ", Host.texts(activity)));
    }
}
