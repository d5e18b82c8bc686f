package com.bridemex.radarbot.ui.alert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.activity.ComponentActivity;

import com.bridemex.radarbot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
    @Test
    public void buttonsGivenOnlyTheirWordShowIt() {
        ComponentActivity activity = Robolectric.setupActivity(ComponentActivity.class);
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessageText("Saved")
                .setPositiveButton(R.string.ok).setNeutralButton(R.string.cancel).show();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }
}
