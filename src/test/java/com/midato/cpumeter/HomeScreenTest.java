package com.midato.cpumeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void startShowsHomeWithTabs() {
        TheActivity activity = Robolectric.buildActivity(TheActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout strip = activity.findViewById(R.id.strip_items);
        assertNotNull(strip);
        assertEquals(2, strip.getChildCount());
        assertEquals("CPU", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Info", ((TextView) strip.getChildAt(1)).getText().toString());
    }
}
