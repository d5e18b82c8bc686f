/*
 * Drives RecorderFragment inside a plain AppCompatActivity and feeds it location fixes through the
 * local GPSLocationUpdateMessage broadcast. The tests cover the record and pause buttons, the
 * current, maximum and average speed in km/h and mph, and the warning colour. They also cover
 * saving, listing, loading and deleting trips, the default name for a blank one, the file format
 * of Record and RecordPoint, and the speed graph drawn into a bitmap. Fix times are whole seconds
 * after the fixed T0, so averages come out exact. Dialogs left open are closed after each test
 * because the app shows them one at a time.
 */
package com.bridemex.radarbot.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.data.RadarDatabaseTest;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecorderFragmentTest {
    /**
     * A fixed base instant for fix times and record dates, so every time in a test is exact and
     * repeatable from run to run.
     */
    private static final long T0 = 1_700_000_000_000L;
    private RecorderFragment fragment;
    private ActivityController<AppCompatActivity> host;

    /**
     * Loads the country's sample database first, which decides the speed unit. It then adds the
     * fragment to the activity's content view with commitNow, so the fragment's view exists when
     * open returns.
     */
    private void open(String country) {
        RadarDatabaseTest.load(country);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = host.get();
        fragment = new RecorderFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    /**
     * Five passes, each dismissing and then idling, also close dialogs that the app shows only
     * once an earlier one is closed.
     */
    @After
    public void closeDialogs() {
        // The app's dialogs show one at a time, process-wide: close what this test left open.
        for (int i = 0; i < 5; i++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one fix at a fixed spot with the given speed in m/s and time T0 plus the given
     * seconds, then idles so it is delivered; for example, fix(10, 20) is 72 km/h at T0 + 10000
     * ms.
     */
    private void fix(int second, float metresPerSecond) {
        Location location = new Location("gps");
        location.setLatitude(40.43);
        location.setLongitude(-3.69);
        location.setSpeed(metresPerSecond);
        location.setTime(T0 + second * 1000L);
        LocalBroadcastManager.getInstance(fragment.getContext()).sendBroadcast(
                new Intent("GPSLocationUpdateMessage").putExtra("GPSLocationExtra", location));
        idle();
    }

    /**
     * Reads a text view from the fragment's own view by id.
     */
    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /**
     * The latest dialog must be the app's own AlertDialog; which is a DialogInterface button
     * constant such as BUTTON_POSITIVE.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Records 36, 72 and 54 km/h and stops; returns the points kept. */
    private ArrayList<RecordPoint> recordShortTrip() {
        // The first click starts recording and the second stops it; the fixes give 10, 20 and 15
        // m/s at 0, 10 and 20 s. The steps are copied, so the returned list does not change when
        // the fragment's list does.
        click(R.id.recordButton);
        fix(0, 10);
        fix(10, 20);
        fix(20, 15);
        click(R.id.recordButton);
        return new ArrayList<>(fragment.steps);
    }

    /** Answers the save question (yes) and the name dialog. */
    private void saveAs(String name) {
        // Positive on the save question opens the name dialog, whose content frame's first child
        // is the text field.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) nameDialog.findViewById(R.id.dialog_frame_content)).getChildAt(0);
        input.setText(name);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void whileRecordingPauseLooksAndReadsUnlikeTheStopButton() {
        open("es");
        // Once recording, the record button shows the stop drawable, and the pause button must
        // differ from it both in image and in its Pause description.
        click(R.id.recordButton);
        android.widget.ImageButton record = fragment.getView().findViewById(R.id.recordButton);
        android.widget.ImageButton pause = fragment.getView().findViewById(R.id.pauseButton);
        assertEquals(R.drawable.stop_button, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(pause.getDrawable()).getCreatedFromResId() != R.drawable.stop_button);
        assertEquals("Pause", pause.getContentDescription().toString());
    }

    @Test
    public void recordingShowsCurrentAverageAndMaxAndIgnoresFixesWhilePaused() {
        open("es");
        // Index 1 puts the warning at 90 km/h, and with fixedSpeedWarning on, a current speed
        // above it is shown in red.
        AppSettings.getInstance().speedWarningIndex = 1; // 90 km/h
        AppSettings.getInstance().fixedSpeedWarning = true;

        click(R.id.recordButton);
        assertTrue(fragment.getView().findViewById(R.id.pauseButton).isEnabled());
        fix(0, 10);
        fix(10, 20);
        click(R.id.pauseButton);
        // This 50 m/s fix arrives while paused and must change nothing; otherwise 180 km/h would
        // be the maximum.
        fix(15, 50);
        click(R.id.pauseButton);
        // 30 m/s is 108 km/h, above the 90 km/h warning, so it is red and it is also the maximum.
        fix(20, 30);

        assertEquals("108", text(R.id.currentSpeedText));
        assertEquals("km/h", text(R.id.unitVelocity));
        assertEquals(0xFFFF0000, ((TextView) fragment.getView().findViewById(R.id.currentSpeedText)).getCurrentTextColor());
        assertEquals("108.0 km/h", text(R.id.maxSpeedText));
        // 10 s at 10 m/s and 10 s at 20 m/s: 300 m in 20 s = 54 km/h.
        assertEquals("54.0 km/h", text(R.id.averageSpeedText));

        // Leaving the screen for a while does not end the recording.
        host.pause().stop().start().resume();
        // 72 km/h after the pause, stop, start and resume shows that the running recording still
        // takes fixes.
        fix(25, 20);
        assertEquals("72", text(R.id.currentSpeedText));

        // This click stops recording, so the 40 m/s fix after it leaves 72 on screen and the save
        // button is enabled.
        click(R.id.recordButton);
        fix(30, 40);
        assertEquals("72", text(R.id.currentSpeedText));
        assertTrue(fragment.getView().findViewById(R.id.saveButton).isEnabled());
    }

    @Test
    public void averageAtSteadySpeedCountsEachStretchOnceInMph() {
        open("us");
        click(R.id.recordButton);
        fix(0, 10);
        fix(10, 10);
        assertEquals("22.4 mph", text(R.id.averageSpeedText));
        // Each stretch counts at the speed of the fix that opens it: 10 to 20 s adds 100 m at 10
        // m/s, so 200 m in 20 s is still 10 m/s, or 22.4 mph.
        fix(20, 20);
        assertEquals("22.4 mph", text(R.id.averageSpeedText));
        fix(30, 20);
        // 200 m at 10 m/s then 200 m at 20 m/s: 400 m in 30 s.
        assertEquals("29.8 mph", text(R.id.averageSpeedText));
        // The unit label follows the loaded country, mph for the US sample.
        assertEquals("mph", text(R.id.unitVelocity));
    }

    @Test
    public void savedTripIsListedLoadsBackWithTheSamePointsAndIsDeleted() {
        open("es");
        ArrayList<RecordPoint> recorded = recordShortTrip();
        // The name has spaces around it; once loaded, it comes back trimmed.
        saveAs("  Sunday drive ");

        // One saved trip gives one .rec file and enables the load button.
        File[] files = new File(Record.getDirectory()).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".rec"));
        assertTrue(fragment.getView().findViewById(R.id.loadButton).isEnabled());

        // A second trip is recorded and declined at the save question, so the list still holds
        // only one entry.
        recordShortTrip();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.loadButton);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // populateItems makes the shadow ListView create its row views, so getChildAt works
        // without a layout pass.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        TextView row = list.getChildAt(0).findViewById(R.id.text);
        // The row label ends with a space and the trimmed name, after the date part.
        assertTrue(row.getText().toString(), row.getText().toString().endsWith(" Sunday drive"));

        // Clicking the row loads that trip: its name, each point's speed and time, and the 72 km/h
        // maximum must come back.
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals("Sunday drive", fragment.recordName);
        assertEquals(recorded.size(), fragment.steps.size());
        for (int i = 0; i < recorded.size(); i++) {
            assertEquals(recorded.get(i).speed, fragment.steps.get(i).speed, 0f);
            assertEquals(recorded.get(i).time, fragment.steps.get(i).time);
        }
        assertEquals("72.0 km/h", text(R.id.maxSpeedText));

        click(R.id.loadButton);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(list).populateItems();
        // A long click on the row asks whether to delete it; positive removes the file, and with
        // no files left the load button is disabled.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new File(Record.getDirectory()).listFiles().length);
        assertFalse(fragment.getView().findViewById(R.id.loadButton).isEnabled());
    }

    @Test
    public void emptyNameSavesUnderTheDefaultName() {
        open("es");
        recordShortTrip();
        // A blank name falls back to the nonamed_record string in both the file's label and the
        // title.
        saveAs("   ");

        File[] files = new File(Record.getDirectory()).listFiles();
        Record saved = new Record(files[0].getName());
        String defaultName = fragment.getString(R.string.nonamed_record);
        assertTrue(saved.getLabel().endsWith(" " + defaultName));
        assertTrue(text(R.id.titleLabel).endsWith(" " + defaultName));
    }

    @Test
    public void recordFileRoundTripKeepsHeaderAndPoints() throws Exception {
        Location where = new Location("gps");
        where.setLatitude(40.4167);
        where.setLongitude(-3.7033);
        // One point is written as 28 bytes: one 4-byte float plus three 8-byte values, which hold
        // the time and the two coordinates.
        RecordPoint point = new RecordPoint(27.5f, new Date(T0), where);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        point.write(new DataOutputStream(bytes));
        assertEquals(8 + 4 + 8 + 8, bytes.size());
        RecordPoint back = new RecordPoint(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(27.5f, back.speed, 0f);
        assertEquals(new Date(T0), back.time);
        assertEquals(40.4167, back.location.getLatitude(), 0);
        assertEquals(-3.7033, back.location.getLongitude(), 0);

        // A file written in the format RecorderFragment saves: its header gives the name and date.
        Date start = new Date(T0);
        String fileName = Record.fileNameFor(start);
        new File(Record.getDirectory()).mkdirs();
        // A header as the reader expects it: a leading byte, the start time as a long, then the
        // name as a UTF string.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(Record.pathFor(fileName)));
        out.write(1);
        out.writeLong(T0);
        out.writeUTF("Trip");
        out.close();
        // Record reads the header back; its label is the formatted start date, a space and the
        // name, and compareTo gives 0 against a Record built from the same name and date.
        Record record = new Record(fileName);
        assertEquals(fileName, record.fileName);
        assertEquals(new File(Record.getDirectory(), fileName).getPath(), record.getFilePath());
        assertEquals(Record.getDisplayFormat().format(start) + " Trip", record.getLabel());
        assertEquals(0, record.compareTo(new Record("Trip", start)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphViewDrawsTheSpeedsAndTheWarningLine() throws Exception {
        open("es");
        // Index 1 puts the warning line at 90 km/h, above the trip's 72 km/h maximum.
        AppSettings.getInstance().speedWarningIndex = 1; // the line at 90 km/h
        recordShortTrip();
        RecorderGraphView graph = fragment.getView().findViewById(R.id.graphView);
        // Measuring exactly and laying out at 480 by 320 gives the graph a known size to draw
        // into.
        graph.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 480, 320);

        // Native graphics mode makes drawing produce real pixels, and a new ARGB_8888 bitmap
        // starts with every pixel at 0, so any non-zero pixel was drawn.
        Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        File png = new File("target/screens/recorder-graph.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Opaque pure red pixels are counted as the warning line; more than 300 of them are
        // required, along with over 10000 drawn pixels in all.
        int drawn = 0, line = 0;
        for (int x = 0; x < 480; x++) {
            for (int y = 0; y < 320; y++) {
                if (bitmap.getPixel(x, y) != 0) drawn++;
                if (bitmap.getPixel(x, y) == 0xFFFF0000) line++;
            }
        }
        assertTrue("drawn pixels: " + drawn, drawn > 10000);
        assertTrue("warning line pixels: " + line, line > 300);
    }
}
