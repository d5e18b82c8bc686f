/*
 * Robolectric tests of EditRadarActivity against a RadarStandInServer started through
 * AlertsTabTest helpers. One test adds a new radar at a location and checks the fields of the
 * report the server received. The other reports a problem on the first stored radar: it checks
 * which sections the problem spinner shows, that an empty comment is refused without sending
 * anything, and that a commented report is sent. The open helper opens the screen and waits for a
 * resolved address, and send submits a comment. Teardown dismisses dialogs, stops the server and
 * resets the endpoint port.
 */
package com.bridemex.radarbot.useralerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridemex.radarbot.AlertsTabTest;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import radarserver.RadarStandInServer;

@RunWith(RobolectricTestRunner.class)
public class EditRadarTest {
    /**
     * Started fresh in each setUp; getRadarReports lists each received report as a map from field
     * name to value.
     */
    private RadarStandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AlertsTabTest.startServer();
        AlertsTabTest.startTracker();
    }

    @After
    public void tearDown() {
        // The app's dialog queue is static: a dialog left showing would hold back the next test's.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        // Idling runs the work queued by the dismissals before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        AlertsTabTest.useEndpointPort(0);
    }

    private static EditRadarActivity open(Intent intent) throws Exception {
        EditRadarActivity screen = Robolectric.buildActivity(EditRadarActivity.class, intent).setup().get();
        TextView address = screen.findViewById(R.id.text_address);
        String none = screen.getString(R.string.no_address_found);
        // The address view can show empty text or the no-address string first; waiting past both
        // means a real address arrived, which the added-radar test compares with the sent report.
        AlertsTabTest.waitUntil(() -> address.getText().length() > 0 && !none.equals(address.getText().toString()));
        return screen;
    }

    private static void send(EditRadarActivity screen, String comment) throws Exception {
        ((EditText) screen.findViewById(R.id.mic_edit_text).findViewById(R.id.editText)).setText(comment);
        screen.findViewById(R.id.sendButton).performClick();
        // Idling runs the click's posted work, such as a refusal dialog, before the caller checks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedRadarReachesTheServer() throws Exception {
        // The 50 and 40.43 passed here return in the report as radar_speed "50" and latitud 40.43.
        EditRadarActivity screen = open(EditRadarActivity.newIntentForLocation(
                RuntimeEnvironment.getApplication(), 2, 50, 40.43, -3.69));
        assertEquals(screen.getString(R.string.new_radar), ((TextView) screen.findViewById(R.id.header)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_type).getVisibility());
        String address = ((TextView) screen.findViewById(R.id.text_address)).getText().toString();
        send(screen, "nuevo radar");
        // The screen finishes with RESULT_OK once the send is done, so the test waits for that
        // before reading the server's reports.
        AlertsTabTest.waitUntil(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, String> report = server.getRadarReports().get(0);
        // A new-radar report carries update_type "0"; the problem report below carries "3".
        assertEquals("0", report.get("update_type"));
        assertEquals("nuevo radar", report.get("comment"));
        assertEquals(address, report.get("address"));
        assertEquals("50", report.get("radar_speed"));
        assertEquals(40.43, Double.parseDouble(report.get("latitud")), 1e-6);
    }

    @Test
    public void problemReportShowsItsSectionAndNeedsAComment() throws Exception {
        // Takes the first radar in RadarDatabase's pois, so setUp must have left at least one
        // there.
        RadarAlert radar = RadarDatabase.getInstance().pois.get(0);
        EditRadarActivity screen = open(EditRadarActivity.newIntentForAlert(RuntimeEnvironment.getApplication(), radar));
        assertEquals(screen.getString(R.string.report_problem), ((TextView) screen.findViewById(R.id.header)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_preview).getVisibility());
        // The third problem ("wrong type") shows the type section.
        ((Spinner) screen.findViewById(R.id.spinner_problem)).setSelection(2);
        // Idling lets the spinner's selection listener run and switch the sections.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_type).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_speed).getVisibility());

        // No comment: refused, nothing sent.
        send(screen, "");
        String refusal = screen.getString(R.string.error_no_commentario_nuevo_radar);
        boolean refused = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            refused |= dialog instanceof AlertDialog && dialog.isShowing()
                    && refusal.equals(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertTrue(refused);
        // One second of looper time gives any send started by the click the chance to reach the
        // server before the test checks that nothing arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(server.getRadarReports().isEmpty());
        assertFalse(screen.isFinishing());
        // Clears the refusal so that the next send starts with no dialog showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        send(screen, "es de tramo");
        AlertsTabTest.waitUntil(() -> !server.getRadarReports().isEmpty());
        Map<String, String> report = server.getRadarReports().get(0);
        // Problem reports carry update_type "3" and the id of the radar they concern.
        assertEquals("3", report.get("update_type"));
        assertEquals(String.valueOf(radar.id), report.get("id_radar"));
        assertEquals("es de tramo", report.get("comment"));
    }
}
