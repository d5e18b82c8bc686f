/*
 * Preference-screen counterpart of the plain fragment base, with the same broadcast receiver,
 * back-press default and parent lookup. Its onPause and onResume mark paused or resumed regardless
 * of menu visibility, while setMenuVisibility still marks on changes made while resumed, and
 * isMarkedResumed exposes the flag. Launching an activity adds the intent's flag to the host's
 * leaveFlags but does not call addScreenFlag. It is abstract, leaving preference inflation to
 * subclasses.
 */
package com.bridemex.radarbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;

public abstract class ProAwarePreferenceFragment extends PreferenceFragmentCompat implements ProAware, BackPressHandler {

    /**
     * Null when there is no parent or it is not a NavigationFragment, so callers must check.
     */
    public NavigationFragment getNavigationFragment() {
        Fragment fragment = getParentFragment();
        if( fragment instanceof NavigationFragment) {
            return (NavigationFragment) fragment;
        }

        return null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private boolean resumed;

    private BroadcastReceiver proUpgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onProUpgradeMessage();
        }
    };
    
    /**
     * Reports the flag set by markResumed and markPaused, which need not match isResumed(): a
     * resumed fragment whose menu was hidden is marked paused.
     */
    public boolean isMarkedResumed() {
        return resumed;
    }

    public void markPaused() {
        resumed = false;
    }

    public void markResumed() {
        resumed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the same host-based LocalBroadcastManager must
        // be used for both.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(proUpgradeReceiver);
    }

    @Override
    public void startActivity(Intent intent) {
        FragmentActivity activity = getActivity();
        if( activity instanceof BaseActivity ) {
            BaseActivity baseActivity = (BaseActivity) activity;
            // Unlike the plain fragment base, only leaveFlags is updated here and addScreenFlag is
            // not called.
            baseActivity.leaveFlags |= BaseActivity.getIntentFlag(intent);
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        FragmentActivity activity = getActivity();
        if( activity instanceof BaseActivity ) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.leaveFlags |= BaseActivity.getIntentFlag(intent);
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance( getActivity() ).registerReceiver( proUpgradeReceiver, new IntentFilter( "ProUpgradeMessage" ) );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Guarded so an already-paused screen is not marked twice.
        if( resumed ) {
            markPaused();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Menu visibility is ignored here, so a hidden preference screen that resumes is still
        // marked resumed.
        if( !resumed ) {
            markResumed();
        }
    }

    private boolean ownMenuVisible = true;

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        boolean oldVisible = ownMenuVisible;
        ownMenuVisible = menuVisible;
        super.setMenuVisibility(menuVisible);
        // Visibility changes still mark paused or resumed, but only while the fragment is resumed.
        // The old value is its own (isMenuVisible also reads the parent's, hidden first).
        if( menuVisible != oldVisible && isResumed() ) {
            if( menuVisible )
                markResumed();
            else
                markPaused();
        }
    }

    /**
     * Empty hook run on each "ProUpgradeMessage" broadcast; subclasses override it.
     */
    public void onProUpgradeMessage() {

    }
}
