/*
 * Shows a radar alert's name, label and reliability in a map panel, with buttons to confirm it,
 * report a problem or share it. setupView fills the views and paints the reliability level already
 * stored in radar.slot. For type-1 radars it then asks the server for a fresh score, which
 * rewrites slot and repaints. Confirming sends the vote with sendCallback, and buttons stay
 * unclickable until the reply arrives. On success the radar id goes into a process-wide set, so
 * confirm and problem stay disabled even in panels opened later for the same radar. On failure an
 * error dialog is shown.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renroren.util.ColorUtils;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarServerApi;
import com.bridemex.radarbot.ThemeUtils;
import com.bridemex.radarbot.ViewPanel;
import com.bridemex.radarbot.data.AlertIcons;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.map.RadarMarker;
import com.bridemex.radarbot.skin.SkinUtils;
import com.bridemex.radarbot.ui.alert.AlertDialog;
import com.bridemex.radarbot.ui.alert.AlertParams;
import com.bridemex.radarbot.useralerts.EditRadarActivity;
import common.web.api.ApiError;
import lib.common.ui.ToastMessage;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class RadarInfoDialog extends ViewPanel {
    /**
     * Cast from the marker's data in the constructor. Its slot field holds the reliability level
     * and is written by loadReliability.
     */
    final RadarAlert radar;
    private View header;

    private TextView reliabilityText;
    private ReliabilityBarView reliabilityBar;

    protected Button confirmButton;
    protected Button problemButton;
    protected Button shareButton;
    /**
     * Shared by every panel for the life of the process and keyed by radar.id. A panel
     * opened for an id already in the set starts with its buttons disabled.
     */
    private static final HashSet<Integer> sentRadarIds = new HashSet<Integer>();

    /**
     * Clicking is restored before anything else, so a failed send leaves the buttons usable for a
     * retry. Reliability is reloaded only while the panel still has a context.
     */
    private final RadarServerApi.ResponseCallback sendCallback = new RadarServerApi.ResponseCallback() {
        @Override
        public void onResponse(JSONObject data, ApiError error) {
            setButtonsClickable(true);
            if (error == null) {
                sentRadarIds.add(radar.id);
                disableButtons();
                if (getContext() != null) {
                    ToastMessage.make(getContext(), R.string.score_sent, Toast.LENGTH_LONG).show();
                    loadReliability();
                }
            }
            else {
                showError();
            }
        }
    };

    public RadarInfoDialog(RadarMarker marker) {
        super(marker);
        this.radar = (RadarAlert) marker.getData();
    }

    /**
     * Runs only for type-1 radars. A slot of 0 is set to 1 before the request, matching the level
     * the view already shows for 0. The server's "reliability" value (0 when absent) is turned
     * into a level by ThemeUtils. If parsing throws, slot is reset to 0. Request errors leave slot
     * unchanged and are ignored.
     */
    private void loadReliability() {
        if (radar.type != 1) {
            return;
        }

        if (radar.slot == 0) {
            radar.slot = 1;
        }

        RadarServerApi.getMobileRadarReliability(radar, new RadarServerApi.ResponseCallback() {
            @Override
            public void onResponse(JSONObject data, ApiError error) {
                if (error == null) {
                    try {
                        Log.d("Reliability", data.toString());
                        float reliability = (float) data.optDouble("reliability", 0);
                        radar.slot = ThemeUtils.getReliabilityLevel(reliability);
                        updateReliabilityView();
                    }
                    catch (Exception _e) {
                        radar.slot = 0;
                    }

                }
            }
        });
    }

    /**
     * Slot 0 is shown as level 1, so the same level picks both the color and the index into the
     * reliability string array. For example, slot 0 gives level 1 and reads array item 1. The
     * header is tinted with the color at 0.75 brightness, while the text and bar use the full
     * color.
     */
    private void updateReliabilityView() {
        if (getContext() == null) {
            return;
        }

        int reliabilityLevel = radar.slot != 0 ? radar.slot : 1;
        int headerColor = ThemeUtils.getReliabilityColor(reliabilityLevel);
        SkinUtils.tintView(header, ColorUtils.scaleBrightness(headerColor, 0.75f));

        // The level must be a valid index into R.array.reliability, or this throws.
        String reliabilityDescription = getContext().getResources().getStringArray(R.array.reliability)[reliabilityLevel];
        reliabilityText.setText(getContext().getString(R.string.reliability_fmt, reliabilityDescription));
        reliabilityText.setTextColor(ThemeUtils.getReliabilityColor(reliabilityLevel));
        reliabilityBar.setLevel(reliabilityLevel, true);
    }

    /**
     * The change is posted through the view's message queue rather than applied at once. The share
     * button is left enabled.
     */
    protected void disableButtons() {
        getView().post(new Runnable() {
            @Override
            public void run() {
                confirmButton.setEnabled(false);
                SkinUtils.tintView(confirmButton, Color.LTGRAY);

                problemButton.setEnabled(false);
                SkinUtils.tintView(problemButton, Color.LTGRAY);
            }
        });
    }

    /**
     * The icon is rendered with 'a' and saved as a PNG named after the display text. Null is
     * returned when rendering gives no bitmap, and share passes that null on.
     */
    protected File createShareImage() {
        Bitmap alertIcon = AlertIcons.render('a', radar);
        if (alertIcon != null) {
            return ThemeUtils.saveBitmap(getContext(), alertIcon, radar.getDisplayText() + ".png", Bitmap.CompressFormat.PNG);
        }
        else {
            return null;
        }
    }

    /**
     * Clicks stay blocked until sendCallback restores them.
     */
    protected void confirm() {
        setButtonsClickable(false);
        RadarServerApi.confirmRadar(radar, true, sendCallback);
    }

    /**
     * The intent is built with the panel's context but started from the current BaseActivity.
     */
    protected void reportProblem() {
        Context ctx = BaseActivity.getCurrent();
        Intent intent = EditRadarActivity.newIntentForAlert(getContext(), radar);
        ctx.startActivity(intent);
    }

    /**
     * Builds the message, display text, optional ": label", a blank line, and a literal "%s" left
     * for ThemeUtils.shareImage. For example, display text "X" with label "Main St" gives
     * "message\nX: Main St\n\n%s". The radar id goes along as the "radar_id" extra.
     */
    protected void share() {
        Context ctx = getContext();
        StringBuilder text = new StringBuilder(ctx.getString(R.string.share_radar_message));
        text.append('\n');
        text.append(radar.getDisplayText());
        if (!TextUtils.isEmpty(radar.label)) {
            text.append(": ");
            text.append(radar.label);
        }
        text.append('\n');
        text.append("\n%s");

        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("radar_id", String.valueOf(radar.id));

        ThemeUtils.shareImage(getContext(), text.toString(), createShareImage(), extraParams);
    }

    /**
     * Does nothing once the panel has no context.
     */
    protected void showError() {
        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCloseButtonMode(AlertParams.CLOSE_MODE_HIDDEN);
        builder.setTitleResource(R.string.error);
        builder.setMessageResource(R.string.service_error);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.radar_info, container, false);
    }

    @Override
    protected void setupView(View rootView) {
        header = rootView.findViewById(R.id.header);

        TextView text = (TextView) rootView.findViewById(R.id.text_name);
        text.setText(radar.getDisplayText());

        text = (TextView) rootView.findViewById(R.id.text_address);
        text.setText(radar.label);

        reliabilityText = (TextView) rootView.findViewById(R.id.text_reliability);
        reliabilityBar = (ReliabilityBarView) rootView.findViewById(R.id.reliability_bar);
        // The stored level is painted first, and the server fetch that follows may repaint it.
        updateReliabilityView();

        loadReliability();

        confirmButton = (Button) rootView.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        problemButton = (Button) rootView.findViewById(R.id.button_problem);
        problemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportProblem();
            }
        });

        shareButton = (Button) rootView.findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // Types 1 and 11 get the "not exists" label, all others "report problem". The label must
        // be set before styleButton reads it.
        int problemText = radar.type == 1 || radar.type == 11
                ? R.string.not_exists : R.string.report_problem;
        problemButton.setText(problemText);

        styleButton(confirmButton);
        styleButton(problemButton);
        styleButton(shareButton);

        // A radar already confirmed in this process opens with confirm and problem disabled.
        if (sentRadarIds.contains(radar.id)) {
            disableButtons();
        }
    }

    // labels that can wrap (contain a space or line break) get two lines
    private void styleButton(Button button) {
        CharSequence text = button.getText();
        int spaceIndex = text.toString().indexOf(' ');
        int carriageIndex = text.toString().indexOf('\n');
        // The non-short-circuit | evaluates both tests, which gives the same result as ||. For
        // example, "Not exists" has a space and gets 2 lines.
        int maxLines = (spaceIndex != -1 | carriageIndex != -1) ? 2 : 1;
        button.setMaxLines(maxLines);
    }

    /**
     * Unlike disableButtons, this keeps the buttons' look and only blocks clicks. The share button
     * is unaffected.
     */
    protected void setButtonsClickable(boolean clickable) {
        confirmButton.setClickable(clickable);
        problemButton.setClickable(clickable);
    }
}
