/*
 * Checks the home screen's first start and its tab strip: the title, the two tabs shown without
 * GPU support, the features overlay that Close hides, and that a tab tap moves the pager and
 * recolours the strip.
 */
package com.midato.cpumeter;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midato.cpumeter.utilities.SC;

import org.junit.Test;

public class HomeScreenTest extends AppTest {

    @Test
    public void firstStartShowsTabsUnderTheFeaturesOverlay() {
        // A plain launch, unlike launchPastFirstStart, leaves the first-start overlay showing, so
        // its text can be found.
        TheActivity activity = host.launch();

        assertEquals("CPU Meter", activity.getSupportActionBar().getTitle().toString());
        LinearLayout strip = activity.findViewById(R.id.strip_items);
        assertEquals(2, strip.getChildCount());
        assertEquals("CPU", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Info", ((TextView) strip.getChildAt(1)).getText().toString());
        assertShows("SoC temperature");

        host.tap("Close");
        // The pump lets the overlay's hiding finish before its text is checked.
        host.pump(300);
        assertHidden("SoC temperature");
    }

    @Test
    public void tappingATabSwitchesPageAndColours() {
        TheActivity activity = launchPastFirstStart();
        LinearLayout strip = activity.findViewById(R.id.strip_items);

        // Tapping the second tab must move the pager to index 1 and repaint the strip behind the
        // tabs.
        strip.getChildAt(1).performClick();
        host.pump(500);

        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.tabs);
        assertEquals(1, pager.getCurrentItem());
        // Without GPU support the second tab takes the Info page's green.
        assertEquals(SC.Color.GREEN, ((ColorDrawable) activity.findViewById(R.id.pager_strip).getBackground()).getColor());
    }
}
