/*
 * Shows a dialog that cannot be cancelled, whose single button calls loadAd on an AdLoader and
 * then finishes the app. The loader is not put in a Bundle. Instead it is stored in the default
 * Registry, and only the returned int key is kept under "lm": in the arguments at construction and
 * in the saved state on each save. onCreate takes the loader back using the key from whichever
 * bundle applies.
 */
package com.bridemex.radarbot.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.renroren.util.AdLoader;
import com.renroren.util.Registry;
import com.bridemex.radarbot.DialogFragmentBase;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.ui.alert.AlertDialog;

public class HackVersionDialogFragment extends DialogFragmentBase {
    private AdLoader target;

    /**
     * Needed so the framework can re-create the fragment, in which case target is restored from
     * the saved-state key.
     */
    public HackVersionDialogFragment() {
    }

    public HackVersionDialogFragment(AdLoader loader) {
        Bundle args = new Bundle();
        args.putInt("lm", Registry.getDefault().store(loader));
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without saved state, the key is read from the bundle that getArguments() returns.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();
        // Precondition: the fragment was built with the AdLoader constructor or restored from
        // saved state, because the key is read from one of those two bundles.
        target = (AdLoader)Registry.getDefault().take(savedInstanceState.getInt("lm"));
        setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The loader is stored again on every save, so a re-created fragment can take it back
        // using the new key.
        outState.putInt("lm", Registry.getDefault().store(target));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder ab = new AlertDialog.Builder(requireContext());
        ab.setImageResource(R.drawable.i_version_pirata);
        ab.setTitleResource(R.string.hack_version_title);
        ab.setMessageResource(R.string.hack_version_text);
        ab.setPositiveButton(R.string.hack_googleplay_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                target.loadAd(requireContext());
                RadarApp.getInstance().finishApp();
            }
        });
        return ab.build();
    }
}
