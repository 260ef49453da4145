/*
 * Drives the home screen's pages inside the shared test host and checks what they display. The CPU
 * page shows service samples, the GPU page shows a hand-made sample, and the Info page shows the
 * device's SoC and battery figures. Each test first passes the first-start screen, then pumps the
 * host so queued work and timed samples run before it asserts on the visible texts.
 */
package com.midato.cpumeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.LinearLayout;

import com.midato.cpumeter.fragments.screen.HomeFragment;
import com.midato.cpumeter.utilities.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;


public class HomePagesTest extends AppTest {

    @Test
    public void cpuPageShowsTheServiceSamples() {
        launchPastFirstStart();
        // 3.5 s of simulated time lets the service post samples both to the page and to the
        // notification.
        host.pump(3500);

        assertShows("Utilization");
        assertShows("Available memory");
        // The cores line ends with " of N", N being the JVM's processor count, e.g. " of 8" on an
        // eight-core machine.
        String cores = " of " + Runtime.getRuntime().availableProcessors();
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(text -> text.endsWith(cores)));
        assertTrue(host.notifications().toString(), host.notifications().get(0).contains("RAM:"));
    }

    @Test
    public void gpuPageShowsTheGpuSample() {
        launchPastFirstStart();
        host.app.getSharedPreferences("cpusupf", 0).edit().putInt("b", 1).commit();
        // With this preference written, the relaunched activity lists three tabs, GPU among them.
        TheActivity activity = host.relaunch();
        // Stopping the service keeps its own samples from overwriting the hand-made one ticked in
        // below.
        host.destroyService();

        LinearLayout strip = activity.findViewById(R.id.strip_items);
        assertEquals(3, strip.getChildCount());
        Data data = new Data();
        data.gpu_utilization = 42;
        data.gpu_current_frequency = 510;
        data.gpu_max_frequency = 710;
        host.tap("GPU");
        host.pump(500);
        ((HomeFragment) activity.getFragmentScreen()).tick(data);
        host.pump(100);

        assertShows("42%");
        assertShows("510 MHz");
        assertShows("710 MHz");
    }

    @Test
    public void infoPageShowsSocAndBattery() {
        // Brand and model are set before launch so the Info page can look its SoC up from them,
        // e.g. google and Pixel 2 give Snapdragon 835.
        ShadowBuild.setBrand("google");
        ShadowBuild.setModel("Pixel 2");
        TheActivity activity = launchPastFirstStart();
        ((LinearLayout) activity.findViewById(R.id.strip_items)).getChildAt(1).performClick();
        host.pump(500);

        assertShows("Snapdragon 835");
        assertShows("10 nm");
        assertShows("Adreno 540");

        host.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        // Level 80 over scale 100 shows as 80 %.
        host.pump(300);

        assertShows("Good");
        assertShows("4100 mV");
        assertShows("Li-ion");
        assertShows("80 %");
    }
}
