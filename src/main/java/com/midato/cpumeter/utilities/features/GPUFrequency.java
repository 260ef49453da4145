/*
 * Reads the GPU's current and maximum clock from one of two sysfs layouts, kgsl or mali0.
 * getSupportedGPUType picks a type code by trying each reader in turn. getGPUFrequency then
 * dispatches on that code to the same private reader, so every sample re-reads the files and
 * returns null when the code matches neither layout.
 */
package com.midato.cpumeter.utilities.features;

import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class GPUFrequency {
    public int gpu_current_frequency;
    public int gpu_max_frequency;

    /**
     * Returns GPU_TYPE_ADRENO when the kgsl paths read, GPU_TYPE_MALI when the mali0 paths read,
     * and GPU_TYPE_NONE when neither does.
     * Each check performs full file reads.
     */
    public static int getSupportedGPUType() {

        if (adreno() != null) {
            return SupportedFeatures.GPU_TYPE_ADRENO;
        } else if (mali() != null) {
            return SupportedFeatures.GPU_TYPE_MALI;
        }

        return SupportedFeatures.GPU_TYPE_NONE;
    }

    public static GPUFrequency getGPUFrequency(int GPUType) {
        switch (GPUType) {
            case SupportedFeatures.GPU_TYPE_ADRENO:
                return adreno();
            case SupportedFeatures.GPU_TYPE_MALI:
                return mali();
            default:
                return null;
        }
    }

    /**
     * Reads gpuclk and then max_gpuclk; any exception, such as a missing file, returns null, which
     * getSupportedGPUType takes to mean the layout is absent.
     */
    private static GPUFrequency adreno() {
        final GPUFrequency frequency = new GPUFrequency();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(new File("/sys/class/kgsl/kgsl-3d0/gpuclk")));
            final int raw_current = SC.toInt(br.readLine());
            br.close();
            br = new BufferedReader(new FileReader(new File("/sys/class/kgsl/kgsl-3d0/max_gpuclk")));
            final int raw_max = SC.toInt(br.readLine());
            br.close();

            // Both values are divided by one million and rounded, so a raw 585000000 becomes 585.
            frequency.gpu_current_frequency = Math.round((float) raw_current / 1000000);
            frequency.gpu_max_frequency = Math.round((float) raw_max / 1000000);

            return frequency;
        } catch (final Exception ignored) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (final Exception ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Only the clock file decides presence: if it can't be read the method returns null, while a
     * later failure still returns an object.
     */
    private static GPUFrequency mali() {
        final GPUFrequency frequency = new GPUFrequency();
        BufferedReader br = null;

        try {
            try {
                br = new BufferedReader(new FileReader(new File("/sys/class/misc/mali0/device/clock")));
                // The current clock is stored as read, without the scaling applied to the kgsl
                // values.
                frequency.gpu_current_frequency = SC.toInt(br.readLine());
                br.close();
            } catch (final Exception ignored) {
                return null;
            }
            br = new BufferedReader(new FileReader(new File("/sys/class/misc/mali0/device/dvfs_table")));
            final String[] supportedClocks = br.readLine().split(" ");
            int currMax = 0;
            int current;

            // Takes the largest entry of the space-separated dvfs_table line as the maximum and
            // skips empty tokens left by repeated spaces, e.g. "100 200  400" gives 400.
            for (int i = supportedClocks.length - 1; i >= 0; i--) {
                if (supportedClocks[i].length() == 0) continue;
                current = SC.toInt(supportedClocks[i]);
                if (current > currMax) currMax = current;
            }

            frequency.gpu_max_frequency = currMax;
            return frequency;
        } catch (final Exception ignored1) {
            try {
                // Integer.MIN_VALUE marks a maximum that couldn't be read, and the current clock
                // already read is kept.
                frequency.gpu_max_frequency = Integer.MIN_VALUE;
                return frequency;
            } catch (final Exception ignored2) {
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (final Exception ignored) {
                }
            }
        }

        return null;
    }
}
