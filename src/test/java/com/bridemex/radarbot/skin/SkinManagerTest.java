/*
 * Checks that SkinManager.setColor still reaches a plain Skinnable after the referent of an
 * earlier-registered WeakSkinTarget has been garbage collected. The test drops the only strong
 * reference to that referent, forces collection, sets magenta, and expects the Skinnable
 * registered after it to receive the color.
 */
package com.bridemex.radarbot.skin;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class SkinManagerTest {
    @Test
    public void aTargetWhoseObjectIsGoneLetsTheNextTargetTakeTheColor() {
        SkinManager skin = SkinManager.getInstance();
        // The referent is held in an array so that the strong reference can be cleared later while
        // the weak target and the probe keep only weak references to it.
        Object[] object = {new Object()};
        WeakReference<Object> probe = new WeakReference<>(object[0]);
        WeakSkinTarget<Object> gone = new WeakSkinTarget<Object>(object[0]) {
            @Override
            protected void applyColor(int color, Object o) { }
        };
        int[] given = {0};
        Skinnable next = color -> given[0] = color;
        skin.register(gone);
        skin.register(next);

        object[0] = null;
        // System.gc() is only a hint, so it is repeated until the probe clears, up to 50 tries.
        for (int i = 0; i < 50 && probe.get() != null; i++)
            System.gc();
        skin.setColor(Color.MAGENTA, true);

        assertEquals(Color.MAGENTA, given[0]);
        skin.unregister(next);
        skin.unregister(gone);
    }
}
