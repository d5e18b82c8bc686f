/*
 * Checks that darker keeps the pair's alpha of 100. It expects each RGB byte of the start colour
 * at four fifths: C8, 64, 32 become A0, 50, 28.
 */
package app.paint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPairTest {

    @Test
    public void darkerKeepsThePairsAlpha() {
        ColorPair pair = new ColorPair(0xFFC86432, 0xFF6432C8);
        pair.setAlpha(100);
        ColorPair darker = pair.darker();
        assertEquals(100, darker.getAlpha());
        assertEquals(0xFFA05028, darker.getStartColor());
    }
}
