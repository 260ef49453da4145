/*
 * Shows a checklist of device monitoring features, each marked with a green check or a red remove
 * icon. buildLayout inflates the screen, then queries SupportedFeatures once for each of eight
 * features and sets the matching icon. The features are top process, CPU utilization and
 * frequency, SoC temperature and data, battery temperature, and GPU utilization and frequency. The
 * close button performs an ordinary back press. invalidateBatteryTemp lets outside code update
 * only the battery temperature icon once its support status is known, without rebuilding the
 * screen.
 */
package com.midato.cpumeter.fragments.content;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;

import com.midato.cpumeter.R;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;

public class SupportedFeaturesFragment extends FragmentWrapper implements View.OnClickListener {
    @Override
    public final String tag() { return SC.FragmentTag.SUPPORTED_FEATURES; }

    public final static SupportedFeaturesFragment newInstance() {
        SupportedFeaturesFragment fragment = new SupportedFeaturesFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected final void buildLayout() {
        ViewGroup vg = layout_wrapper;
        vg.removeAllViews();

        // Each check below reads the support status at build time, so the icons show support as of
        // that moment. They change afterwards only through invalidateBatteryTemp, which covers the
        // battery row, or through another buildLayout.
        controller.getInflater().inflate(R.layout.fragment_content_supported_features, vg);

        ((AppCompatImageView) vg.findViewById(R.id.top_process_icon)).setImageResource(
                SupportedFeatures.isSupportedTopProcess(controller)
                        ? R.drawable.vector_check_green
                        : R.drawable.vector_remove_red
        );

        ((AppCompatImageView) vg.findViewById(R.id.cpu_utilization_icon)).setImageResource(
                SupportedFeatures.isSupportedCPUUtilization(controller)
                        ? R.drawable.vector_check_green
                        : R.drawable.vector_remove_red
        );

        ((AppCompatImageView) vg.findViewById(R.id.cpu_frequency_icon)).setImageResource(
                SupportedFeatures.isSupportedCPUFrequency(controller)
                        ? R.drawable.vector_check_green
                        : R.drawable.vector_remove_red
        );

        ((AppCompatImageView) vg.findViewById(R.id.soc_temperature_icon)).setImageResource(
                SupportedFeatures.isSupportedSOCTemp(controller)
                        ? R.drawable.vector_check_green
                        : R.drawable.vector_remove_red
        );

        ((AppCompatImageView) vg.findViewById(R.id.battery_temp_icon)).setImageResource(
                SupportedFeatures.isSupportedBatteryTemperature(controller)
                        ? R.drawable.vector_check_green
                        : R.drawable.vector_remove_red
        );

        ((AppCompatImageView) vg.findViewById(R.id.gpu_utilization_icon)).setImageResource(
                SupportedFeatures.isSupportedGPUUtilization(controller)
                        ? R.drawable.vector_check_green
                        : R.drawable.vector_remove_red
        );

        ((AppCompatImageView) vg.findViewById(R.id.gpu_frequency_icon)).setImageResource(
                SupportedFeatures.isSupportedGPUFrequency(controller)
                        ? R.drawable.vector_check_green
                        : R.drawable.vector_remove_red
        );

        ((AppCompatImageView) vg.findViewById(R.id.soc_data_icon)).setImageResource(
                SupportedFeatures.isSupportedSOCData(controller)
                        ? R.drawable.vector_check_green
                        : R.drawable.vector_remove_red
        );

        vg.findViewById(R.id.button_close).setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        controller.onBackPressed();
    }

    /**
     * Uses the same icon choice as buildLayout, but for the battery row only. It finds the icon
     * inside layout_wrapper, so it must be called only after buildLayout has inflated the screen
     * there.
     */
    public final void invalidateBatteryTemp(boolean supported) {
        ViewGroup vg = layout_wrapper;

        ((AppCompatImageView) vg.findViewById(R.id.battery_temp_icon)).setImageResource(
                supported
                        ? R.drawable.vector_check_green
                        : R.drawable.vector_remove_red
        );
    }

}
