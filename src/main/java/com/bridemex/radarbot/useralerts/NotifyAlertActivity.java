/*
 * Shows UserAlertFragment full-screen for a given Location. newIntentForLocation packs the
 * fragment's arguments under the "args" extra, and onCreate passes them back to
 * UserAlertFragment.newInstance.
 */
package com.bridemex.radarbot.useralerts;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.bridemex.radarbot.BaseActivity;

public class NotifyAlertActivity extends BaseActivity {

    public static Intent newIntentForLocation(Context context, Location location)
    {
        Intent intent = new Intent(context, NotifyAlertActivity.class);
        Bundle args = UserAlertFragment.createArguments(location);
        intent.putExtra("args", args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment instead of adding a second one.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getBundleExtra("args");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, UserAlertFragment.newInstance(args));
            transaction.commit();
        }
    }

}
