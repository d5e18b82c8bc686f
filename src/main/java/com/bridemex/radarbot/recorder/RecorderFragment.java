/*
 * Runs a speed recorder screen: the record button starts a session that listens for local GPS
 * location broadcasts, turns each fix into a RecordPoint and updates current, maximum and average
 * speed plus a graph. Stopping offers to name and save the session to a .rec file. Saved sessions
 * are listed, and can be loaded back into the same fields or deleted through a list dialog.
 * Recording, saving and loading all share the session state in the fields, so loading replaces
 * whatever was recorded. An interstitial ad is requested at start and shown once the save prompt
 * closes.
 */
package com.bridemex.radarbot.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.ProAwareFragment;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RemoteConfig;
import com.bridemex.radarbot.ThemeUtils;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import lib.common.ui.ToastMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RecorderFragment extends ProAwareFragment
{
    static double HEADING_ANGLE_RAD = Math.toRadians(45);
    static RecorderFragment instance = null;

    /**
     * recording gates the GPS receiver and the button states; paused is only toggled while
     * recording and is cleared on stop.
     */
    boolean recording;
    boolean paused;

    Date startTime;
    String recordName;

    /**
     * steps holds every accepted point of the current or loaded session; chartSteps is a thinned
     * copy of at most 300 of them for the graph, rebuilt by optimizeSteps.
     */
    ArrayList<RecordPoint> steps;
    ArrayList<RecordPoint> chartSteps;
    /**
     * All speeds are kept in metres per second as reported by Location, and conversion to the
     * display unit happens only in updateDisplay. distance is the metres covered up to the last
     * accepted step.
     */
    float currentSpeed;
    float minSpeed;
    float maxSpeed;
    float averageSpeed;
    float distance;
    ArrayList<Record> records;

    TextView currentSpeedView;
    TextView unitView;
    TextView averageSpeedView;
    TextView maxSpeedView;
    RecorderGraphView graphView;
    TextView titleView;

    ImageButton recordButton;
    ImageButton pauseButton;
    AppCompatButton loadButton;
    AppCompatButton saveButton;

    /**
     * Toggles the session. On stop, the save prompt appears only if at least one point was
     * recorded. Choosing no or cancelling goes straight to the ad, while yes opens the name
     * dialog, whose dismissal shows it. On start an ad is requested so it can load during the
     * session.
     */
    View.OnClickListener recordClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (recording) {
                AnalyticsEvents.logEvent(getContext(), "vel_stop_record", 1);
                stopRecording();
                ToastMessage.make(getContext(), getString(R.string.record_stop_record_msg), Toast.LENGTH_SHORT).show();
                if (!steps.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessageResource(R.string.save_record_q);
                    builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showNameDialog();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            onAdDismissed();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            onAdDismissed();
                        }
                    });
                    builder.build().show();
                }
            } else {
                AnalyticsEvents.logEvent(getContext(), "vel_start_record", 1);
                startRecording();
                ToastMessage.make(getContext(), getString(R.string.record_start_record_msg), Toast.LENGTH_SHORT).show();
                requestAd();
            }
        }
    };

    View.OnClickListener pauseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Ignored when not recording. While paused the receiver drops fixes without moving
            // lastStepTime, so after resuming the whole pause counts as time spent at the last
            // step's speed.
            if (recording) {
                paused = !paused;
                ToastMessage.make(getContext(),
                        getString(paused ? R.string.record_pause_record_msg : R.string.record_start_record_msg),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener loadClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            RecordListDialog dialog = new RecordListDialog();

            dialog.setListener(new RecordListDialog.ItemActionListener()
            {
                @Override
                public boolean onItemAction(RecordListDialog dialog, int position, int action)
                {
                    // position indexes records directly, so the list shown in the dialog must be
                    // in the same order as this list.
                    Record r = records.get(position);

                    // Action 1 loads the record into the session fields; action 2 deletes its file
                    // and its entry. The return value is true after a successful load, and after a
                    // delete only when no records remain.
                    switch (action) {
                        case 1: {
                            if (loadRecord(r.fileName)) {
                                refreshGraph();
                                updateDisplay();
                                // A loaded session is already on disk, so saving is turned off.
                                saveButton.setEnabled(false);
                                ToastMessage.make(getContext(), R.string.record_loaded_ok_msg, Toast.LENGTH_SHORT).show();
                                return true;
                            } else {
                                ToastMessage.make(getContext(), R.string.record_loaded_error_msg, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }
                        case 2: {
                            String path = r.getFilePath();
                            Log.d("RECORDER", String.format("Deleted record: %s", path));
                            new File(path).delete();
                            records.remove(position);
                            loadButton.setEnabled(!records.isEmpty());
                            return records.isEmpty();
                        }
                    }

                    return false;
                }
            });

            dialog.show(getFragmentManager(), "");
        }
    };

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showNameDialog();
        }
    };

    private InterstitialAd interstitialAd = null;
    private boolean adLoading = false;
    private boolean adShown = false;

    /**
     * Does nothing while a load is in flight, while a loaded ad is still waiting to be shown, or
     * when ads are not allowed. adShown means an ad has loaded and is ready, not that it was
     * displayed; onAdDismissed shows it and clears the flag.
     */
    private void requestAd() {
        if (adLoading || adShown || !ThemeUtils.canShowAds()) return;

        adLoading = true;

        if (interstitialAd == null) {
            String adUnitId = RemoteConfig.BannerConfig.useInterstitialGoogleIa() ?
                    "" : "";

            interstitialAd = new InterstitialAd(getContext());
            interstitialAd.setAdUnitId(ThemeUtils.getAdUnitId(adUnitId));
        }

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
                adLoading = false;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoading = false;
                adShown = true;
                // The listener is dropped once the ad has loaded, so later callbacks from this ad
                // no longer reach these flags.
                interstitialAd.setAdListener(null);
            }
        });

        interstitialAd.loadAd(ThemeUtils.newAdRequestBuilder().build());
    }

    /**
     * Time of the last accepted step, in milliseconds; the distance of the current step is
     * measured from here.
     */
    long lastStepTime = 0;
    BroadcastReceiver gpsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Fixes arriving while stopped or paused are dropped entirely.
            if (!recording || paused) return;

            Location location = intent.getParcelableExtra("GPSLocationExtra");
            if (location == null) return;

            float speedMtsPerSecond = 0;
            // A negative or zero speed, including a fix without a speed, is stored as 0.
            if (location.getSpeed() > 0) speedMtsPerSecond = location.getSpeed();

            Date time = new Date(location.getTime());
            RecordPoint s = new RecordPoint(speedMtsPerSecond, time, location);

            currentSpeed = s.speed;

            // minSpeed is seeded by the first fix of a session, because resetRecording sets it to
            // 0 and no speed could go below that.
            if (currentSpeed < minSpeed || steps.isEmpty()) minSpeed = currentSpeed;
            if (currentSpeed > maxSpeed) maxSpeed = currentSpeed;

            Log.d("RECORDER", RadarDatabase.getInstance().formatSpeed(currentSpeed));

            // A new point is kept only when its speed, rounded to whole metres per second, differs
            // from the last kept point. Distance is integrated as the last kept speed times the
            // time since it was kept. Example: a kept point of 10 m/s at 0 s, then a fix of 10.2
            // m/s at 5 s, is not kept, giving 50 m and an average of 10 m/s. A later fix of 12 m/s
            // at 10 s is kept and adds 100 m to distance, for the same 10 m/s average.
            if (steps.isEmpty()) {
                steps.add(s);
                lastStepTime = s.time.getTime();
                averageSpeed = s.speed;
            } else {
                RecordPoint lastStep = steps.get(steps.size() - 1);
                double totalDistance = 0;
                double deltaTime = (double)(s.time.getTime() - steps.get(0).time.getTime()) / 1000;

                double stepTime = (double)(s.time.getTime() - lastStepTime) / 1000;
                double stepDistance = lastStep.speed * stepTime;

                if (Math.round(s.speed) != Math.round(lastStep.speed)) {
                    distance += stepDistance;
                    lastStepTime = s.time.getTime();
                    steps.add(s);
                    stepDistance = 0;
                }

                totalDistance = distance + stepDistance;
                // The average is total distance over the time since the first kept point,
                // including the stretch since the last kept step that is not yet counted in
                // distance.
                averageSpeed = (float)(totalDistance / deltaTime);
            }

            updateDisplay();

            // Any integer modulo 1 is 0, so the graph is rebuilt after every processed fix.
            if (steps.size() % 1 == 0) {
                refreshGraph();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.recorder, container, false);

        currentSpeedView = view.findViewById(R.id.currentSpeedText);
        unitView = view.findViewById(R.id.unitVelocity);
        averageSpeedView = view.findViewById(R.id.averageSpeedText);
        maxSpeedView = view.findViewById(R.id.maxSpeedText);
        graphView = view.findViewById(R.id.graphView);
        titleView = view.findViewById(R.id.titleLabel);

        recordButton = view.findViewById(R.id.recordButton);
        pauseButton = view.findViewById(R.id.pauseButton);
        loadButton = view.findViewById(R.id.loadButton);
        saveButton = view.findViewById(R.id.saveButton);

        recordButton.setOnClickListener(recordClickListener);
        // Pause and save start disabled; pause is enabled only while recording, and save only
        // after a stop that recorded points.
        pauseButton.setEnabled(false);
        pauseButton.setOnClickListener(pauseClickListener);
        loadButton.setOnClickListener(loadClickListener);
        saveButton.setOnClickListener(saveClickListener);
        saveButton.setEnabled(false);

        return view;
    }

    @Override
    public void markResumed()
    {
        super.markResumed();
        refreshGraph();
        updateDisplay();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The lists are created here, before resetRecording clears them and before loadRecords
        // fills records.
        recording = false;
        paused = false;

        steps = new ArrayList<>();
        chartSteps = new ArrayList<>();
        records = new ArrayList<>();

        resetRecording();

        loadRecords();
        loadButton.setEnabled(!records.isEmpty());
    }

    /**
     * Rebuilds records from the .rec files in the records directory, skipping any whose header
     * could not be read (null label), then sorts them by start time. listFiles returns null when
     * the directory does not exist yet, leaving the list empty.
     */
    private void loadRecords()
    {
        records.clear();

        File directory = new File(Record.getDirectory());

        File[] files = directory.listFiles();

        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".rec")) {
                    Record r = new Record(name);
                    if (r.getLabel() != null) records.add(r);
                }
            }

            sortRecords();
        }
    }

    private void sortRecords()
    {
        Collections.sort(records, new Comparator<Record>()
        {
            @Override
            public int compare(Record lhs, Record rhs)
            {
                return lhs.compareTo(rhs);
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // While a session is running the receiver stays registered, so recording continues when
        // the fragment is paused; otherwise it is removed here.
        if (!recording) LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gpsReceiver);
    }

    /**
     * Picks evenly spaced points when there are more than 300. Example: 450 steps gives a scale of
     * 1.5, so the indices are 0, 2, 3, 5 and onward up to 449 (i = 299 gives 448.5, which
     * Math.round rounds up). The index always stays below the list size.
     */
    private void optimizeSteps() {
        final int MAX_ENTRIES = 300;

        chartSteps.clear();
        if (steps == null) return;

        if (steps.size() > MAX_ENTRIES) {
            float scale = steps.size() / (float)MAX_ENTRIES;
            for (int i=0;i<MAX_ENTRIES;i++) {
                int idx = Math.round(i * scale);
                chartSteps.add(steps.get(idx));
            }
            Log.d("RECORDER", String.format("optimizeSteps: %d -> %d", steps.size(), chartSteps.size()));
        } else {
            chartSteps.addAll(steps);
        }
    }

    private void refreshGraph() {
        optimizeSteps();
        // The marker is the speed warning value from settings.
        graphView.setMarker(AppSettings.getInstance().getSpeedWarningValue());
        graphView.setItems(chartSteps);
    }

    private void updateDisplay()
    {
        RadarDatabase database = RadarDatabase.getInstance();

        // buildName returns null while the session has no name, so the title stays blank until a
        // record is saved or loaded.
        titleView.setText(Record.buildName(recordName, startTime));

        // Current speed is truncated to a whole number in the display unit, while average and max
        // go through formatSpeed.
        currentSpeedView.setText(""+(int)database.convertSpeed(currentSpeed));
        averageSpeedView.setText(database.formatSpeed(averageSpeed));
        maxSpeedView.setText(database.formatSpeed(maxSpeed));
        unitView.setText(database.getSpeedUnit());

        AppSettings appSettings = AppSettings.getInstance();

        // Text colour is changed only when a fixed warning is set; otherwise the colours stay as
        // they were. The comparison is made in the display unit.
        if (appSettings.fixedSpeedWarning && appSettings.speedWarningIndex != 0) {
            int color = (database.convertSpeed(currentSpeed) > appSettings.getSpeedWarningValue()) ? Color.RED : Color.WHITE;
            currentSpeedView.setTextColor(color);
            unitView.setTextColor(color);
        }
    }

    /**
     * A new session starts with a fresh startTime, which later also names the saved file. The same
     * receiver is registered for both the foreground and the background location actions.
     */
    private void startRecording()
    {
        if (recording) return;

        recording = true;

        resetRecording();
        refreshGraph();
        updateDisplay();

        recordButton.setImageResource(R.drawable.stop_button);
        pauseButton.setEnabled(true);
        loadButton.setEnabled(false);
        saveButton.setEnabled(false);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(gpsReceiver, new IntentFilter("GPSLocationUpdateMessage"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(gpsReceiver, new IntentFilter("GPSLocationBackgroundUpdateMessage"));
    }

    private void resetRecording()
    {
        startTime = new Date();
        recordName = null;
        steps.clear();
        chartSteps.clear();
        currentSpeed = 0;
        averageSpeed = 0;
        minSpeed = 0;
        maxSpeed = 0;
        distance = 0;
    }

    /**
     * Leaves steps and statistics in place so the session can still be saved; save is enabled only
     * if points exist.
     */
    private void stopRecording()
    {
        if (!recording) return;
        recording = false;
        paused = false;

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gpsReceiver);

        recordButton.setImageResource(R.drawable.rec_button);
        pauseButton.setEnabled(false);
        loadButton.setEnabled(!records.isEmpty());
        saveButton.setEnabled(!steps.isEmpty());

        refreshGraph();
    }

    /**
     * Shows the ad only if one finished loading; the flag is cleared so that a later request can
     * load another.
     */
    private void onAdDismissed() {
        if (adShown) {
            interstitialAd.show();
            AnalyticsEvents.logAdWatched(getContext(), interstitialAd.getMediationAdapterClassName());
            adShown = false;
        }
    }

    /**
     * Names are limited to 64 characters on one line, and a blank name is replaced by a default
     * string. The file name comes from startTime, so saving the same session again writes to the
     * same file. The dismiss listener fires after OK, Cancel or back alike, so the ad follows any
     * way of closing.
     */
    private void showNameDialog()
    {
        final EditText input = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.edit_text, null);
        input.setRawInputType(InputType.TYPE_CLASS_TEXT);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64) });
        input.setSingleLine();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitleResource(R.string.enter_record_name);
        builder.setCustomView(input);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                recordName = input.getText().toString().trim();
                if (recordName.isEmpty()) recordName = getString(R.string.nonamed_record);

                String fileName = Record.fileNameFor(startTime);
                if (saveRecord(fileName)) {
                    refreshGraph();
                    updateDisplay();
                    // The new Record is built in memory rather than read back from disk, then the
                    // list is re-sorted to keep start-time order.
                    Record r = new Record(recordName, startTime);
                    records.add(r);
                    sortRecords();
                    loadButton.setEnabled(true);
                    saveButton.setEnabled(false);
                    ToastMessage.make(getContext(), R.string.record_saved_ok_msg, Toast.LENGTH_SHORT).show();
                } else {
                    ToastMessage.make(getContext(), R.string.record_saved_error_msg, Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onAdDismissed();
            }
        });

        builder.build().show();
    }

    /**
     * Creates the records directory first so the output stream can open on first use. The layout
     * is a header byte, start time, title, min, max and average speed, point count, then each
     * point as written by RecordPoint. Record reads only the first three fields, so their order
     * must stay fixed.
     */
    private boolean saveRecord(String fileName)
    {
        new File(Record.getDirectory()).mkdirs();

        File file = new File(Record.pathFor(fileName));
        try (DataOutputStream stream = new DataOutputStream(new FileOutputStream(file))) {
            stream.write(1); // header byte
            stream.writeLong(startTime.getTime());
            stream.writeUTF(recordName);
            stream.writeFloat(minSpeed);
            stream.writeFloat(maxSpeed);
            stream.writeFloat(averageSpeed);
            stream.writeInt(steps.size());

            for (RecordPoint s : steps) {
                s.write(stream);
            }

            Log.d("RECORDER", String.format("Record saved: %s", file.toString()));

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the layout that saveRecord writes, ignoring the header byte, and replaces the
     * session's name, start time, statistics and points; currentSpeed and distance are left
     * unchanged. If reading fails partway, fields and points already read stay in place and false
     * is returned.
     */
    private boolean loadRecord(String fileName)
    {
        File file = new File(Record.pathFor(fileName));
        try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
            stream.read();

            startTime = new Date(stream.readLong());
            recordName = stream.readUTF();
            minSpeed = stream.readFloat();
            maxSpeed = stream.readFloat();
            averageSpeed = stream.readFloat();
            int stepCount = stream.readInt();
            steps.clear();

            for (int i=0;i<stepCount;i++) {
                RecordPoint s = new RecordPoint(stream);
                steps.add(s);
            }

            optimizeSteps();

            Log.d("RECORDER", String.format("Record loaded: %s", file.toString()));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
