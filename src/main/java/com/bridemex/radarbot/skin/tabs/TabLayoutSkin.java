/*
 * Skin for a weakly held TabLayout that paints the selected-tab indicator, the tab icons and the
 * tab text in the one skin color.
 */
package com.bridemex.radarbot.skin.tabs;

import android.os.Build;

import com.google.android.material.tabs.TabLayout;
import com.bridemex.radarbot.skin.SkinUtils;
import com.bridemex.radarbot.skin.WeakSkinTarget;

public class TabLayoutSkin extends WeakSkinTarget<TabLayout> {

    public TabLayoutSkin( TabLayout tl ) {
        super( tl );
    }

    @Override
    protected void applyColor( int color, TabLayout tl )
    {
        if (tl == null)
            return;

        tl.setSelectedTabIndicatorColor( color );
        tl.setTabIconTint( SkinUtils.createColorStateList( color ) );
        // Normal and selected text get the same color, so the text no longer shows which tab is
        // selected; the indicator still does.
        tl.setTabTextColors(color, color);

        // Before Lollipop, each tab's custom view background is tinted as well; a tab without a
        // custom view passes null, which tintView ignores.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            for( int i = 0; i < tl.getTabCount( ); i++ ){
                TabLayout.Tab tab = tl.getTabAt( i );
                if( tab != null ){
                    SkinUtils.tintView( tab.getCustomView(), color );
                }
            }
        }
    }
}
