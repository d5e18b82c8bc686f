/*
 * Shows a screen that either reports a problem with an existing radar alert (mode 0) or proposes a
 * new radar (mode 1), then sends the result to the server. The createArgs overloads build the
 * starting bundle with a mode, a problem index and a source radar. onCreate copies that source
 * into a mutable modifiedRadar, which the spinners, the map picker and the address lookup then
 * edit. onCreateView wires three spinners backed by ItemAdapter, applies visibility groups and
 * labels for the mode, and draws a preview. sendReport posts the edited values with the user's
 * comment. All of this state goes into the saved bundle, so a recreated fragment resumes with the
 * same edits and any pending address lookup.
 */
package com.bridemex.radarbot.useralerts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.renroren.util.ViewUtils;
import com.bridemex.radarbot.ProAwareFragment;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarServerApi;
import com.bridemex.radarbot.data.AlertIcons;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.data.RadarType;
import com.bridemex.radarbot.ui.MicEditText;
import com.bridemex.radarbot.ui.ProgressDialog;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import common.util.text.TextFormatter;
import common.web.api.ApiError;
import lib.common.ui.ToastMessage;

import org.json.JSONObject;

public class EditRadarFragment extends ProAwareFragment {

    /**
     * Every key gets this prefix, so the mode key reads
     * "com.bridemex.radarbot.EditRadarFragment.MODE", and the keys cannot collide with other
     * entries in a shared Bundle.
     */
    private static final String KEY_PREFIX = "com.bridemex.radarbot." + EditRadarFragment.class.getSimpleName() + ".";
    public static final String KEY_MODE = KEY_PREFIX + "MODE";
    public static final String KEY_PROBLEM = KEY_PREFIX + "PROBLEM";
    public static final String KEY_SOURCE_RADAR = KEY_PREFIX + "SOURCE_RADAR";
    public static final String KEY_MODIFIED_RADAR = KEY_PREFIX + "MODIFIED_RADAR";
    public static final String KEY_MESSAGE = KEY_PREFIX + "MESSAGE";

    /**
     * Flat pairs of view id then string resource, read two at a time by applyLabels; every id
     * listed must resolve to a TextView (a Button qualifies) in the layout.
     */
    private static final int[] REPORT_LABELS = {
            R.id.header, R.string.report_problem,
            R.id.type_label, R.string.indicate_right_type,
            R.id.speed_label, R.string.indicate_right_speed,
            R.id.location_label, R.string.indicate_right_location,
            R.id.sendButton, R.string.send_incidence };
    private static final int[] ADD_LABELS = {
            R.id.header, R.string.new_radar,
            R.id.type_label, R.string.select_type_radar,
            R.id.speed_label, R.string.select_speed_radar,
            R.id.location_label, R.string.location_address,
            R.id.sendButton, R.string.add_radar };

    /**
     * Used in report mode: shows the preview and the problem picker and hides all edit sections,
     * after which updateTypeVisibility reveals the one section that matches the chosen problem.
     */
    private static final VisibilityGroup PROBLEM_VISIBILITY = new VisibilityGroup(
            R.id.layout_preview, View.VISIBLE,
            R.id.layout_problem, View.VISIBLE,
            R.id.layout_type, View.GONE,
            R.id.layout_speed, View.GONE,
            R.id.layout_location, View.GONE
    );

    /**
     * Used in add mode: hides the preview and problem picker and shows type, speed and location
     * together.
     */
    private static final VisibilityGroup ADD_VISIBILITY = new VisibilityGroup(
            R.id.layout_preview, View.GONE,
            R.id.layout_problem, View.GONE,
            R.id.layout_type, View.VISIBLE,
            R.id.layout_speed, View.VISIBLE,
            R.id.layout_location, View.VISIBLE
    );

    /**
     * Indexed by problemIndex - 1, so problemIndex must be 1 to 5. Example: picking spinner
     * position 1 gives problem 2 and entry 1, which shows only the speed section; position 2 shows
     * only type, position 3 only location.
     */
    private static final VisibilityGroup[] TYPE_VISIBILITY = {
            new VisibilityGroup(R.id.layout_type, View.GONE, R.id.layout_speed, View.GONE, R.id.layout_location, View.GONE ),
            new VisibilityGroup(R.id.layout_type, View.GONE, R.id.layout_speed, View.VISIBLE, R.id.layout_location, View.GONE ),
            new VisibilityGroup(R.id.layout_type, View.VISIBLE, R.id.layout_speed, View.GONE, R.id.layout_location, View.GONE ),
            new VisibilityGroup(R.id.layout_type, View.GONE, R.id.layout_speed, View.GONE, R.id.layout_location, View.VISIBLE ),
            new VisibilityGroup(R.id.layout_type, View.GONE, R.id.layout_speed, View.GONE, R.id.layout_location, View.GONE ),
    };

    /**
     * Radar type ids offered in the type spinner, in this display order; each one is resolved
     * through RadarDatabase when the spinner is built.
     */
    private static final int[] RADAR_TYPE_IDS = { 2, 1, 7, 8, 9, 10 };

    /**
     * 0 means reporting a problem on an existing radar and 1 means adding a new one, as set by the
     * two createArgs overloads.
     */
    private int mode;
    /**
     * One-based problem choice, equal to the problem spinner position plus one; createArgs sets 1
     * for reports and 0 for new radars.
     */
    private int problemIndex;

    /**
     * sourceRadar stays as received and acts as the baseline; modifiedRadar holds the user's edits
     * and is rebuilt from sourceRadar whenever a different problem is chosen.
     */
    private RadarParams sourceRadar;
    private RadarParams modifiedRadar;
    private String comment;

    private View rootView;
    private ImageView previewIcon;
    private TextView previewDescription;
    private MicEditText commentInput;
    private Spinner problemSpinner;
    private Spinner typeSpinner;
    private Spinner speedSpinner;
    private TextView addressText;
    private Button sendButton;

    /**
     * Starts true when the radar has no address, is saved across recreation, and is cleared once a
     * lookup response arrives, whether or not the lookup succeeded.
     */
    private boolean needsSearchAddress;


    /**
     * Asks the server for the address at the current modifiedRadar coordinates. The coordinates
     * are read when the call is made, so a later map pick starts its own request. Because the flag
     * is cleared even on error, onResume does not retry a failed lookup.
     */
    private void fetchAddress() {
        RadarParams m = modifiedRadar;

        RadarServerApi.getAddress(m.latitude, m.longitude, new RadarServerApi.ResponseCallback() {
            @Override
            public void onResponse(JSONObject json, ApiError error) {
                String address = null;
                if (error == null) {
                    // optString with a null fallback yields null when the key is absent;
                    // setAddress then shows the "no address" text.
                    address = json.optString("address", null);
                }
                setAddress(address);
                needsSearchAddress = false;
            }
        });
    }

    /**
     * Reads the comment and refuses to send when it is empty. Otherwise it locks the button, shows
     * a spinner and posts the problem index, radar id, type, speed, location, address and comment.
     * On success it returns RESULT_OK and leaves the screen; on failure it shows a red toast and
     * unlocks the button.
     */
    private void sendReport() {
        comment = commentInput.getText();
        if( TextUtils.isEmpty(comment) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessageResource(R.string.error_no_commentario_nuevo_radar);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
            return;
        }

        // Locked until the response arrives so repeated taps cannot send duplicate requests.
        sendButton.setClickable(false);
        RadarType  radarType = RadarDatabase.getInstance().getRadarType(modifiedRadar.typeId);
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessageResource(R.string.wait);
        progress.setIndeterminate(true);
        progress.show();
        // Speed is only sent for types with a limit; for example, a type without a limit and a
        // stored speed of 80 sends 0.
        RadarServerApi.sendRadarUpdate(problemIndex, modifiedRadar.id, radarType.type, radarType.hasLimit ? modifiedRadar.speed : 0,
                modifiedRadar.latitude, modifiedRadar.longitude, modifiedRadar.address,
                comment, new RadarServerApi.ResponseCallback() {
            @Override
            public void onResponse(JSONObject json, ApiError error) {
                progress.dismiss();
                if( error == null ) {
                    ToastMessage toast = ToastMessage.make(getContext(), R.string.send_request_msg, Toast.LENGTH_LONG);
                    toast.show();

                    // The fragment may have been detached by the time the response arrives, so the
                    // activity is checked before it is closed.
                    FragmentActivity activity = getActivity();
                    if( activity != null ) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.onBackPressed();
                    }
                } else {
                    ToastMessage toast = ToastMessage.make(getContext(), R.string.service_error, Toast.LENGTH_LONG);
                    toast.setBackgroundResource(R.drawable.toast_background_red);
                    toast.show();
                    // Unlocked again only on failure so the user can retry; on success the screen
                    // is closing.
                    sendButton.setClickable(true);
                }
            }
        });
    }

    /**
     * Fills the problem spinner from a string array. Position 1 is the only entry that can be
     * disabled, and it is enabled only when the source radar's type has a speed limit, which
     * matches TYPE_VISIBILITY entry 1 showing the speed section.
     */
    private void setupProblemSpinner() {
        ItemAdapter problemAdapter = new ItemAdapter(getResources().getStringArray(R.array.problem_radar)) {
            @Override
            public boolean isEnabled(int position) {
                if( position != 1 ) {
                    return true;
                }

                RadarType radarType = RadarDatabase.getInstance().getRadarType(sourceRadar.typeId);
                return radarType.hasLimit;
            }
        };
        problemSpinner.setAdapter(problemAdapter);
        problemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-reporting the current problem, such as after restoration with a saved
                // problemIndex, returns early so the saved edits in modifiedRadar are kept.
                int problem = position + 1;
                if( problem == problemIndex )
                    return;

                // A different problem discards earlier edits: modifiedRadar is copied fresh from
                // the source, and the type and speed spinners are moved to match it. The type list
                // is refreshed because its labels depend on the speed.
                modifiedRadar = new RadarParams(sourceRadar);

                RadarType type = RadarDatabase.getInstance().getRadarType(modifiedRadar.typeId);
                selectValue(typeSpinner, type);
                ((ItemAdapter)typeSpinner.getAdapter()).notifyDataSetChanged();

                Integer speed = Integer.valueOf(modifiedRadar.speed);
                selectValue(speedSpinner, speed);

                problemIndex = problem;
                updateTypeVisibility();
                updatePreview( modifiedRadar );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the speed spinner from RadarDatabase.speedLevels as SpeedItem entries. getItem unwraps
     * each entry to its Integer. A selection writes the speed and refreshes the type list, whose
     * labels and icons are drawn from modifiedRadar.speed.
     */
    private void setupSpeedSpinner() {
        ItemAdapter speedAdapter = new ItemAdapter();
        for(int i = 0; i < RadarDatabase.speedLevels.length; i++) {
            int value = RadarDatabase.speedLevels[i];
            speedAdapter.add( new SpeedItem(value) );
        }
        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Integer speed = (Integer)parent.getAdapter().getItem(position);
                modifiedRadar.speed = speed.intValue();

                ((ItemAdapter)typeSpinner.getAdapter()).notifyDataSetChanged();

                updatePreview( modifiedRadar );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The listener is attached before the adapter. If the current speed is not among the
        // levels, selectValue changes nothing and the spinner keeps its default position.
        speedSpinner.setAdapter(speedAdapter);
        selectValue(speedSpinner, Integer.valueOf(modifiedRadar.speed));
    }

    /**
     * Any mode other than 0 gets the add labels.
     */
    private void applyLabels() {
        int[] labels = null;
        if( mode == 0 /*incidence*/ ) {
            labels = REPORT_LABELS;
        } else {
            labels = ADD_LABELS;
        }

        for( int i = 0; i < labels.length; i+= 2 ) {
            TextView tv = (TextView) rootView.findViewById(labels[i]);
            tv.setText(labels[i+1]);
        }
    }

    /**
     * Builds the type spinner from RADAR_TYPE_IDS as RadarTypeItem entries; selecting one stores
     * its radarId in modifiedRadar and redraws the preview.
     */
    private void setupTypeSpinner() {
        ItemAdapter typeAdapter = new ItemAdapter();
        for( int i = 0; i < RADAR_TYPE_IDS.length; i++ ) {
            int radarId = RADAR_TYPE_IDS[i];
            RadarType radarType = RadarDatabase.getInstance().getRadarType(radarId);
            typeAdapter.add( new RadarTypeItem(radarType) );
        }
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RadarType type = (RadarType) parent.getAdapter().getItem(position);
                modifiedRadar.typeId = type.radarId;
                updatePreview( modifiedRadar );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        typeSpinner.setAdapter(typeAdapter);

        // Matching relies on RadarType.equals against the instance returned here; a typeId outside
        // RADAR_TYPE_IDS finds no position and leaves the selection unchanged.
        RadarType type = RadarDatabase.getInstance().getRadarType(modifiedRadar.typeId);
        selectValue(typeSpinner, type);
    }

    /**
     * Requires problemIndex between 1 and 5; 0 would index before the start of TYPE_VISIBILITY.
     */
    private void updateTypeVisibility() {
        TYPE_VISIBILITY[problemIndex-1].applyVisibility(rootView);
    }

    public static EditRadarFragment newInstance(Bundle args) {
        EditRadarFragment fragment = new EditRadarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs a pending address lookup once the fragment is active, including after recreation when
     * the earlier lookup had not completed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if ( needsSearchAddress ) {
            fetchAddress();
        }
    }

    /**
     * Saved state takes precedence over the arguments so edits survive recreation, and
     * Bundle.EMPTY makes every getter return its default. Fresh arguments carry no modified radar,
     * so the source radar is copied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = savedInstanceState;
        if( args == null )
            args = getArguments();

        if( args == null )
            args = Bundle.EMPTY;

        mode = args.getInt(KEY_MODE);
        problemIndex = args.getInt(KEY_PROBLEM, 0);
        sourceRadar = args.getParcelable(KEY_SOURCE_RADAR);
        modifiedRadar = args.getParcelable(KEY_MODIFIED_RADAR);
        if (modifiedRadar == null) {
            modifiedRadar = new RadarParams(sourceRadar);
        }
        comment = args.getString(KEY_MESSAGE);
        // When the flag was never saved, it defaults to whether the starting address is null or
        // empty.
        needsSearchAddress = args.getBoolean("needsSearchAddress", TextUtils.isEmpty(modifiedRadar.address));
    }

    /**
     * Writes every field that onCreate reads back, so recreation restores the same mode, problem,
     * radars and pending-lookup flag.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt( KEY_MODE, mode );
        outState.putInt( KEY_PROBLEM, problemIndex );
        outState.putParcelable( KEY_SOURCE_RADAR, sourceRadar );
        outState.putParcelable( KEY_MODIFIED_RADAR, modifiedRadar );

        // The comment field only changes on send, so the current text is read from the input here;
        // the view must already exist.
        comment = commentInput.getText();
        outState.putString(KEY_MESSAGE, comment);

        outState.putBoolean("needsSearchAddress", needsSearchAddress);
    }

    /**
     * Report-mode arguments for an existing alert, starting at problem 1, which uses
     * TYPE_VISIBILITY entry 0 and shows no edit section.
     */
    public static Bundle createArgs( RadarAlert alert ) {
        Bundle args = new Bundle(2);
        args.putInt( KEY_MODE, 0 );
        args.putInt( KEY_PROBLEM, 1 );
        args.putParcelable( KEY_SOURCE_RADAR, new RadarParams(alert) );
        return args;
    }

    /**
     * Add-mode arguments with problem 0 and a prefilled comment; this RadarParams constructor
     * leaves id at 0, and that value is what sendReport sends as the radar id.
     */
    public static Bundle createArgs( int typeId, int speed, double latitude, double longitude, String address, String message ) {
        Bundle args = new Bundle(2);
        args.putInt( KEY_MODE, 1 );
        args.putInt( KEY_PROBLEM, 0 );
        args.putParcelable( KEY_SOURCE_RADAR, new RadarParams(typeId, speed, latitude, longitude, address) );
        args.putString( KEY_MESSAGE, message );
        return args;
    }

    /**
     * Stores the address even when it is null, while the label falls back to the "no address" text
     * for null or empty values.
     */
    private void setAddress( String address ) {
        modifiedRadar.address = address;
        if( !TextUtils.isEmpty(address) ) {
            addressText.setText( modifiedRadar.address );
        } else {
            addressText.setText( R.string.no_address_found );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and caches the child views that later methods read and update.
        rootView = inflater.inflate( R.layout.edit_radar, container, false);

        previewIcon = rootView.findViewById(R.id.preview_icon);
        previewDescription = rootView.findViewById(R.id.preview_description);
        commentInput = (MicEditText) rootView.findViewById(R.id.mic_edit_text);
        problemSpinner = (Spinner) rootView.findViewById(R.id.spinner_problem);
        typeSpinner = (Spinner) rootView.findViewById(R.id.spinner_type);
        speedSpinner = (Spinner) rootView.findViewById(R.id.spinner_speed);
        addressText = rootView.findViewById(R.id.text_address);

        commentInput.setText(comment);
        commentInput.getEditText().setHint( R.string.hint_comment_radar );
        commentInput.getEditText().setSingleLine();

        // Opens the map picker at the current coordinates; request code 1000 is the one
        // onActivityResult handles.
        rootView.findViewById(R.id.button_map).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent i = new Intent(getContext(), PlaceUserMarkActivity.class);
                i.putExtra(PlaceUserMarkActivity.latitudeKey, modifiedRadar.latitude);
                i.putExtra(PlaceUserMarkActivity.longitudeKey, modifiedRadar.longitude);

                startActivityForResult(i, 1000);
            }
        });

        sendButton = (Button) rootView.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });

        // The spinners are set up before visibility and the preview because setupSpeedSpinner and
        // setupTypeSpinner move the selection to the values in modifiedRadar.
        setupProblemSpinner();
        setupTypeSpinner();
        setupSpeedSpinner();

        // A mode other than 0 or 1 leaves the layout's own visibility untouched.
        switch( mode ) {
            case 0:
                PROBLEM_VISIBILITY.applyVisibility(rootView);
                updateTypeVisibility();
                break;
            case 1:
                ADD_VISIBILITY.applyVisibility(rootView);
                break;
        }

        applyLabels();
        // updatePreview also writes the address text; onViewCreated then replaces it through
        // setAddress when no lookup is pending.
        updatePreview( modifiedRadar );
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When a lookup is pending, the text written by updatePreview stays until fetchAddress
        // delivers a result.
        if ( !needsSearchAddress ) {
            setAddress(modifiedRadar.address);
        }
    }

    /**
     * A confirmed map pick replaces the coordinates, keeping the old value for any missing extra,
     * and starts a new address lookup; a cancelled pick changes nothing, and other request codes
     * go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if( resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    modifiedRadar.latitude = data.getDoubleExtra(PlaceUserMarkActivity.latitudeKey, modifiedRadar.latitude);
                    modifiedRadar.longitude = data.getDoubleExtra(PlaceUserMarkActivity.longitudeKey, modifiedRadar.longitude);

                    fetchAddress();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Leaves the spinner untouched when the value is not in its adapter.
     */
    private void selectValue( Spinner spinner, Object value ) {
        ItemAdapter adapter = (ItemAdapter)spinner.getAdapter();
        int pos = adapter.positionOf(value);
        if( pos != -1 ) {
            spinner.setSelection(pos);
            Log.d("EDIT","setSelected "+value+" ("+pos+")");
        }
    }

    /**
     * Redraws the preview icon and description for the given params and the current type. The
     * speed section is enabled only when the type has a limit. The address label falls back only
     * for null, so an empty address shows as blank here.
     */
    private void updatePreview( RadarParams m ) {
        RadarType radarType = RadarDatabase.getInstance().getRadarType(m.typeId);
        Map<String, Object> params = AlertIcons.radarParams( radarType, null );
        params.put("speed", Integer.valueOf(m.speed));
        BitmapDrawable bd = AlertIcons.createDrawableByName('i', params );
        previewIcon.setImageDrawable(bd);
        previewDescription.setText( radarType.getDisplayName(m.speed) );
        ViewUtils.setEnabledRecursive( rootView.findViewById(R.id.layout_speed), radarType.hasLimit );
        addressText.setText( m.address != null ? m.address : getString(R.string.no_address_found) );
    }

    /**
     * Mutable radar values passed between the arguments, the saved state and the server call.
     */
    private static class RadarParams implements Parcelable {
        int id;
        int typeId;
        int speed;
        double latitude;
        double longitude;
        String address;

        public RadarParams(int typeId, int speed, double latitude, double longitude, String address) {
            this.typeId = typeId;
            this.speed = speed;
            this.latitude = latitude;
            this.longitude = longitude;
            this.address = address;
        }

        /**
         * Field-by-field copy, so edits to the copy never reach the source.
         */
        public RadarParams(RadarParams copy) {
            this.id = copy.id;
            this.typeId = copy.typeId;
            this.speed = copy.speed;
            this.latitude = copy.latitude;
            this.longitude = copy.longitude;
            this.address = copy.address;
        }

        public RadarParams(RadarAlert alert) {
            // The id is taken from alert.id and the address from alert.label.
            this.id = alert.id;
            this.typeId = alert.type;
            this.speed = alert.speedLimit;
            this.latitude = alert.latitude;
            this.longitude = alert.longitude;
            this.address = alert.label;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeInt(this.typeId);
            dest.writeInt(this.speed);
            dest.writeDouble(this.latitude);
            dest.writeDouble(this.longitude);
            dest.writeString(this.address);
        }

        protected RadarParams(Parcel in) {
            this.id = in.readInt();
            this.typeId = in.readInt();
            this.speed = in.readInt();
            this.latitude = in.readDouble();
            this.longitude = in.readDouble();
            this.address = in.readString();
        }

        public static final Parcelable.Creator<RadarParams> CREATOR = new Parcelable.Creator<RadarParams>() {
            public RadarParams createFromParcel(Parcel source) {
                return new RadarParams(source);
            }

            public RadarParams[] newArray(int size) {
                return new RadarParams[size];
            }
        };
    }

    /**
     * Holds flat pairs of view id then visibility; ids not found under the parent are skipped, so
     * one group can serve layouts that lack some sections.
     */
    private static class VisibilityGroup {
        private final int[] views;

        public VisibilityGroup(int... views) {
            this.views = views;
        }

        public void applyVisibility( View parent ) {
            for( int i = 0; i < views.length; i+=2 )
                setVisibility(parent, views[i], views[i+1]);
        }

        private static void setVisibility( View parent, int viewId, int visibility ) {
            View view = parent.findViewById(viewId);
            if( view != null ) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Wraps every entry in an Item so subclasses can supply an icon and label, while getItem
     * returns the unwrapped value; that is why the spinner listeners cast straight to Integer or
     * RadarType.
     */
    private static class ItemAdapter extends BaseAdapter {
        private List<Item> items = new ArrayList<Item>();

        public ItemAdapter() {
        }

        public ItemAdapter( Object[] items ) {
            this();
            addAll(items);
        }

        /**
         * Replaces the contents rather than appending.
         */
        public void addAll( Object[] items ) {
            this.items.clear();
            for( Object item : items )
                add(item);
        }

        public void add( Object item ) {
            this.items.add(Item.wrap(item));
        }

        /**
         * The probe is wrapped, and Item.equals unwraps the other side, so a raw Integer 60 finds
         * a SpeedItem holding 60.
         */
        public int positionOf( Object item ) {
            return items.indexOf( Item.wrap(item));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).value;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Child views are cached in tags on first inflation. Entries that isEnabled rejects are
         * drawn disabled, and an item without an icon hides the icon view. BaseAdapter's dropdown
         * view also comes from this method.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if( convertView == null ) {
                convertView = LayoutInflater.from(parent.getContext()).inflate( R.layout.spinner_dropdown_item, parent, false);

                convertView.setTag(R.id.icon, convertView.findViewById(R.id.icon));
                convertView.setTag(R.id.text, convertView.findViewById(R.id.text));
            }

            Item item = items.get(position);
            boolean enabled = isEnabled(position);
            {
                ImageView icon = (ImageView) convertView.getTag(R.id.icon);
                if( icon != null ) {
                    Drawable drawable = item.getIcon();
                    icon.setImageDrawable(drawable);
                    icon.setVisibility( drawable != null ? View.VISIBLE : View.GONE );
                    icon.setEnabled(enabled);
                }
            }

            {
                TextView textView = (TextView) convertView.getTag(R.id.text);
                if( textView != null ) {
                    textView.setText(item.getLabel());
                    textView.setEnabled(enabled);
                }
            }

            return convertView;
        }

        /**
         * The base entry has no icon and uses String.valueOf of its value as the label.
         */
        public static class Item<T> {
            final T value;

            public Item(T value) {
                this.value = value;
            }

            /**
             * An existing Item is kept as is, so a SpeedItem passed to add is not wrapped a second
             * time.
             */
            static Item wrap( Object value ) {
                return (value instanceof Item) ? (Item)value : new Item<Object>(value);
            }

            public Drawable getIcon() {
                return null;
            }

            public CharSequence getLabel() {
                return String.valueOf(value);
            }

            /**
             * Compares unwrapped values in both directions; value must be non-null because its
             * equals is called directly.
             */
            @Override
            public boolean equals(Object obj) {
                if( obj instanceof Item )
                    obj = ((Item) obj).value;

                return value.equals(obj);
            }
        }
    }

    /**
     * Speed entry whose label adds the database's speed unit.
     */
    private class SpeedItem extends ItemAdapter.Item<Integer> {
        public SpeedItem(Integer value) {
            super(value);
        }

        @Override
        public CharSequence getLabel() {
            // A speed of 0 means no limit and shows "--". A speed of 50 shows 50 followed by the
            // database's speed unit.
            return value.intValue() != 0 ? TextFormatter.format("%d %s", value, RadarDatabase.getInstance().getSpeedUnit()) : "--";
        }
    }

    /**
     * Reads the fragment's modifiedRadar.speed when it is drawn, so its icon and label follow the
     * chosen speed only after the adapter is refreshed.
     */
    private class RadarTypeItem extends ItemAdapter.Item<RadarType> {
        public RadarTypeItem(RadarType value) {
            super(value);
        }

        @Override
        public Drawable getIcon() {
            Map<String, Object> params = AlertIcons.radarParams( value, null );
            params.put("speed", modifiedRadar.speed);
            return AlertIcons.createDrawableByName('i', params );
        }

        @Override
        public CharSequence getLabel() {
            return value.getDisplayName(modifiedRadar.speed);
        }
    }
}
