/*
 * Runs the Splash start-up under Robolectric, from the licence refusal through EULA, ads consent,
 * location permission and country choice to the start of MainActivity. Each test gets a
 * RadarStandInServer on a free port, and Remote Config is pointed at it through a system property
 * that is then fetched and activated. Before each test, singletons that survive between tests in
 * the same JVM are cleared by reflection, so each test starts from a first launch. Two helpers,
 * behindTheLicenceCheck and assertMainOpened, open and close the country tests, and waitFor polls
 * the main looper for results of background work.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridemex.radarbot.data.RadarDatabase;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import lib.app.legal.consent.ConsentManager;
import radarserver.RadarStandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Both location permissions in the order the permission answers use; a result is given for
     * each of them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Name of the system property that Remote Config overrides are read from in these tests; its
     * value becomes the server's /ws address.
     */
    private static final String ENDPOINT = "firebase.remoteconfig.endpoint_ws_radarbot";
    private RadarStandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stand-in server on a free port, which Remote Config then names (other runs may hold 8089).
        int port;
        // Port 0 makes the system pick a free port. The probe socket is closed by
        // try-with-resources before the server binds that port.
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new RadarStandInServer(port, new File("src/main/assets"));
        server.start();
        System.setProperty(ENDPOINT, "http://127.0.0.1:" + port + "/ws");
        newRemoteConfig();
        // Singletons that keep the previous test's application (and its answers) in this JVM.
        for (Class<?> c : new Class<?>[]{app.legal.eula.EulaPrefs.class, ConsentManager.class,
                com.google.ads.consent.ConsentInformation.class}) {
            // Each class keeps its singleton in a static field named "instance". Setting it to
            // null makes the next getInstance build one for this test's application.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The dialog queue still holds the dialog of an activity the previous test left open.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.bridemex.radarbot.ui.alert.AlertDialog.class, "showingDialog", null);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the override and refreshing Remote Config keeps this test's port from reaching
        // later tests.
        System.clearProperty(ENDPOINT);
        newRemoteConfig();
    }

    /** Remote Config as a new process finds it: fetched (with the overrides) and activated. */
    private static void newRemoteConfig() {
        // Fetch with 0 as its interval, then activate, so the values in use include the current
        // system property.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().fetch(0);
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activate();
        // The app's RemoteConfig wrapper is dropped so it is rebuilt from the newly activated
        // values.
        org.robolectric.util.ReflectionHelpers.setStaticField(RemoteConfig.class, "instance", null);
    }

    @Test
    public void refusedLicenceShowsTheHackVersionDialogThatOpensTheStore() {
        // With nothing else set up, the licence check refuses and shows its dialog during setup.
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.dialog_title);
        assertEquals(controller.get().getString(R.string.hack_version_title), title.getText().toString());

        dialog.findViewById(R.id.dialog_positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store listing must name the app's package, and choosing it closes the splash.
        assertTrue(store.getDataString().contains("com.bridemex.radarbot"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void countryFromThePositionEndsOnMainWithTheDatabaseLoaded() {
        shadowOf(app).grantPermissions(LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.43);
        here.setLongitude(-3.69);
        // The time is set to now so the position counts as current for the start-up.
        here.setTime(System.currentTimeMillis());
        // Last known GPS position in Madrid, which the start-up is expected to turn into country
        // "es".
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Splash splash = behindTheLicenceCheck();

        // EULA, then the ads consent form (free edition): the user accepts both.
        ShadowDialog.getLatestDialog().findViewById(R.id.itlegal_eula_accept).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // geocoder (none here) -> ws_get_country on the stand-in -> download of radars_es.db -> main
        assertMainOpened(splash, "es");
    }

    @Test
    public void countryPickedAfterThePermissionIsDeniedOnceEndsOnMain() {
        // Consent is given up front, so the consent form does not show and the EULA leads straight
        // to the permission request.
        ConsentManager.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        // With the rationale flag on, a denial makes the start-up show its explanation instead of
        // giving up.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        Splash splash = behindTheLicenceCheck();
        ShadowDialog.getLatestDialog().findViewById(R.id.itlegal_eula_accept).performClick();
        idle();
        // Moves the looper clock 1 s ahead so the delayed permission request has been made before
        // it is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Denied once: the explanation, then the same request again, granted.
        answerPermissionRequest(splash, PackageManager.PERMISSION_DENIED);
        android.app.Dialog explanation = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.permission_denied_warning),
                ((TextView) explanation.findViewById(R.id.dialog_message)).getText().toString());
        explanation.findViewById(R.id.dialog_positive_button).performClick();
        idle();
        shadowOf(app).grantPermissions(LOCATION);
        answerPermissionRequest(splash, PackageManager.PERMISSION_GRANTED);

        // No position: the country picker; the user picks "us".
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        // The picker's Spinner is found by walking its view tree, not by a fixed child position.
        findSpinner(picker.findViewById(android.R.id.content)).setSelection(ThemeUtils.getCountryIndex("us"));
        picker.findViewById(R.id.dialog_positive_button).performClick();
        assertMainOpened(splash, "us");
    }

    private Splash behindTheLicenceCheck() {
        // Building Splash runs the licence check, which refuses in these tests.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        idle();
        ShadowDialog.getLatestDialog().dismiss(); // the refusal; the tests go on where "allow" would
        // checkEula is called directly, as if the licence had allowed, and its dialog becomes the
        // latest one.
        splash.checkEula();
        idle();
        return splash;
    }

    private void assertMainOpened(Splash splash, String country) {
        // The permission requests went to the system's permission screen; the next activity is the main screen.
        final Intent[] next = new Intent[1];
        // Permission requests also count as started activities, so the loop waits for a started
        // intent that names a component.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(country, AppSettings.getMapCountry());
        // The country's database file must have been downloaded under the "radars_" + country +
        // ".db" name.
        assertTrue(new File(ThemeUtils.dbDirectory, "radars_" + country + ".db").exists());

        GPSTracker tracker = TrackerHost.bind().get();
        // MainActivity is built from the intent Splash started and bound to a running tracker, to
        // check that the main screen opens on the chosen country with radars loaded.
        Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        idle();
        assertEquals(country, ThemeUtils.country);
        assertTrue(RadarDatabase.getInstance().pois.size() > 0);
    }

    /** The system's answer to the last permission request (the framework then takes new requests). */
    private static void answerPermissionRequest(Splash splash, int result) {
        // The activity's flag for a pending request is cleared, or it would ignore the same
        // request when the explanation repeats it.
        org.robolectric.util.ReflectionHelpers.setField(splash, "mHasCurrentPermissionsRequest", false);
        // The answer goes to the request code of the latest request, with the same result for both
        // permissions.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, LOCATION, new int[]{result, result});
    }

    private static Spinner findSpinner(android.view.View view) {
        // Depth-first: the first Spinner in child order is returned, and null when the tree has
        // none.
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Spinner found = findSpinner(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Each round advances the looper clock 100 ms, so delayed posts become due, and sleeps 20
        // ms of real time so work on other threads can go on.
        while (!condition.getAsBoolean()) {
            // Fails once 10 s of wall time have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }
}
