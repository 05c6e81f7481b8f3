/*
 * Drives the account screens under Robolectric as a user would. Each test starts activities
 * through Host, types into fields and clicks buttons, then runs the main looper until a banner, a
 * finishing activity or a started intent appears. A new BackendStub runs for each test and stops
 * after it, and Glide's singleton is torn down as well. Shared preferences are read directly to
 * check what sign in and log out store.
 */
package com.dorvitra.nfctool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorvitra.nfctool.ui.AboutActivity;
import com.dorvitra.nfctool.ui.AfterLoginActivity;
import com.dorvitra.nfctool.ui.MainActivity;
import com.dorvitra.nfctool.ui.SignInActivity;
import com.dorvitra.nfctool.ui.SignUpActivity;
import com.dorvitra.nfctool.ui.SplashScreenActivity;
import com.dorvitra.nfctool.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import stubs.BackendStub;

/** Jobs 1 to 5: start, sign up, sign in, the After-login menu and About, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The Robolectric application, used as the context for intents and for preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Started anew before each test; some tests stop it midway to make the app's requests fail.
     */
    private BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.backend();
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Glide keeps one instance per process, and tearing it down keeps one test's Glide state
        // out of the next.
        Glide.tearDown();
    }

    @Test
    public void splashFadesInThenOpensSignIn() {
        // With the choreographer paused, animation frames advance only as the looper clock moves,
        // so the fade can be sampled part way.
        ShadowChoreographer.setPaused(true);
        Activity splash = Host.launch();
        View title = splash.findViewById(R.id.mTitle);
        assertTrue(splash instanceof SplashScreenActivity);
        // No frame has run yet, so the title's fade starts from fully transparent.
        assertEquals(0f, title.getAlpha(), 0f);
        // frames(2500) runs 157 steps of 16 ms, which is 2512 ms of looper time. At that point the
        // title must be part way through its fade and nothing must have been started.
        frames(2500);
        assertTrue(title.getAlpha() > 0f && title.getAlpha() < 1f);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Another 125 steps bring the total to 4512 ms. By then the subtitle's fade is over, and
        // the splash has asked for SignInActivity and is finishing.
        frames(2000);
        assertEquals(1f, splash.findViewById(R.id.mSubTitle).getAlpha(), 0f);
        assertTrue(splash.isFinishing());
        assertTrue(Host.next() instanceof SignInActivity);
    }

    // Runs the main looper frame by frame, as the display drives animations.
    private static void frames(long millis) {
        // Each step is 16 ms, about one display frame, so the last step may pass millis by up to
        // 15 ms, as it does for 2500.
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void signUpCreatesTheAccountAndCloses() throws Exception {
        Activity signUp = signUp("ann@example.com", "secret", "secret");
        // Right after the click, before any looper run, the form has already been swapped for the
        // progress view.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.mProgress).getVisibility());
        assertEquals(View.GONE, signUp.findViewById(R.id.mBody).getVisibility());
        // waitFor runs both the looper and real time, so the request to the backend can complete
        // and the success text can show.
        Host.waitFor(() -> Host.texts(signUp).contains("Your account successfully created!"));
        assertTrue(signUp.isFinishing());
    }

    @Test
    public void signUpNeedsEveryFieldAndEqualPasswords() throws Exception {
        // One fresh screen per fault: an empty email, unequal passwords, and both at once.
        Activity empty = signUp("", "secret", "secret");
        Host.waitFor(() -> Host.texts(empty).contains("All fields are required"));
        Activity mismatch = signUp("ann@example.com", "secret", "other");
        Host.waitFor(() -> Host.texts(mismatch).contains("Password fields content does not match!"));
        // With both faults the empty-field message shows first, and the mismatch message appears
        // only after four more seconds of looper time.
        Activity both = signUp("", "secret", "other");
        Host.waitFor(() -> Host.texts(both).contains("All fields are required"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Host.waitFor(() -> Host.texts(both).contains("Passwords doesn't match!"));
        // No invalid form may reach the backend, and none of the three screens may close.
        assertTrue(backend.requests().isEmpty());
        assertFalse(empty.isFinishing() || mismatch.isFinishing() || both.isFinishing());
    }

    @Test
    public void signUpRefusedOrBackendDownKeepsTheForm() throws Exception {
        // The first sign-up must finish before the second, so the backend already holds this email
        // when the second one arrives and refuses it.
        Activity first = signUp("ann@example.com", "secret", "secret");
        Host.waitFor(first::isFinishing);
        Activity again = signUp("ann@example.com", "secret", "secret");
        Host.waitFor(() -> Host.texts(again).contains("Error while try to register new account"));
        assertFalse(again.isFinishing());
        // With the server stopped the request fails outright. The app must show the same error and
        // bring the form back in place of the progress view.
        backend.stop();
        Activity down = signUp("bob@example.com", "secret", "secret");
        Host.waitFor(() -> Host.texts(down).contains("Error while try to register new account"));
        assertEquals(View.VISIBLE, down.findViewById(R.id.mBody).getVisibility());
        assertEquals(View.GONE, down.findViewById(R.id.mProgress).getVisibility());
        assertFalse(down.isFinishing());
    }

    @Test
    public void signInOpensTheMenuAndKeepsTheLoginForTheNextStart() throws Exception {
        // An account is made first so that the sign in below is accepted.
        Host.waitFor(signUp("ann@example.com", "secret", "secret")::isFinishing);
        Activity signIn = Host.start(new Intent(app, SignInActivity.class));
        type(signIn, R.id.mUsername, "ann@example.com");
        type(signIn, R.id.mPassword, "secret");
        // Clicking mLoggedIn before signing in is what makes the password get stored, as the check
        // below shows; signInChecksFieldsAndRefusals shows that no login is stored without it.
        signIn.findViewById(R.id.mLoggedIn).performClick();
        signIn.findViewById(R.id.mSignInButton).performClick();
        Intent menu = waitForStart();
        assertEquals(AfterLoginActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("ann@example.com", menu.getStringExtra("username"));
        assertEquals("secret", prefs().getString(Constants.USER_PASSWORD, ""));

        // A new launch with the login stored. After five seconds of looper time the splash opens
        // SignInActivity, which signs in by itself and opens the menu with the stored username.
        Host.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Activity kept = Host.next();
        assertTrue(kept instanceof SignInActivity);
        assertEquals("ann@example.com", waitForStart().getStringExtra("username"));

        // Clicking mLoggedIn again clears the stored password, so the next launch stops at the
        // sign-in form with its body showing.
        kept.findViewById(R.id.mLoggedIn).performClick();
        assertEquals("", prefs().getString(Constants.USER_PASSWORD, ""));
        Host.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, Host.next().findViewById(R.id.mBody).getVisibility());
    }

    @Test
    public void signInChecksFieldsAndRefusals() throws Exception {
        Host.waitFor(signUp("ann@example.com", "secret", "secret")::isFinishing);
        // Each banner comes from a fresh SignInActivity, so an earlier banner can never be the
        // last text read.
        assertEquals("Username and password are required fields", signInBanner("", ""));
        assertEquals("Username is required field", signInBanner("", "secret"));
        assertEquals("Password is required field", signInBanner("ann@example.com", ""));
        // The account exists, so only the wrong password leads to the refusal.
        assertEquals("Error while try to sign in", signInBanner("ann@example.com", "wrong"));

        Activity signIn = Host.start(new Intent(app, SignInActivity.class));
        type(signIn, R.id.mUsername, "ann@example.com");
        type(signIn, R.id.mPassword, "secret");
        signIn.findViewById(R.id.mSignInButton).performClick();
        // Signing in without clicking mLoggedIn still opens the menu, but no login is stored.
        waitForStart();
        assertEquals("", prefs().getString(Constants.USER_LOGIN, ""));

        // With the server stopped, a second attempt must bring the form back and start nothing.
        // The menu intent was already taken by waitForStart, so the queue must now be empty.
        backend.stop();
        signIn.findViewById(R.id.mSignInButton).performClick();
        Host.waitFor(() -> signIn.findViewById(R.id.mBody).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void menuShowsItsBackgroundScansShowsAboutAndLogsOut() throws Exception {
        // These values are stored first so logout has something to clear, and commit writes them
        // before the activity starts.
        prefs().edit().putString(Constants.USER_LOGIN, "ann@example.com")
                .putString(Constants.USER_PASSWORD, "secret").putBoolean(Constants.KEEP_LOGGED, true).commit();
        Activity menu = Host.start(new Intent(app, AfterLoginActivity.class).putExtra("username", "ann@example.com"));
        ImageView background = menu.findViewById(R.id.mBgImage);
        // The background image loads asynchronously, so the test waits until the view holds a
        // drawable.
        Host.waitFor(() -> background.getDrawable() != null);

        menu.findViewById(R.id.mScan).performClick();
        // Only Scan's intent is checked here; MainActivity is not started.
        Intent scan = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("ann@example.com", scan.getStringExtra("username"));

        menu.findViewById(R.id.mAbout).performClick();
        // Scan's intent was already taken off the queue above, so Host.next starts the About
        // screen.
        Activity about = Host.next();
        assertTrue(about instanceof AboutActivity);
        assertTrue(Host.texts(about).contains("NFC Tool"));
        assertTrue(Host.texts(about).contains("Version 1.1.2"));

        menu.findViewById(R.id.mLogout).performClick();
        assertTrue(menu.isFinishing());
        // The defaults "x" and true make these checks fail if logout removed the keys instead of
        // writing empty values and false.
        assertEquals("", prefs().getString(Constants.USER_LOGIN, "x"));
        assertEquals("", prefs().getString(Constants.USER_PASSWORD, "x"));
        assertFalse(prefs().getBoolean(Constants.KEEP_LOGGED, true));
    }

    // Sign up from the Sign in screen, as a user types it.
    private Activity signUp(String email, String password, String passwordAgain) {
        Activity signIn = Host.start(new Intent(app, SignInActivity.class));
        signIn.findViewById(R.id.mSignUp).performClick();
        Activity signUp = Host.next();
        assertTrue(signUp instanceof SignUpActivity);
        // The first and last names are always filled, so only the email and the two passwords vary
        // between tests.
        type(signUp, R.id.mFirstName, "Ann");
        type(signUp, R.id.mLastName, "Lee");
        type(signUp, R.id.mEmail, email);
        type(signUp, R.id.mPassword, password);
        type(signUp, R.id.mPasswordAgain, passwordAgain);
        // Returns right after the click without running the looper, so callers see the screen's
        // state at that moment.
        signUp.findViewById(R.id.mSignUpButton).performClick();
        return signUp;
    }

    /**
     * Signs in with the given fields on a new screen and returns the banner it shows. It waits
     * until more than five texts are visible and takes the last one, so the form alone must show
     * five or fewer texts and the banner must come last in view order.
     */
    private String signInBanner(String username, String password) throws Exception {
        Activity signIn = Host.start(new Intent(app, SignInActivity.class));
        type(signIn, R.id.mUsername, username);
        type(signIn, R.id.mPassword, password);
        signIn.findViewById(R.id.mSignInButton).performClick();
        Host.waitFor(() -> Host.texts(signIn).size() > 5);
        return Host.texts(signIn).get(Host.texts(signIn).size() - 1);
    }

    /**
     * Polls with peek, which leaves the intent queued, then takes it with get, so the next call
     * waits for a new intent.
     */
    private Intent waitForStart() throws Exception {
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The preferences file named by Constants.PREF, whose keys these tests read and write.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE);
    }
}
