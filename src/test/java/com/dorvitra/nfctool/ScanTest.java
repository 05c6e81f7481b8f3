/*
 * Drives MainActivity's scan flow under Robolectric by handing it NFC intents from TagStub tags
 * through onNewIntent, with a BackendStub answering its requests. Setup reports the NFC feature,
 * turns the adapter on and grants fine location. Each test then checks what the tag holds
 * afterwards, what the requests carried, and which result view or toast shows. Tag IDs are the UID
 * bytes read last to first in hex, and tag payloads are ***, the ID, a colon and a time.
 */
package com.dorvitra.nfctool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.dorvitra.nfctool.ui.MainActivity;
import com.dorvitra.nfctool.ui.ProductActivity;
import com.dorvitra.nfctool.utils.Constants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubs.BackendStub;
import stubs.TagStub;

/** Job 6: scanning tags on MainActivity, against the backend and tag stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private static final byte[] UID = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    /**
     * UID read from its last byte to its first in hex: 66 55 44 33 22 11 gives 665544332211.
     */
    private static final String TAG_ID = "665544332211";
    /**
     * A payload in the form the app writes, holding a fixed time, as on a tag the app wrote
     * before.
     */
    private static final String STORED = "***" + TAG_ID + ":1700000000000";

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    /**
     * The default adapter, whose shadow tests switch on and off and whose foreground dispatch one
     * test watches.
     */
    private NfcAdapter adapter;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        // The NFC feature must be reported before getDefaultAdapter, which returns null when the
        // device lacks it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        // Location is granted for every test; one test later denies it to check the permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        backend.stop();
        // Glide keeps one instance per process, and tearing it down keeps one test's Glide out of
        // the next.
        Glide.tearDown();
    }

    @Test
    public void blankTagIsRegisteredWrittenAndOpensTheProduct() throws Exception {
        ActivityController<MainActivity> scan = scanScreen();
        ImageView logo = scan.get().findViewById(R.id.mLogo);
        // The logo must load through Glide as a GifDrawable before the scan begins.
        Host.waitFor(() -> logo.getDrawable() instanceof GifDrawable);
        TagStub tag = new TagStub(UID, null, true, 137);
        // This time and the one taken once success shows bound the time the app sends and the
        // delay it waits.
        long before = System.currentTimeMillis();
        // newIntent delivers the tag the way the system does to an activity already in front.
        scan.newIntent(tag.intent());
        Host.waitFor(() -> shown(scan, R.id.mSuccessLayout));
        long shownAt = System.currentTimeMillis();
        // A second scan straight after success must be ignored, and only one request ever reaches
        // the backend.
        scan.newIntent(tag.intent());
        JsonObject request = request(0);
        // oldtime arrives Base64-encoded; for a blank tag it holds a current time, no earlier than
        // the scan's start.
        assertTrue(Long.parseLong(decode(request.get("oldtime").getAsString())) >= before);
        // On a first request, newtime is sent as the text null.
        assertEquals("null", request.get("newtime").getAsString());
        // No location is known in this test, so longitude is sent as 0.
        assertEquals("0", request.get("longitude").getAsString());
        assertEquals("ann@example.com", request.get("email").getAsString());
        // The blank tag now holds ***, its ID and a time.
        assertTrue(payload(tag.message()).startsWith("***" + TAG_ID + ":"));
        assertEquals("First scan of this product", text(scan, R.id.mOpenedText));
        // The opened date shows as year-month-day and hours:minutes, with no seconds.
        assertTrue(text(scan, R.id.mOpenedDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // The product screen starts after a delay. Because waitFor keeps looper time behind wall
        // time, more than 3.5 s of real time must have passed since success showed.
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(System.currentTimeMillis() - shownAt > 3500);
        // By then the success view is hidden and its text cleared, ready for the next tag.
        assertEquals(View.GONE, scan.get().findViewById(R.id.mSuccessLayout).getVisibility());
        assertEquals("", text(scan, R.id.mOpenedText));
        Intent product = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // The backend's image and video answers reach ProductActivity unchanged as extras.
        assertEquals("[\"/media/product.png\"]", product.getStringExtra(Constants.IMAGE_URL));
        assertEquals("[\"/media/product.mp4\"]", product.getStringExtra(Constants.VIDEO_URL));
        assertEquals(1, backend.requests().size());
    }

    @Test
    public void tagWithoutTimeIsWrittenLikeABlankOne() throws Exception {
        ActivityController<MainActivity> scan = scanScreen();
        // A tag holding plain text has no ***ID:time payload, so the app treats it as blank and
        // writes one.
        TagStub tag = new TagStub(UID, new NdefMessage(NdefRecord.createTextRecord("en", "hello")), true, 137);
        scan.newIntent(tag.intent());
        Host.waitFor(() -> shown(scan, R.id.mSuccessLayout));
        assertTrue(payload(tag.message()).startsWith("***" + TAG_ID + ":"));
        // A repeat scan must send nothing more; the one-second sleep gives any stray request time
        // to arrive.
        scan.newIntent(tag.intent());
        Thread.sleep(1000);
        assertEquals(1, backend.requests().size());
    }

    @Test
    public void scanOnlyShowsTheTagAndIgnoresTagsFor3Seconds() throws Exception {
        ActivityController<MainActivity> blankScan = scanScreen();
        // With the only-scan switch on, the screen just shows the tag, with no write and no
        // request.
        blankScan.get().findViewById(R.id.mOnlyScanSwitch).performClick();
        TagStub blank = new TagStub(UID, null, true, 137);
        blankScan.newIntent(blank.intent());
        // A blank tag shows only its ID and is left unwritten.
        assertEquals("ID: " + TAG_ID, text(blankScan, R.id.text));
        assertNull(blank.message());
        // A fresh screen for each case, because a screen ignores further tags for a while after a
        // scan, as the last case shows.
        ActivityController<MainActivity> textScan = scanScreen();
        textScan.get().findViewById(R.id.mOnlyScanSwitch).performClick();
        TagStub hello = new TagStub(UID, new NdefMessage(NdefRecord.createTextRecord("en", "hello")), true, 137);
        NdefMessage helloHeld = hello.message();
        textScan.newIntent(hello.intent());
        // A text record's text follows the ID on a new line.
        assertEquals("ID: " + TAG_ID + "\nhello", text(textScan, R.id.text));
        // assertSame shows that the tag's message object was not replaced.
        assertSame(helloHeld, hello.message());

        ActivityController<MainActivity> scan = scanScreen();
        scan.get().findViewById(R.id.mOnlyScanSwitch).performClick();
        TagStub tag = tagHolding(UID, STORED, true);
        NdefMessage held = tag.message();
        scan.newIntent(tag.intent());
        // For a stored payload, only the part after the colon is shown.
        assertEquals("ID: " + TAG_ID + "\n1700000000000", text(scan, R.id.text));
        // UID 1, 2, 3, 4 reads as 04030201. Scanned straight after, it changes nothing, because
        // the screen is still ignoring tags.
        TagStub other = tagHolding(new byte[] {1, 2, 3, 4}, "***04030201:5", true);
        scan.newIntent(other.intent());
        assertEquals("ID: " + TAG_ID + "\n1700000000000", text(scan, R.id.text));
        // Three real seconds pass, and then waitFor runs the looper until the screen accepts tags
        // again.
        Thread.sleep(3000);
        Host.waitFor(() -> scan.get().getMIsAllowed());
        scan.newIntent(other.intent());
        assertEquals("ID: 04030201\n5", text(scan, R.id.text));
        assertTrue(backend.requests().isEmpty());
        assertSame(held, tag.message());
    }

    @Test
    public void storedTagIsRewrittenAndConfirmedAndACopyIsRefused() throws Exception {
        // Counts the running Volley network threads before the screen exists, as a baseline.
        long dispatchers = dispatchers();
        ActivityController<MainActivity> scan = scanScreen();
        TagStub tag = tagHolding(UID, STORED, true);
        scan.newIntent(tag.intent());
        Host.waitFor(() -> backend.tagTime(TAG_ID) != null);
        // While the screen lives, four more network dispatcher threads are running.
        assertEquals(dispatchers + 4, dispatchers());
        // The tag now holds the same time the backend recorded, so the tag and the backend agree.
        assertEquals("***" + TAG_ID + ":" + backend.tagTime(TAG_ID), payload(tag.message()));
        assertEquals("1700000000000", decode(request(0).get("oldtime").getAsString()));
        assertEquals("null", request(0).get("newtime").getAsString());
        // The first request sends the stored time as oldtime and null as newtime. The second sends
        // the newly written time as newtime, which the backend then reports through tagTime.
        assertEquals(backend.tagTime(TAG_ID), decode(request(1).get("newtime").getAsString()));
        assertTrue(shown(scan, R.id.mSuccessLayout));
        scan.get().findViewById(R.id.mCloseSuccessButton).performClick();
        assertEquals(View.GONE, scan.get().findViewById(R.id.mSuccessLayout).getVisibility());

        // A second tag with the old payload is a copy: its time is the one the backend has
        // replaced, so the scan ends in the error view.
        ActivityController<MainActivity> copy = scanScreen();
        copy.newIntent(tagHolding(UID, STORED, true).intent());
        Host.waitFor(() -> shown(copy, R.id.mErrorLayout));
        copy.get().findViewById(R.id.mCloseErrorButton).performClick();
        assertEquals(View.GONE, copy.get().findViewById(R.id.mErrorLayout).getVisibility());
        // Destroying both screens must stop their network threads, so the count returns to the
        // baseline.
        scan.pause().stop().destroy();
        copy.pause().stop().destroy();
        Host.waitFor(() -> dispatchers() == dispatchers);
    }

    // Volley's network threads that are running.
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher && thread.isAlive()).count();
    }

    @Test
    public void unknownTagShowsNotFound() throws Exception {
        ActivityController<MainActivity> scan = scanScreen();
        // The ID 04030201 is one the backend doesn't know, so the not-found view shows and success
        // stays hidden.
        scan.newIntent(tagHolding(new byte[] {1, 2, 3, 4}, "***04030201:5", true).intent());
        Host.waitFor(() -> shown(scan, R.id.mNotFoundLayout));
        assertEquals(View.GONE, scan.get().findViewById(R.id.mSuccessLayout).getVisibility());
        scan.get().findViewById(R.id.mCloseNotFoundButton).performClick();
        assertEquals(View.GONE, scan.get().findViewById(R.id.mNotFoundLayout).getVisibility());
    }

    @Test
    public void failedWriteEnablesTheReaderAgain() throws Exception {
        ActivityController<MainActivity> scan = scanScreen();
        // Dispatch is first enabled with no intent, so the shadow's intent turns non-null only
        // when the app enables dispatch again itself.
        adapter.enableForegroundDispatch(scan.get(), null, null, null);
        // A read-only tag, so writing the new time fails after the first request.
        TagStub tag = tagHolding(UID, STORED, false);
        scan.newIntent(tag.intent());
        Host.waitFor(() -> shadowOf(adapter).getIntent() != null);
        // The payload is unchanged and only the first request was sent.
        assertEquals(STORED, payload(tag.message()));
        assertEquals(1, backend.requests().size());
    }

    @Test
    public void backendDownToastsNetworkError() throws Exception {
        // With the server stopped before the scan, the request fails and the app toasts "Network
        // error".
        backend.stop();
        ActivityController<MainActivity> scan = scanScreen();
        scan.newIntent(new TagStub(UID, null, true, 137).intent());
        Host.waitFor(() -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void requestCarriesTheLastKnownPositionAndAsksForPermission() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(13.4);
        location.setLatitude(52.5);
        // The shadow location manager returns this fix as the last known GPS location.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ActivityController<MainActivity> scan = scanScreen();
        scan.newIntent(new TagStub(UID, null, true, 137).intent());
        Host.waitFor(() -> backend.requests().size() == 1);
        // The coordinates are sent as their decimal text, 13.4 and 52.5.
        assertEquals("13.4", request(0).get("longitude").getAsString());
        assertEquals("52.5", request(0).get("latitude").getAsString());

        // With the permission denied, a new screen asks for it while being created.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity denied = scanScreen().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void missingOrSwitchedOffNfcIsToasted() {
        // NFC is present but off, so the app toasts and opens the NFC settings screen.
        shadowOf(adapter).setEnabled(false);
        MainActivity off = scanScreen().get();
        assertEquals("You need to enable NFC", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(off).getNextStartedActivity().getAction());
        // Without NFC hardware at all, the app shows the device toast instead.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        scanScreen();
        assertEquals("This device doesn't support NFC.", ShadowToast.getTextOfLatestToast());
    }

    // The scan screen as the After-login menu's Scan opens it.
    private ActivityController<MainActivity> scanScreen() {
        // setup takes the screen through to resumed, so it is ready for newIntent.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("username", "ann@example.com")).setup();
    }

    /**
     * One external record whose UTF-8 payload is the given text, the form the scan flow reads a
     * written tag in.
     */
    private static TagStub tagHolding(byte[] uid, String text, boolean writable) {
        return new TagStub(uid, new NdefMessage(NdefRecord.createExternal("com.example.nfc.mynfcreader",
                "nfcapp", text.getBytes(StandardCharsets.UTF_8))), writable, 137);
    }

    /**
     * Requests are kept as JSON text in arrival order, so index 0 is the first request.
     */
    private JsonObject request(int index) {
        return JsonParser.parseString(backend.requests().get(index)).getAsJsonObject();
    }

    private static boolean shown(ActivityController<MainActivity> scan, int id) {
        return scan.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(ActivityController<MainActivity> scan, int id) {
        return ((TextView) scan.get().findViewById(id)).getText().toString();
    }

    /**
     * Only the first record is read, since that is the one the app writes.
     */
    private static String payload(NdefMessage message) {
        return new String(message.getRecords()[0].getPayload(), StandardCharsets.UTF_8);
    }

    /**
     * Undoes the Base64 encoding the app applies to times in its requests.
     */
    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
