/*
 * Robolectric tests of NotifyAlertActivity, which reports an alert of a chosen type at the
 * location from AlertsTabTest.madrid(), against a RadarStandInServer. setUp starts the server and
 * the tracker, sets up MainActivity and calls feedFix. The report helper drives the screen through
 * choosing a type, typing text, sending and accepting the not-in-car warning. Results are read
 * from the latest toast, the shown dialogs, RadarDatabase and the next started activity. The tests
 * cover a successful report, a nearby duplicate, a missing text, a banned device and the
 * fixed-radar countdown.
 */
package com.bridemex.radarbot.useralerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bridemex.radarbot.AlertsTabTest;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.ui.AlertTypeButton;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import common.web.api.DeviceIdentity;
import radarserver.RadarStandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyAlertTest {
    private RadarStandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AlertsTabTest.startServer();
        AlertsTabTest.startTracker();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling lets MainActivity's posted startup work run before feedFix.
        shadowOf(Looper.getMainLooper()).idle();
        AlertsTabTest.feedFix();
    }

    @After
    public void tearDown() {
        // The app's dialog queue is static: a dialog left showing would hold back the next test's.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        AlertsTabTest.useEndpointPort(0);
    }

    /**
     * Searches the view tree depth-first for a visible AlertTypeButton of the given type and
     * returns the first match in child order, or null; a hidden button of that type is skipped.
     */
    private static AlertTypeButton findButton(View view, int type) {
        if (view instanceof AlertTypeButton && view.getVisibility() == View.VISIBLE
                && ((AlertTypeButton) view).getAlertType() == type)
            return (AlertTypeButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AlertTypeButton found = findButton(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    /** The showing app dialog with this message (the licence refusal may show one beside it), or null. */
    private static AlertDialog dialogSaying(int messageRes) {
        String text = RuntimeEnvironment.getApplication().getString(messageRes);
        // The first match in getShownDialogs order wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing() && text.equals(message(dialog)))
                return (AlertDialog) dialog;
        return null;
    }

    /** Opens the report screen at the fix, waits for its address, picks the type, types the text and sends. */
    private NotifyAlertActivity report(int type, String text) throws Exception {
        NotifyAlertActivity screen = Robolectric.buildActivity(NotifyAlertActivity.class,
                NotifyAlertActivity.newIntentForLocation(RuntimeEnvironment.getApplication(), AlertsTabTest.madrid()))
                .setup().get();
        TextView address = screen.findViewById(R.id.text_address);
        // Waits only until the address text is nonempty before going on to pick a type.
        AlertsTabTest.waitUntil(() -> address.getText().length() > 0);
        ViewPager pager = screen.findViewById(R.id.view_pager);
        AlertTypeButton button = null;
        // The buttons are spread over the pager's pages. Each page is made current and the looper
        // idled so its views exist before the search. The loop stops at the first page with a
        // match; if no page matches, button stays null and performClick throws.
        for (int page = 0; button == null && page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            button = findButton(pager, type);
        }
        button.performClick();
        // The chosen type indexes the alert_name array, so type 3 must show alert_name[3] in the
        // alert_name view.
        assertEquals(screen.getResources().getStringArray(R.array.alert_name)[type],
                ((TextView) screen.findViewById(R.id.alert_name)).getText().toString());
        ((EditText) screen.findViewById(R.id.editText)).setText(text);
        // Clearing earlier toasts means waitForToast sees only this send's result, and a later
        // null check means no toast came.
        ShadowToast.reset();
        screen.findViewById(R.id.sendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Standing still: the "not in a car" warning asks first.
        dialogSaying(R.string.not_in_car_warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String waitForToast() throws Exception {
        AlertsTabTest.waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast's view is read as a TextView to get its text.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void reportedAlertReachesTheServerAndTheUsersList() throws Exception {
        NotifyAlertActivity screen = report(3, "obras en el carril");
        assertEquals(screen.getString(R.string.alert_send_ok), waitForToast());
        assertTrue(screen.isFinishing());
        // AlertSender refreshes the tracker's lists: the alert is the user's own.
        AlertsTabTest.waitUntil(() -> !RadarDatabase.getInstance().getAlertPois().isEmpty()
                && "obras en el carril".equals(RadarDatabase.getInstance().getAlertPois().get(0).customMessage));
        RadarAlert alert = RadarDatabase.getInstance().getAlertPois().get(0);
        // nameIndex keeps the type that was picked on the screen.
        assertEquals(3, alert.nameIndex);
        assertTrue(RadarDatabase.getInstance().isFinalAlert(alert));
    }

    @Test
    public void duplicateNearbyAndMissingTextAreRefused() throws Exception {
        // The first report must succeed and its toast be taken before the second, of the same type
        // at the same spot, is refused as too near.
        report(3, "first");
        waitForToast();
        NotifyAlertActivity screen = report(3, "second");
        assertEquals(screen.getString(R.string.alert_error_near), waitForToast());

        // Type 7 needs a text: the screen refuses and stays open, nothing is sent.
        screen = report(7, "  ");
        assertTrue(dialogSaying(R.string.error_no_commentario_nuevo_radar) != null);
        assertFalse(screen.isFinishing());
        // One second of looper time lets any send started by the click produce a toast; since
        // report reset the toasts, null means none came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void blockedAccountOffersMailToSupport() throws Exception {
        server.ban(DeviceIdentity.getDeviceId(RuntimeEnvironment.getApplication()));
        report(3, "texto");
        AlertsTabTest.waitUntil(() -> dialogSaying(R.string.blocked_account_desc) != null);
        dialogSaying(R.string.blocked_account_desc).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The mail app is reached through a chooser, whose EXTRA_INTENT carries the SENDTO mailto
        // intent.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }

    @Test
    public void fixedRadarCountdownSendsAfterFiveSeconds() throws Exception {
        // Type 0 is sent with empty text: unlike type 7 it is not refused, and it first shows a
        // countdown dialog.
        NotifyAlertActivity screen = report(0, "");
        boolean countdownShown = false;
        // Unlike dialogSaying, this does not require the dialog to still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            countdownShown |= dialog instanceof AlertDialog
                    && screen.getString(R.string.dialog_send_radar_fix_text).equals(message(dialog));
        assertTrue(countdownShown);
        // Six seconds of looper time run past the five-second countdown, so the report is sent
        // without any click on the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(screen.getString(R.string.alert_send_ok), waitForToast());
    }
}
