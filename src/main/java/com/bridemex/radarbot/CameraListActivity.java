/*
 * Hosts the camera browser and opens it at the list of states only when not recreated from saved
 * state.
 */
package com.bridemex.radarbot;

import android.os.Bundle;

public class CameraListActivity extends NavigationFragment {

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        if (saveInstanceState == null) {
            replaceFragment(CameraListFragment.newStateListFragment());
        }
    }
}
