/*
 * Shows a new AlertsFragment via replaceFragment, only when no saved state is being restored.
 */
package com.bridemex.radarbot;

import android.os.Bundle;

public class AlertsActivity extends NavigationFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null){
			replaceFragment(new AlertsFragment());
		}
	}
}
