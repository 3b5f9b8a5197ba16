/*
 * Thin wrapper over the design library's TabLayout that offers setDistributeEvenly,
 * setCustomTabColorizer and setViewPager, each mapped onto one or two TabLayout calls.
 */
package galrotro.bt;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Abas sobre o TabLayout da biblioteca de design, com as chamadas que a MainActivity usa.
 */
public class SlidingTabLayout extends TabLayout {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDistributeEvenly(boolean distribuir) {
        setTabMode(MODE_FIXED);
        // Tabs are always fixed; true stretches them to fill the width, and false centres them.
        setTabGravity(distribuir ? GRAVITY_FILL : GRAVITY_CENTER);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        // Only position 0 is asked, once, and its colour becomes the indicator colour for every
        // tab.
        setSelectedTabIndicatorColor(colorizer.getIndicatorColor(0));
    }

    public void setViewPager(ViewPager pager) {
        setupWithViewPager(pager);
    }
}
