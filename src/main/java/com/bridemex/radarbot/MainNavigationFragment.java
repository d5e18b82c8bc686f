/*
 * Navigation container whose root screen is the settings fragment, added only on fresh creation,
 * not on restore.
 */
package com.bridemex.radarbot;

import android.os.Bundle;

public class MainNavigationFragment extends NavigationFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            replaceFragment(new SettingsFragment());
        }
    }
}
