package com.midato.cpumeter.utilities.helpers;

import com.midato.cpumeter.R;

/**
 * Small notification icons for a load.
 */
public final class LevelHelper {

    private static final int[] BAR = new int[] {
            R.drawable.ic_level_0,
            R.drawable.ic_level_1,
            R.drawable.ic_level_2,
            R.drawable.ic_level_3,
            R.drawable.ic_level_4
    };
    private static final int[] CPU = new int[] {
            R.drawable.ic_cpu_level_0,
            R.drawable.ic_cpu_level_1,
            R.drawable.ic_cpu_level_2
    };
    private static final int[] GPU = new int[] {
            R.drawable.ic_gpu_level_0,
            R.drawable.ic_gpu_level_1,
            R.drawable.ic_gpu_level_2
    };

    /**
     * Bar icon for a level from 0 to 24.
     */
    public static int utilization(int level) {
        return pick(BAR, level, 24);
    }

    /**
     * CPU icon for a load from 0 to 100 percent.
     */
    public static int cpuUtilization(int load) {
        return pick(CPU, load, 100);
    }

    /**
     * GPU icon for a load from 0 to 100 percent.
     */
    public static int gpuUtilization(int load) {
        return pick(GPU, load, 100);
    }

    /**
     * Splits 0..max evenly over the icons; values outside it take the nearest end.
     */
    private static int pick(int[] icons, int value, int max) {
        final int index = Math.round(value * (icons.length - 1) / (float) max);

        return icons[Math.max(0, Math.min(icons.length - 1, index))];
    }
}
