/*
 * Decides when to ask for an app rating and shows the rating and feedback dialogs. The singleton
 * must be created with initialize before getInstance, which throws otherwise. The run count and a
 * timestamp live in SharedPreferences. countRun increments the count, and showRating records the
 * time whenever it actually displays the dialog. The rating dialog opens the store page, or from
 * its neutral button a feedback dialog that sends an email.
 */
package com.bridemex.radarbot.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ThemeUtils;
import com.bridemex.radarbot.ui.alert.AlertDialog;

import java.util.concurrent.TimeUnit;

public class AppRating {
    // Rating is offered after 3 runs and at least 3 days since the dialog was last shown

    private static AppRating instance;
    /**
     * Holds run_count and last_time_open; edits are committed with apply, so the writes happen
     * asynchronously.
     */
    private SharedPreferences prefs;

    private AppRating(Context context) {
        prefs = context.getSharedPreferences("com.renroren.AppRating", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call creates the instance; later calls, even with other contexts, are
     * ignored.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new AppRating(context);
        }
    }

    private boolean hasMinRuns() {
        return getRunCount() >= 3;
    }

    public static AppRating getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppRating.initialize() not called.");
        }

        return instance;
    }

    /**
     * When no timestamp exists yet, the current time is stored first, so the day count starts at
     * the first check rather than at install.
     */
    private long getLastOpenTime() {
        if (!prefs.contains("last_time_open"))
            recordOpenTime();

        return prefs.getLong("last_time_open", 0);
    }

    private int getRunCount() {
        return prefs.getInt("run_count", 0);
    }

    private void incrementRunCount() {
        final int newRunCount = getRunCount() + 1;
        prefs.edit().putInt("run_count", newRunCount).apply();
    }

    private void recordOpenTime() {
        prefs.edit().putLong("last_time_open", System.currentTimeMillis()).apply();
    }

    public void countRun() {
        incrementRunCount();
    }

    public void showFeedbackDialog(final Context context) {
        final EditText input = (EditText) LayoutInflater.from(context).inflate(R.layout.edit_text, null);
        // The typed feedback is capped at 100 characters and 4 visible lines.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        input.setMaxLines(4);
        input.setHint(R.string.feedback_hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setImageResource(R.drawable.i_no_te_gusta_radarbot);
        builder.setHideImageInLandscape(true);
        builder.setTitleResource(R.string.feedback_title);
        builder.setMessageResource(R.string.feedback_message);
        builder.setCustomView(input);

        builder.setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; the
                // typed text becomes the message body.
                Intent email = new Intent(Intent.ACTION_SENDTO)
                        .setData(Uri.parse("mailto:"))
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)})
                        .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject) + " [ref. suggestion]")
                        .putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(email);
            }
        });
        builder.show();
    }

    public boolean askForRating(Context context) {
        return showRating(context, false);
    }

    /**
     * Integer division rounds down to whole days: 71 hours gives 2 and fails, while 72 hours gives
     * 3 and passes.
     */
    private boolean hasDaysPassed() {
        long now = System.currentTimeMillis();
        return ((now - getLastOpenTime()) / TimeUnit.DAYS.toMillis(1)) >= 3;
    }

    /**
     * force skips the run and time checks. The method returns true only when the dialog is
     * actually shown.
     */
    public boolean showRating(Context context, boolean force) {
        boolean isShowingDialog = force || shouldShowRating();
        if (!isShowingDialog) {
            // Nothing to do
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setImageResource(R.drawable.i_te_gusta_radarbot);
        builder.setTitleResource(R.string.rating_title);

        builder.setPositiveButton(R.string.rating_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ThemeUtils.openPlayStore(context);
            }
        });
        builder.setPositiveButtonIcon(R.drawable.emoji_smile, 2);

        builder.setNeutralButton(R.string.rating_neutral_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showFeedbackDialog(context);
            }
        });
        builder.setNeutralButtonIcon(R.drawable.emoji_sad, 2);
        builder.setButtonLayout(2);

        builder.show();
        // Resetting the timestamp after showing starts a new three-day wait before the next
        // automatic prompt.
        recordOpenTime();
        return true;
    }

    /**
     * Both conditions must hold, e.g. 5 runs with only 1 day since the last prompt returns false.
     */
    public boolean shouldShowRating() {
        return hasMinRuns() && hasDaysPassed();
    }
}
