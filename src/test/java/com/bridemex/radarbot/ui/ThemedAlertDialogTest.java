/*
 * Shows a ThemedAlertDialog built from the application context, then checks that it is showing and
 * that its theme resolves windowIsFloating to true.
 */
package com.bridemex.radarbot.ui;

import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemedAlertDialogTest {
    @Test
    public void showsWithTheAppAlertStyle() {
        ThemedAlertDialog dialog = new ThemedAlertDialog(RuntimeEnvironment.getApplication());
        dialog.setContentView(new TextView(dialog.getContext()));
        dialog.show();

        TypedValue floating = new TypedValue();
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.windowIsFloating, floating, true);
        assertTrue(dialog.isShowing());
        // For a boolean attribute, TypedValue.data is nonzero when the value is true.
        assertTrue(floating.data != 0);
    }
}
