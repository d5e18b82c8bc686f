/*
 * Base fragment that keeps its own paused/resumed flag, listens for a local "ProUpgradeMessage"
 * broadcast, and tags its host activity before launching other activities. The flag follows both
 * the lifecycle callbacks and menu visibility, so a fragment that is resumed but has its menu
 * hidden counts as paused. The receiver is registered in onCreate, unregistered in onDestroy, and
 * forwards each broadcast to onProUpgradeMessage, which subclasses override.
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

public class ProAwareFragment extends Fragment implements ProAware, BackPressHandler {

    /**
     * True between markResumed and markPaused; onPause and onResume read it so each transition is
     * marked only once.
     */
    private boolean resumed;

    /**
     * Every matching broadcast calls onProUpgradeMessage on the main flow of this fragment.
     */
    private BroadcastReceiver proUpgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onProUpgradeMessage();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must use the same LocalBroadcastManager as onCreate, which relies on getActivity() still
        // returning the host here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(proUpgradeReceiver);
    }

    @Override
    public void startActivity(Intent intent) {
        FragmentActivity activity = getActivity();
        if( activity instanceof BaseActivity ) {
            BaseActivity baseActivity = (BaseActivity) activity;
            // Adds the flag derived from the intent to the host's leaveFlags and calls
            // addScreenFlag before leaving; a host that is not a BaseActivity launches without
            // either step.
            baseActivity.leaveFlags |= BaseActivity.getIntentFlag(intent);
            baseActivity.addScreenFlag();
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        FragmentActivity activity = getActivity();
        if( activity instanceof BaseActivity ) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.leaveFlags |= BaseActivity.getIntentFlag(intent);
            baseActivity.addScreenFlag();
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

        // Only a visible fragment marks itself paused here; a hidden one is left to
        // setMenuVisibility.
        if( isMenuVisible() && resumed ) {
            markPaused();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A hidden fragment stays marked paused on resume and is marked resumed later, when
        // setMenuVisibility(true) arrives while it is resumed.
        if( isMenuVisible() && !resumed ) {
            markResumed();
        }
    }

    private boolean ownMenuVisible = true;

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        boolean oldVisible = ownMenuVisible;
        ownMenuVisible = menuVisible;
        super.setMenuVisibility(menuVisible);
        // Visibility changes count only while the fragment is resumed. The check against its own
        // old value (isMenuVisible also reads the parent's) stops repeated calls from marking twice.
        if( menuVisible != oldVisible && isResumed() ) {
            if( menuVisible )
                markResumed();
            else
                markPaused();
        }
    }

    /**
     * Empty hook run by the receiver on each "ProUpgradeMessage" broadcast; subclasses override it
     * to react.
     */
    public void onProUpgradeMessage() {

    }

    /**
     * Returns the parent only when it is a NavigationFragment, otherwise null, including for a
     * fragment with no parent.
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
        // Returns false by default; subclasses override to claim the event.
        return false;
    }

    public void markPaused() {
        resumed = false;
    }

    public void markResumed() {
        resumed = true;
    }

}
