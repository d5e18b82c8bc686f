/*
 * Uses the project's AlertDialog with the dialog_progress layout, makes it non-cancellable, and
 * passes the indeterminate, max and progress settings on to its ProgressBar.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.widget.ProgressBar;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ui.alert.AlertDialog;

public class ProgressDialog extends AlertDialog {
    private ProgressBar progressBar;

    public ProgressDialog(Context context) {
        super(context, R.layout.dialog_progress);
        setCancelable(false);
        // dialog_progress must contain a ProgressBar with id progress_bar, because all three
        // setters use this field.
        progressBar = (ProgressBar)getContentView().findViewById(R.id.progress_bar);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
