/*
 * A screen for choosing an alert type, adding optional text (typed or dictated), adjusting the
 * location on a map, and sending the alert. onCreate restores state from the saved bundle or the
 * arguments and builds the pages of type buttons that a ViewPager shows, mirrored in right-to-left
 * layouts. Selecting a type stores it in shared preferences and highlights its button. Sending
 * goes through validateAndSend, which may warn when the device is not moving, open a countdown
 * dialog for type 0, or demand text for type 7, before handing a Bundle to AlertSender and leaving
 * the screen. The address is fetched from the server when needed and kept across recreation, and
 * speech recognition fills the text field from partial results while holding audio focus.
 */
package com.bridemex.radarbot.useralerts;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.ProAwareFragment;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.RadarServerApi;
import com.bridemex.radarbot.ThemeUtils;
import com.bridemex.radarbot.skin.SkinUtils;
import com.bridemex.radarbot.ui.AlertTypeButton;
import com.bridemex.radarbot.ui.alert.AlertDialog;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import common.web.api.ApiError;

public class UserAlertFragment extends ProAwareFragment {
    /**
     * The location sent with the alert; the map picker may move it or replace it.
     */
    private Location alertLocation;
    /**
     * The starting location. Map edits are measured against it to decide whether alertLocation
     * keeps the copied fields.
     */
    private Location sourceLocation;
    private String alertText;
    private String address;
    private int alertType;
    /**
     * True until an address lookup has answered. onResume repeats the lookup while it stays true.
     */
    private boolean needsSearchAddress;

    /**
     * True between startListening and stopListening; both use it to ignore repeated calls.
     */
    private boolean listening;
    private ViewPager pager;
    private SpeechRecognizer speechRecognizer;
    private Intent recognizerIntent;
    private AppCompatEditText textInput;
    private AppCompatImageButton micButton;
    private AppCompatTextView alertNameView;
    private AppCompatTextView addressView;

    /**
     * Built in onCreate before any view exists. The pager adapter reads this list directly.
     */
    private List<AlertButtonsPage> pages = new ArrayList<>();

    /**
     * Read once per instance; it mirrors the page order through mapPageIndex.
     */
    private final boolean rightToLeft = RadarApp.getInstance().isRtl();

    /**
     * Alert type ids in display order. buildAlertPages lays them out in sequence and opens a new
     * page whenever the current one is full.
     */
    private static final int[] alertTypeOrder = {
            0, 1, 6,
            2, 3, 5,
            7,
    };

    public static UserAlertFragment newInstance(Bundle args)
    {
        UserAlertFragment f = new UserAlertFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Only location is set here. The alert type then falls back to the last type saved in
     * preferences, and an address lookup runs because needsSearchAddress defaults to true.
     */
    public static Bundle createArguments(Location location)
    {
        Bundle  args = new Bundle(1);
        args.putParcelable("location", location);
        return args;
    }

    /**
     * Converts between a list index and a pager position; applying it twice gives back the input.
     * Example: with 3 pages in RTL, index 0 maps to 2 and 2 maps back to 0.
     */
    private int mapPageIndex(int n)
    {
        return rightToLeft ? pages.size() - 1 - n : n;
    }

    @Override
    public void onDestroy() {
        // The recognizer is created in onViewCreated, so it is released here on destroy rather
        // than with the view.
        if( speechRecognizer != null )
        {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops dictation so the microphone and audio focus are not kept while the screen is
        // hidden.
        stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the address lookup whenever no answer has arrived yet, including after
        // recreation from saved state.
        if( needsSearchAddress )
            lookupAddress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the same keys onCreate reads, so restoring and first creation share one path. The
        // text is taken from the field because alertText is only updated on send.
        outState.putParcelable("location", alertLocation);
        outState.putInt("alert_type", alertType);
        outState.putString("alert_text", textInput.getText().toString());
        outState.putParcelable("sourceLocation", sourceLocation);
        outState.putBoolean("needsSearchAddress", needsSearchAddress);
        outState.putString("address", address);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments. Bundle.EMPTY makes every read below fall back to its
        // default.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }
        if (args == null)
            args = Bundle.EMPTY;
        alertLocation = args.getParcelable("location");
        // When no alert_type key is present, as with createArguments, the type last saved in
        // preferences is used.
        alertType = args.getInt("alert_type", getLastAlertType());
        alertText = args.getString("alert_text");
        sourceLocation = args.getParcelable("sourceLocation");
        if( sourceLocation == null )
        {
            // On first creation this copies alertLocation, so the arguments must carry a location.
            sourceLocation = new Location(alertLocation);
        }
        needsSearchAddress = args.getBoolean("needsSearchAddress", true);
        address = args.getString("address");

        // Pages are rebuilt on every creation with no button selected. onViewCreated applies the
        // selection.
        buildAlertPages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notify_alert, container, false);

        // Type Buttons
        pager = (ViewPager) v.findViewById(R.id.view_pager);
        // The adapter takes its page views from pages, which onCreate has already filled.
        pager.setAdapter(pagerAdapter);

        CirclePageIndicator pageIndicator = (CirclePageIndicator)v.findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(pager);

        // Type name
        alertNameView = (AppCompatTextView)v.findViewById(R.id.alert_name);

        // address
        addressView = (AppCompatTextView)v.findViewById(R.id.text_address);

        // text
        textInput = (AppCompatEditText)v.findViewById(R.id.editText);
        textInput.setSingleLine();

        // map
        ((AppCompatButton) v.findViewById(R.id.button_map)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the map picker at the current alert location. The result arrives in
                // onActivityResult with request code 1000.
                Intent i = new Intent(requireContext(), PlaceUserMarkActivity.class);
                i.putExtra(PlaceUserMarkActivity.latitudeKey, alertLocation.getLatitude());
                i.putExtra(PlaceUserMarkActivity.longitudeKey, alertLocation.getLongitude());
                startActivityForResult(i, 1000);
            }
        });

        // mic
        micButton = (AppCompatImageButton)v.findViewById(R.id.micButton);
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts dictation after the permission check, or stops it while
                // listening.
                if( !listening )
                {
                    requestMicPermission();
                }
                else
                {
                    stopListening();
                }
            }
        });

        // send
        ((AppCompatButton) v.findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get text from field
                Editable userText = textInput.getText();
                // Trimmed text; a blank field becomes an empty string, which type 7 rejects in
                // validateAndSend.
                alertText = userText != null ? userText.toString().trim() : "";

                // Show warning if not in car
                GPSTracker tracker = GPSTracker.instance;
                // Sends directly when there is no tracker or it reports recent movement; otherwise
                // it asks for confirmation first.
                if( tracker == null || tracker.isRecentlyMoving() ) {
                    validateAndSend();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setTitleResource(R.string.warning);
                    builder.setMessageResource(R.string.not_in_car_warning);
                    builder.setPositiveButton(R.string.send_alert_cofirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            validateAndSend();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    AlertDialog dialog = builder.build();
                    ThemeUtils.showDialog(dialog);
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the restored or preferred type once views exist. This also moves the pager to
        // that type's page and sets the type name.
        selectAlertType(alertType);

        // With a saved answer the address is shown without a new lookup; otherwise the lookup
        // started in onResume fills it.
        if( !needsSearchAddress )
        {
            showAddress(address);
        }

        // Setup speech to text recognizer if its available
        if( SpeechRecognizer.isRecognitionAvailable(requireContext())) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(requireContext());
            speechRecognizer.setRecognitionListener(recognitionListener);

            // Setup recognizer
            recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 10000)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10000)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 10000);
        }
        else
        {
            // Without recognition support speechRecognizer stays null. The listening flag keeps
            // onPause from reaching it.
            micButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( requestCode == 1000 ) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Falls back to the current coordinates when the picker returns none.
                double latitude = data.getDoubleExtra(PlaceUserMarkActivity.latitudeKey, alertLocation.getLatitude());
                double longitude = data.getDoubleExtra(PlaceUserMarkActivity.longitudeKey, alertLocation.getLongitude());
                // Copies the source fix first so its other fields carry over, then overwrites only
                // the coordinates.
                alertLocation.set(sourceLocation);
                alertLocation.setLatitude(latitude);
                alertLocation.setLongitude(longitude);
                // If marker moved too much create a new alert location
                float distance = alertLocation.distanceTo(sourceLocation);
                // Beyond 10 metres, a new Location holding only latitude and longitude replaces
                // the copy. Example: a marker dragged 25 m gives distance 25 and a bare location;
                // a 4 m nudge keeps the copied fields.
                if( distance > 10 )
                {
                    alertLocation = new Location("");
                    alertLocation.setLatitude(latitude);
                    alertLocation.setLongitude(longitude);
                }
                // Refreshes the address for the newly picked spot.
                lookupAddress();
            }
        }
        else if( requestCode == 1001 )
        {
            if (resultCode == Activity.RESULT_OK) {
                // A successful result from the editor opened in showAutoCloseDialog closes this
                // screen too.
                goBack();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Alert Types
    private final AlertButtonsPage.OnAlertTypeListener buttonListener = new AlertButtonsPage.OnAlertTypeListener() {
        @Override
        public void onAlertTypeSelected(AlertTypeButton button) {
            selectAlertType(button.getAlertType());
        }
    };

    /**
     * One page of type buttons inflated from a layout. Its buttons start invisible and are filled
     * in order by addButton.
     */
    private static class AlertButtonsPage {
        private final View page;
        private final List<AlertTypeButton> buttons = new ArrayList<>();
        /**
         * The number of buttons already given a type and made visible; these are always the
         * leading entries of buttons.
         */
        private int shownCount;
        private OnAlertTypeListener listener;

        private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertTypeButton button = (AlertTypeButton) view;
                if (listener != null)
                    listener.onAlertTypeSelected(button);
            }
        };

        public int getButtonCount() { return buttons.size(); }
        public int getButtonsShown() { return shownCount; }
        public AlertTypeButton getButton(int position) { return buttons.get(position); }
        public View getView() {
            return page;
        }
        public void setListener(AlertButtonsPage.OnAlertTypeListener listener) {
            this.listener = listener;
        }


        public interface OnAlertTypeListener {
            public void onAlertTypeSelected(AlertTypeButton button);
        }

        private AlertButtonsPage(Context context) {
            // Inflated with no parent; the pager adapter attaches the view in instantiateItem.
            page = LayoutInflater.from(context).inflate(R.layout.alert_buttons_page, null);

            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            int index = 0;
            // Collects views with ids button0, button1 and so on until the first name that
            // resources cannot resolve, so the layout's button ids must run without gaps.
            while (true) {
                String id = "button" + index;
                int buttonId = resources.getIdentifier(id, "id", packageName);
                if (buttonId == 0)
                    break;

                AlertTypeButton button = (AlertTypeButton) page.findViewById(buttonId);
                button.setOnClickListener(buttonClickListener);
                // Hidden until addButton assigns a type. Unused slots stay invisible but keep
                // their space.
                button.setVisibility(View.INVISIBLE);
                buttons.add(button);
                index++;
            }
        }

        /**
         * Returns null once every slot is used. buildAlertPages checks for a full page before
         * calling, so it never gets null.
         */
        public AlertTypeButton addButton(int alertType) {
            AlertTypeButton button = null;
            if (shownCount < buttons.size()) {
                button = buttons.get(shownCount);
                button.setAlertType(alertType);
                button.setVisibility(View.VISIBLE);
                shownCount++;
            }
            return button;
        }
    }

    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page object, so a view matches only its own page's root
            // view.
            return o instanceof AlertButtonsPage && view == ((AlertButtonsPage) o).getView();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position is a pager position; mapPageIndex turns it into the list index.
            AlertButtonsPage page = pages.get(mapPageIndex(position));
            container.addView(page.getView());
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view instantiateItem added, found through the same mapping.
            container.removeView(pages.get(mapPageIndex(position)).getView());
        }
    };

    /**
     * Example: if the page layout held 6 buttons, types 0, 1, 6, 2, 3 and 5 would fill page one,
     * and type 7 would open page two with its other slots invisible.
     */
    private void buildAlertPages() {
        AlertButtonsPage current = null;
        for (int i : alertTypeOrder) {
            if (current == null || current.getButtonsShown() == current.getButtonCount()) {
                current = new AlertButtonsPage(requireContext());
                current.setListener(buttonListener);
                pages.add(current);
            }
            current.addButton(i);
        }
    }

    /**
     * Type 0 goes through a countdown dialog instead of sending at once, and type 7 needs
     * non-empty text. Every other type is sent immediately.
     */
    private void validateAndSend()
    {
        // Start alert countdown for radar fix
        if( alertType == 0 )
        {
            showAutoCloseDialog();
        }
        else if( alertType == 7 && TextUtils.isEmpty(alertText) )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitleResource(R.string.warning);
            builder.setMessageResource(R.string.error_no_commentario_nuevo_radar);
            builder.setPositiveButton(R.string.ok, null);
            // Nothing is sent; the user stays on the screen to add text.
            builder.show();
        }
        else
        {
            submitAlert();
        }
    }

    /**
     * The keys match those sendAlert reads. The screen closes right away while AlertSender handles
     * the server response.
     */
    private void submitAlert()
    {
        Bundle args = new Bundle();
        args.putParcelable("location", alertLocation);
        args.putInt("alert_type", alertType);
        args.putString("text", alertText);
        AlertSender.getInstance().sendAlert(args);
        goBack();
    }

    /**
     * Also runs on button clicks. Each call saves the type and rewrites every shown button's
     * selected state.
     */
    private void selectAlertType(int type) {
        alertType = type;
        saveLastAlertType(alertType);

        int pageIndex = -1;
        for (int n = 0; n < pages.size(); n++) {
            AlertButtonsPage p = pages.get(n);
            for (int i = 0, count = p.getButtonsShown(); i < count; i++) {
                AlertTypeButton b = p.getButton(i);
                b.setSelected(type == b.getAlertType());
                if (b.isSelected()) {
                    pageIndex = n;
                }
            }
        }
        // A type with no button leaves the pager where it is.
        if (pageIndex != -1) {
            pager.setCurrentItem(mapPageIndex(pageIndex));
        }
        // alertType indexes the alert_name string array directly, so each type id needs an entry
        // there.
        alertNameView.setText(requireContext().getResources().getStringArray(R.array.alert_name)[alertType]);
    }

    private void goBack() {
        // Leaves through the activity's back handling; does nothing once the fragment is detached.
        ComponentActivity a = getActivity();
        if( a != null )
            a.onBackPressed();
    }

    /**
     * Shows a dialog whose progress bar fills over 5 seconds. When the bar fills the dialog is
     * cancelled. Cancelling the dialog by any path sends the alert, provided the fragment is
     * resumed. The positive button instead stops the countdown and opens EditRadarActivity with
     * request code 1001.
     */
    private void showAutoCloseDialog()
    {
        ProgressBar progressBar = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.app_progress_bar));

        final AnimatorSet animatorSet = new AnimatorSet().setDuration(5000);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitleResource(R.string.dialog_send_radar_fix_title);
        builder.setMessageResource(R.string.dialog_send_radar_fix_text);
        builder.setCustomView(progressBar);
        builder.setPositiveButton(R.string.dialog_send_radar_fix_ok_autoclose_bt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                animatorSet.cancel();
                Intent i = EditRadarActivity.newIntentForLocationNamed(requireContext(), 2,
                        0, alertLocation.getLatitude(), alertLocation.getLongitude(),
                        address, alertText);
                startActivityForResult(i, 1001);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                animatorSet.cancel();
                // Only a resumed fragment sends, so a cancel that arrives while another screen is
                // on top sends nothing.
                if( getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) )
                    submitAlert();
            }
        });
        builder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The countdown starts only once the dialog is visible.
                animatorSet.start();
            }
        });

        final AlertDialog dialog = builder.build();
        animatorSet.setInterpolator(new LinearInterpolator());
        // Animates progress from the new bar's starting value to its maximum over the 5000 ms set
        // above.
        animatorSet.play(ObjectAnimator.ofInt(progressBar, "progress", progressBar.getMax()));

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Null or empty listeners mean onAnimationCancel has already run, so a countdown
                // that was stopped does not cancel the dialog again.
                List<Animator.AnimatorListener> listeners = animatorSet.getListeners();
                if( listeners != null && !listeners.isEmpty() ) {
                    animatorSet.removeAllListeners();
                    try {
                        // Cancelling rather than dismissing goes through the cancel listener,
                        // which sends the alert.
                        dialog.cancel();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animatorSet.removeAllListeners();
            }
        });

        dialog.show();
    }

    private void requestMicPermission()
    {
        // Asks the current activity for the microphone permission; the callback receives a
        // PackageManager result or -2.
        BaseActivity.getCurrent().requestPermission(Manifest.permission.RECORD_AUDIO, new BaseActivity.PermissionCallback() {
            @Override
            public void onResult(int result) {
                AlertDialog.Builder builder = null;
                switch( result ) {
                    case PackageManager.PERMISSION_GRANTED:
                        startListening();
                        break;
                    // A plain denial does nothing.
                    case PackageManager.PERMISSION_DENIED:
                        break;
                    // For -2, a dialog offers to open the app's details page in system settings.
                    case -2:
                        builder = new AlertDialog.Builder(BaseActivity.getCurrent());
                        builder.setMessageResource(R.string.permission_always_denied_warning);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Handler handler = new Handler(Looper.getMainLooper());
                                // Settings are opened from a runnable posted to the main looper,
                                // on the activity that is current when it runs.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.bridemex.radarbot", null));
                                        BaseActivity.getCurrent().startActivity(intent);
                                    }
                                });
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        break;
                }
                // The title and non-cancelable flag are set here so that any case which built a
                // dialog shares them.
                if( builder != null )
                {
                    builder.setTitleText(requireContext().getString(R.string.permision_warning));
                    builder.setCancelable(false);
                    final AlertDialog dialog = builder.build();
                    dialog.show();
                }
            }
        });
    }

    // Speech to text recognition methods

    private void startListening() {
        // Order matters: focus is taken and the button disabled before the recognizer starts.
        // onReadyForSpeech later re-enables the button in red.
        if( listening )
            return;

        requestAudioFocus();
        setListeningState(1);
        listening = true;
        speechRecognizer.startListening(recognizerIntent);
    }

    private void stopListening() {
        // Returns early when not listening, so onPause, onEndOfSpeech and onError can all call
        // this without stopping twice or releasing focus twice.
        if( !listening )
            return;
        speechRecognizer.stopListening();
        setListeningState(0);
        listening = false;
        abandonAudioFocus();
    }


    /**
     * Stored in the default shared preferences so the next new screen preselects this type.
     */
    private void saveLastAlertType(int type)
    {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit()
                .putInt("last_selected_alert_type", type)
                .apply();
    }

    private int getLastAlertType()
    {
        // Returns 0 when nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getInt("last_selected_alert_type", 0);
    }

    private void lookupAddress()
    {
        // The callback writes fields and the address view. needsSearchAddress clears only when a
        // response arrives, so onResume retries until then.
        RadarServerApi.getAddress(alertLocation.getLatitude(), alertLocation.getLongitude(), new RadarServerApi.ResponseCallback() {
            @Override
            public void onResponse(JSONObject json, ApiError error) {
                String addr = null;
                // On error addr stays null and the not-found text is shown; the lookup still
                // counts as done, so no retry follows.
                if( error == null )
                {
                    // A missing address key also yields null.
                    addr = json.optString("address", null);
                }
                showAddress(addr);
                needsSearchAddress = false;
            }
        });
    }

    /**
     * Also records the value so onSaveInstanceState can keep it.
     */
    private void showAddress(String addr)
    {
        address = addr;
        if( address != null ) {
            addressView.setText(address);
        }
        else
        {
            addressView.setText(R.string.no_address_found);
        }
    }

    private void requestAudioFocus()
    {
        AudioManager am = (AudioManager)requireContext().getSystemService(Context.AUDIO_SERVICE);
        // API 19 and later request exclusive transient focus; older versions fall back to plain
        // transient focus.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
        else
        {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    private void abandonAudioFocus()
    {
        AudioManager am = (AudioManager)requireContext().getSystemService(Context.AUDIO_SERVICE);
        // Releases the focus taken with the same null listener in requestAudioFocus.
        am.abandonAudioFocus(null);
    }

    /**
     * State 0 leaves the button enabled and blue, 1 disables it and keeps it blue, and 2 enables
     * it in red; any other value changes nothing.
     */
    private void setListeningState(int state)
    {
        int blue = requireContext().getResources().getColor(R.color.button_blue);
        int red = requireContext().getResources().getColor(R.color.button_red);
        switch( state ) {
            case 0:
                micButton.setEnabled(true);
                SkinUtils.tintView(micButton, blue);
                break;
            case 1:
                micButton.setEnabled(false);
                SkinUtils.tintView(micButton, blue);
                break;
            case 2:
                micButton.setEnabled(true);
                SkinUtils.tintView(micButton, red);
                break;
        }
    }

    private final RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            // Re-enables the button in red so a tap can stop dictation.
            setListeningState(2);
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            // Ends the session when speech ends. The final results callback is empty, so only
            // partial results reach the text field.
            stopListening();
        }

        @Override
        public void onError(int error) {
            stopListening();
        }

        @Override
        public void onResults(Bundle results) {

        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            // Shows the top candidate, replacing any text already in the field.
            ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if( matches != null && matches.size() > 0 ) {
                String result = matches.get(0);
                textInput.setText(result);
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    };
}
