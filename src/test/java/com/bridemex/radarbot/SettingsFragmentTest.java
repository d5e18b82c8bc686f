/*
 * Drives the settings screen of MainActivity under Robolectric and checks each preference against
 * AppSettings, the radar database, started intents and shown dialogs. open() binds the GPSTracker
 * service, loads the "es" sample database, builds the activity and moves its ViewPager to the page
 * whose fragment is then read from SettingsFragment.instance. Most tests call open() first and
 * then act through pref, click and choose, each of which idles the main looper so posted work runs
 * before the asserts. Tests that need the network start a RadarStandInServer on port 8089. The
 * @After method stops the server and tracker and closes every dialog, because those live past a
 * single test.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.viewpager.widget.ViewPager;

import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.data.RadarDatabaseTest;
import com.bridemex.radarbot.gopro.GoProActivity;
import com.bridemex.radarbot.skin.SkinManager;
import com.bridemex.radarbot.ui.alert.AlertDialog;
import com.kizitonwose.colorpreferencecompat.ColorPreferenceCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;

import radarserver.RadarStandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private MainActivity activity;
    private SettingsFragment screen;
    private RadarStandInServer server;
    private ServiceController<GPSTracker> tracker;

    /**
     * The order matters: the tracker and the "es" database come before the activity, so the
     * settings screen shows values such as the "Spain" country summary. The idle after each step
     * lets posted work finish before the next step reads state.
     */
    private void open() {
        Application app = RuntimeEnvironment.getApplication();
        tracker = TrackerHost.bind();
        RadarDatabaseTest.load("es");
        idle();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(4);
        idle();
        // The fragment is read from a static field, so the test relies on page index 4 having
        // created and registered the settings screen during the preceding idle.
        screen = SettingsFragment.instance;
    }

    @After
    public void stopServerAndTracker() {
        if (server != null) server.stop();
        // The tracker is destroyed only while GPSTracker.instance is still set, so a test that
        // already ended the service does not destroy it a second time.
        if (tracker != null && GPSTracker.instance != null) tracker.destroy();
        // The app's dialogs show one at a time, process-wide: close what this test left open.
        for (int i = 0; i < 5; i++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key) {
        return (T) screen.findPreference(key);
    }

    private void click(Preference preference) {
        // performClick runs the preference's own click handling, including any change listener
        // that may veto a switch. The idle lets the dialogs, fragments or activity starts it posts
        // appear.
        preference.performClick();
        idle();
    }

    /** What the list dialog does with the row the user picks. */
    private static void choose(ListPreference list, int index) {
        // Entry values of these lists are index strings; for example, index 2 of the speed list
        // stores "2", which AppSettings then reads back as speedWarningIndex 2.
        String value = list.getEntryValues()[index].toString();
        // As in the real dialog, the value is stored only when the change listener accepts it, so
        // a listener that refuses leaves the list unchanged.
        if (list.callChangeListener(value)) list.setValue(value);
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The app's latest dialog (the host without Play services shows its own dialog too). */
    private static AlertDialog latestDialog() {
        // Walks every shown dialog and keeps the last AlertDialog of the app's own class, so other
        // dialogs are skipped. The result is null when none is showing.
        AlertDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) latest = (AlertDialog) dialog;
        }
        return latest;
    }

    /** AppSettings as read back from what it stored. */
    private static AppSettings reloaded() {
        // loadSettings reads the stored values back into the singleton, so a value that was only
        // changed in memory and never saved would fail the checks that follow.
        AppSettings.getInstance().loadSettings();
        return AppSettings.getInstance();
    }

    private static int radarsOfType(int type) {
        Location madrid = new Location("gps");
        madrid.setLatitude(40.43);
        madrid.setLongitude(-3.69);
        // Rebuilds radialPois around a Madrid point with radius 2,000,000. The count then shows
        // which radars of a type the current settings leave in the set the app works from.
        RadarDatabase.getInstance().filterPois(madrid, 2_000_000);
        int n = 0;
        for (RadarAlert radar : RadarDatabase.getInstance().radialPois) if (radar.type == type) n++;
        return n;
    }

    @Test
    public void showsEachSettingAndSavesASwitchChangeWithItsEffect() {
        open();
        AppSettings values = AppSettings.getInstance();
        TwoStatePreference map = pref("key_mapa");
        assertEquals(values.showMap, map.isChecked());
        // The summary is expected to name the country of the "es" database that open() loaded.
        assertEquals("Spain", pref("key_map_country").getSummary().toString());
        ListPreference limit = pref("key_user_speeed_limit");
        // Entry 1 of the speed list reads "90 km/h", and the summary always shows the entry at the
        // saved index.
        assertEquals("90 km/h", limit.getEntries()[1].toString());
        assertEquals(limit.getEntries()[values.speedWarningIndex], limit.getSummary());

        boolean before = values.showMap;
        click(map);
        assertEquals(!before, map.isChecked());
        assertEquals(!before, values.showMap);
        assertEquals(!before, reloaded().showMap);
        // The radar tab shows or hides its map by the saved value.
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        idle();
        // 255 is the full alpha of the show-map button when the map is on and 128 the dimmed one
        // when it is off, so the check follows whichever way the click turned the switch.
        assertEquals(!before ? 255 : 128, RadarFragment.instance.showMapButton.getImageAlpha());
    }

    @Test
    public void listValuesAreSavedAsTheirIndexes() {
        open();
        AppSettings values = AppSettings.getInstance();
        choose(pref("key_user_speeed_limit"), 2);
        choose(pref("key_dist_aviso1"), 3);
        choose(pref("key_sound_volume"), 1);
        choose(pref("key_auto_power_off"), 2);
        choose(pref("key_settings_night_mode"), 2);

        assertEquals(2, values.speedWarningIndex);
        // The saved value is the index, and the speed comes from it: index 2 gives 100, just as
        // index 1 was listed as 90 km/h.
        assertEquals(100, values.getSpeedWarningValue());
        assertEquals(3, values.initialWarningDistance);
        // Volume index 1 is expected to map to 0.5f, compared exactly.
        assertEquals(0.5f, values.getVolume(), 0f);
        assertEquals(2, values.autoPowerOffTime);
        assertEquals(2, values.nightMode);
        // Night mode index 2 is expected to turn night mode on at once, not only to store the
        // index.
        assertTrue(NightModeManager.getInstance().isNightMode());
        assertEquals(2, reloaded().speedWarningIndex);
        assertEquals(3, values.initialWarningDistance);
        assertEquals(2, values.nightMode);
    }

    @Test
    public void nightColourIsSavedAsItsIndexAndRecoloursTheSkin() {
        // The feature is enabled before open() so the screen is built with the night colour
        // option. The assert on isVisible then checks it shows once night mode is chosen.
        AppFeatures.setFeatureEnabled(RuntimeEnvironment.getApplication(), "gift_night_themes");
        open();
        choose(pref("key_settings_night_mode"), 2);
        ColorPreferenceCompat colour = pref("key_settings_night_mode_color");
        assertTrue(colour.isVisible());
        // The colour is set by value, and the test expects the screen to turn it back into index 3
        // for storage and to apply the same colour to the skin.
        colour.setValue(ThemeUtils.getNightColor(3));
        idle();

        assertEquals(3, AppSettings.getInstance().nightModeColor);
        assertEquals(3, reloaded().nightModeColor);
        assertEquals(ThemeUtils.getNightColor(3), SkinManager.getInstance().getColor());
    }

    @Test
    public void radarTypeSwitchRemovesThoseRadarsFromTheEngineSet() {
        open();
        // The type must first be present near Madrid in the "es" data, or the zero after the click
        // would prove nothing.
        assertTrue(radarsOfType(7) > 0);
        click(pref("key_chk_radar_7"));

        assertFalse(AppSettings.getInstance().typeEnabled[7]);
        assertEquals(0, radarsOfType(7));
    }

    @Test
    public void speedFilterScreensKeepOnlyTheChosenSpeeds() {
        open();
        NavigationFragment navigation = screen.getNavigationFragment();
        click(pref("key_screen_fijos"));
        // Clicking the fixed-radar entry pushes a RadarFilterFragment onto the
        // NavigationFragment's stack, which is where its speed switches live.
        RadarFilterFragment fixed = (RadarFilterFragment) navigation.getCurrentFragment();
        int fixedBefore = radarsOfType(2);
        Preference speed = null;
        for (RadarAlert radar : RadarDatabase.getInstance().radialPois) {
            // Keeps the switch for the speed limit of the last type-2 radar in radialPois that has
            // one, so the chosen speed is one the data really contains.
            if (radar.type == 2) speed = fixed.findPreference("key_chk_speed_fijos_" + radar.speedLimit);
        }
        click(speed);
        // The speed is taken back from the key suffix: "key_chk_speed_fijos_" followed by, say, 80
        // yields 80, the key into fixedRadarFilters.
        int speedLimit = Integer.parseInt(speed.getKey().substring("key_chk_speed_fijos_".length()));
        assertFalse(AppSettings.getInstance().fixedRadarFilters.get(speedLimit));
        assertTrue(radarsOfType(2) < fixedBefore);
        assertFalse(reloaded().fixedRadarFilters.get(speedLimit));

        // Popping returns to the settings screen, so the next click starts from it rather than
        // from inside the fixed-radar filter.
        navigation.popFragment();
        idle();
        click(pref("key_screen_camuflados"));
        assertTrue(navigation.getCurrentFragment() instanceof RadarFilterFragment);
        // The hidden-radar entry both opens its filter screen and shows one of the app's dialogs
        // on top of it.
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void backFromAFilterScreenShowsTheSettingsAgain() {
        open();
        NavigationFragment navigation = screen.getNavigationFragment();
        click(pref("key_screen_fijos"));
        // While a filter screen is on top, the settings screen hides its menu.
        assertFalse(screen.isMenuVisible());

        // true means the NavigationFragment handled back itself by popping the filter screen
        // instead of letting the activity close.
        assertTrue(navigation.onBackPressed());
        idle();
        assertTrue(navigation.getCurrentFragment() == screen && screen.isMenuVisible());
    }

    @Test
    public void changeCountryPicksTheOtherSampleCountryAndLoadsItsDatabase() throws Exception {
        // The server is started before open() so the country change and database download that
        // follow can reach it.
        server = new RadarStandInServer(8089, new File("src/main/assets"));
        server.start();
        open();
        click(pref("key_map_country"));
        Dialog picker = latestDialog();
        // The country picker puts its Spinner as the first child of the dialog's content frame.
        Spinner spinner = (Spinner) ((android.view.ViewGroup) picker.findViewById(R.id.dialog_frame_content)).getChildAt(0);
        // The picker's positions follow ThemeUtils.getCountryIndex, so the index for "us" selects
        // that country.
        spinner.setSelection(ThemeUtils.getCountryIndex("us"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Loading runs off the main thread. The loop polls up to 100 times 100 ms, about 10 s,
        // until the database reports "mph", which the "us" database is expected to use while "es"
        // does not.
        for (int i = 0; i < 100 && !"mph".equals(RadarDatabase.getInstance().getSpeedUnit()); i++) {
            Thread.sleep(100);
            idle();
        }

        assertEquals("us", AppSettings.getMapCountry());
        assertEquals("mph", RadarDatabase.getInstance().getSpeedUnit());
        assertEquals("United States", pref("key_map_country").getSummary().toString());
    }

    @Test
    public void updateNowDownloadsTheDatabaseFromTheServer() throws Exception {
        server = new RadarStandInServer(8089, new File("src/main/assets"));
        server.start();
        open();
        // The file of the current database is deleted first, so its reappearance can only come
        // from the download the click starts.
        File db = new File(ThemeUtils.dbDirectory, RadarDatabase.currentFileName());
        db.delete();
        click(pref("key_update_database"));
        // Polls for the file up to about 10 s, idling between tries. The extra idle after the loop
        // lets the screen refresh its summary once the file is there.
        for (int i = 0; i < 100 && !db.exists(); i++) {
            Thread.sleep(100);
            idle();
        }
        idle();
        assertTrue(db.exists());
        assertEquals(RadarDatabase.getInstance().getVersionText(), pref("key_update_database").getSummary());
    }

    @Test
    public void resetRestoresTheDefaults() {
        open();
        AppSettings values = AppSettings.getInstance();
        choose(pref("key_user_speeed_limit"), 4);
        click(pref("key_avisos_voz"));
        // voice holds the state after the click, so the reset is expected to bring back its
        // opposite, the value before the click.
        boolean voice = values.voiceWarnings;

        click(pref("key_reset"));
        // The reset dialog confirms with its neutral button, not the positive one.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        // Reset is checked on both sides: the AppSettings fields and the preference widgets, whose
        // list value "0" matches speed index 0.
        assertEquals(0, values.speedWarningIndex);
        assertEquals(!voice, values.voiceWarnings);
        assertEquals("0", ((ListPreference) pref("key_user_speeed_limit")).getValue());
        assertEquals(!voice, ((TwoStatePreference) pref("key_avisos_voz")).isChecked());
        // Reset leaves the map country as it was.
        assertEquals("es", AppSettings.getMapCountry());
    }

    @Test
    public void shareSendsTheInviteByMail() {
        open();
        click(pref("key_recomendar"));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStoreListing() {
        open();
        click(pref("key_puntuanos"));
        // The store intent is read from the application's shadow rather than the activity's, so it
        // is expected to be started through the application context.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + activity.getPackageName()));
    }

    @Test
    public void privacyOpensThePrivacyDialog() {
        open();
        click(pref("key_privacy"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(app.legal.R.id.privacy_button_accept));
    }

    @Test
    public void privacyDialogShowsTheCallersTextAndTellsItWhenClosed() {
        open();
        // A one-element array so the lambda can record the dismissal in a variable it can change.
        boolean[] closed = {false};
        ThemeUtils.getPrivacyManager(activity).setPrivacyText("Our own terms")
                .setDismissListener(() -> closed[0] = true).build().show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Our own terms", ((TextView) dialog.findViewById(app.legal.R.id.privacy_description)).getText().toString());
        // Accepting is expected to close the dialog and call the listener that build() was given.
        dialog.findViewById(app.legal.R.id.privacy_button_accept).performClick();
        idle();
        assertTrue(closed[0]);
    }

    @Test
    public void customerServiceWritesAMailWithTheSystemInfo() {
        open();
        Intent mail = new Intent(Intent.ACTION_SENDTO).setData(android.net.Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // Without an app that answers a mailto ACTION_SENDTO, the screen would find no mail
        // handler, so one is registered with the package manager first.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, mailApp);

        click(pref("key_customer_service"));
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(activity.getString(R.string.support_email), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String info = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry the system-info block and name the loaded "es" database as ES.
        assertTrue(info, info.contains("--- SYSTEM INFO ---") && info.contains("Database: ES."));
    }

    /** The speech engine last asked for reports itself ready. */
    private static void speechEngineAnswers() {
        // Robolectric never finishes engine start-up by itself, so the test calls the init
        // listener with SUCCESS and then idles for what that callback posts.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    @Test
    public void soundTestSpeaksTheTestMessage() {
        open();
        // The host's part: a speech engine is installed, and the system starts the tracker, which
        // picks the engine and checks its language.
        ComponentName engine = new ComponentName("tts.engine", "tts.engine.Service");
        IntentFilter speech = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        speech.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(engine, speech);
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.getDefault());
        // Starting the tracker makes it create speech engine instances. Each of the two answers
        // below completes the most recently created one, after which ttsEngineName is expected to
        // name the installed package.
        tracker.startCommand(0, 1);
        speechEngineAnswers();
        speechEngineAnswers();
        assertEquals("tts.engine", ThemeUtils.ttsEngineName);

        click(pref("key_prueba_sonido"));
        // The sound test makes its own engine, which also has to be answered before it speaks.
        speechEngineAnswers();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test message is expected to go through synthesizeToFile rather than speak, which is
        // why the last synthesized text is read.
        assertEquals(activity.getString(R.string.sound_test_message), shadowOf(tts).getLastSynthesizeToFileText());
    }

    @Test
    public void goProOpensThePurchaseScreen() {
        open();
        click(pref("key_fullversion"));
        assertEquals(GoProActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void lockedOptionsStayUnchangedInTheFreeEditionAndLeadToGoPro() {
        open();
        AppSettings values = AppSettings.getInstance();
        boolean overlay = values.showOverlay;
        boolean updateAuto = values.updateAuto;
        // In the free edition both switches are expected to refuse the change and start the
        // purchase screen instead.
        click(screen.overlayPref);
        click(screen.updateAutoPref);

        assertEquals(overlay, screen.overlayPref.isChecked());
        assertEquals(overlay, values.showOverlay);
        assertEquals(updateAuto, screen.updateAutoPref.isChecked());
        assertEquals(updateAuto, values.updateAuto);
        assertEquals(GoProActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The Pro radar type is listed locked too.
        assertEquals(null, screen.findPreference("key_chk_radar_8"));
    }

    @Test
    public void withTheGiftTheOverlaySwitchAsksForTheOverlayPermission() {
        // The gift is enabled before open() so the overlay switch is built unlocked.
        AppFeatures.setFeatureEnabled(RuntimeEnvironment.getApplication(), "gift_background_alerts");
        open();
        TwoStatePreference overlay = pref("key_show_overlay");
        assertFalse(overlay.isChecked());
        click(overlay);

        // The setting is saved as on at once, and the permission dialog follows. Its positive
        // button must lead to the system's overlay permission screen.
        assertTrue(AppSettings.getInstance().showOverlay);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
    }
}
