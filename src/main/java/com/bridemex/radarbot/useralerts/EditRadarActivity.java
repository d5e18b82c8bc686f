/*
 * Hosts the radar-alert editing screen, which is an EditRadarFragment filling the activity's
 * content area. The static factories build an Intent with the fragment's argument Bundle under the
 * "args" extra, made either from an existing RadarAlert or from type, speed limit, coordinates and
 * an optional name and address. onCreate reads that Bundle back and hands it to
 * EditRadarFragment.newInstance.
 */
package com.bridemex.radarbot.useralerts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.data.RadarAlert;

public class EditRadarActivity extends BaseActivity {

    public static Intent newIntentForAlert(Context context, RadarAlert radarAlert)
    {
        Intent intent = new Intent(context, EditRadarActivity.class);
        Bundle args = EditRadarFragment.createArgs(radarAlert);
        intent.putExtra("args", args);
        return intent;
    }

    public static Intent newIntentForLocation(Context context, int radarType, int speedLimit, double latitude, double longitude)
    {
        // Delegates with a null name and address, so both location factories build their arguments
        // the same way.
        return newIntentForLocationNamed(context, radarType, speedLimit, latitude, longitude, null, null);

    }

    public static Intent newIntentForLocationNamed(Context context, int radarType, int speedLimit, double latitude, double longitude, String name, String address)
    {
        Intent intent = new Intent(context, EditRadarActivity.class);
        Bundle args = EditRadarFragment.createArgs(radarType, speedLimit, latitude, longitude, name, address);
        intent.putExtra("args", args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped when the activity is recreated, because the fragment manager restores the
        // fragment it saved and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getBundleExtra("args");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, EditRadarFragment.newInstance(args));
            transaction.commit();
        }
    }
}
