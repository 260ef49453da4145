/*
 * Reads per-core CPU frequencies from the cpufreq files in sysfs, keeping each core's hardware
 * maximum and minimum in CPUFrequencyData so later calls can take them from there instead of
 * reading the files. The two probe methods check file readability for core indices 0 to 7.
 * getCPUFrequency fills one slot per core from the highest index down, falling back from hardware
 * to scaling values and between maximum, current and minimum when files can't be read, and tracks
 * the largest maximum in max_frequency. read is the single file reader and returns
 * Integer.MIN_VALUE for every failure.
 */
package com.midato.cpumeter.utilities.features;

import android.content.Context;

import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.CPUFrequencyData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CPUFrequency {

    private static final int HARDWARE_CPU_COUNT = 8;

    /**
     * Largest per-core maximum seen during getCPUFrequency; stays 0 when there are zero cores.
     */
    public int max_frequency;
    public int[] core_current_frequency;
    public int[] core_max_frequency;
    /**
     * Only allocated in paid mode; null otherwise.
     */
    public int[] core_min_frequency;

    public CPUFrequency() {
        this.max_frequency = 0;
    }

    public static boolean isSupported() {

        boolean can_read_max_freq = false;

        for (int i = 0; i < HARDWARE_CPU_COUNT; i++) {
            // Any core may satisfy each check, so the readable maximum and the readable current
            // frequency need not belong to the same core.
            if (new File(getCPUMaxFreqPath(i)).canRead()
                    || new File(getCPUInstantMaxFreqPath(i)).canRead()) {

                can_read_max_freq = true;
                break;
            }
        }

        if (can_read_max_freq) {
            for (int i = 0; i < HARDWARE_CPU_COUNT; i++) {
                if (new File(getCPUInstantFreqPath(i)).canRead()) {

                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isSupportCPUUtilization(final boolean paid) {

        // Returns false whenever paid is false, without probing any file.
        if (paid) {

            for (int i = 0; i < HARDWARE_CPU_COUNT; i++) {
                if (new File(getCPUMinFreqPath(i)).canRead()
                        || new File(getCPUInstantMinFreqPath(i)).canRead()) {

                    return true;
                }
            }
        }

        return false;
    }

    public static CPUFrequency getCPUFrequency(
            final Context context,
            final int total_cores,
            final boolean paid
    ) {

        final CPUFrequency cpu_frequency = new CPUFrequency();

        boolean has_data = false;
        // In free mode the minimum is not required, so this starts already satisfied.
        boolean read_ready_minimum = !paid;

        cpu_frequency.core_max_frequency = new int[total_cores];
        cpu_frequency.core_current_frequency = new int[total_cores];

        if (paid) {
            cpu_frequency.core_min_frequency = new int[total_cores];
        }

        for (int i = total_cores - 1; i >= 0; -- i) {

            int value;

            // Maximum

            if (CPUFrequencyData.isMaxValid(context, i)) {
                value = CPUFrequencyData.getMax(context, i);
            } else {
                // The hardware maximum is cached only when it comes from cpuinfo_max_freq; the
                // scaling_max_freq fallback is used just for this call.
                value = read(getCPUMaxFreqPath(i));
                if (value != Integer.MIN_VALUE) {
                    CPUFrequencyData.setMax(context, i, value);
                } else {
                    value = read(getCPUInstantMaxFreqPath(i));
                }
            }

            if (value != Integer.MIN_VALUE) {
                cpu_frequency.core_max_frequency[i] = value;
            } else {
                // 1 marks an unknown maximum; the current and minimum steps below test for it and
                // replace it.
                cpu_frequency.core_max_frequency[i] = 1;
            }
            cpu_frequency.max_frequency =
                    Math.max(cpu_frequency.max_frequency, cpu_frequency.core_max_frequency[i]);

            // Current

            value = read(getCPUInstantFreqPath(i));

            if (value != Integer.MIN_VALUE) {

                cpu_frequency.core_current_frequency[i] = value;

                // An unknown maximum takes the current value, e.g. a current of 1200000 becomes
                // the maximum too.
                if (cpu_frequency.core_max_frequency[i] == 1) {
                    cpu_frequency.core_max_frequency[i] = cpu_frequency.core_current_frequency[i];
                }
            } else {
                cpu_frequency.core_current_frequency[i] = 0;
            }

            // A core counts as data when its maximum is known or its current frequency was read.
            if (!has_data) {
                if (cpu_frequency.core_max_frequency[i] != 1
                        || cpu_frequency.core_current_frequency[i] != 0) {

                    has_data = true;
                }
            }

            // Minimum

            if (paid) {
                if (CPUFrequencyData.isMinValid(context, i)) {
                    value = CPUFrequencyData.getMin(context, i);
                } else {
                    value = read(getCPUMinFreqPath(i));
                    if (value != Integer.MIN_VALUE) {
                        CPUFrequencyData.setMin(context, i, value);
                    } else {
                        value = read(getCPUInstantMinFreqPath(i));
                    }
                }

                if (value != Integer.MIN_VALUE) {
                    cpu_frequency.core_min_frequency[i] = value;

                    // A missing current takes the minimum, and a still-unknown maximum becomes
                    // minimum + 1, e.g. a minimum of 300000 gives 300001, so the maximum stays
                    // above the minimum.
                    if (cpu_frequency.core_current_frequency[i] == 0) {
                        cpu_frequency.core_current_frequency[i] =
                                cpu_frequency.core_min_frequency[i];
                    }
                    if (cpu_frequency.core_max_frequency[i] == 1) {
                        cpu_frequency.core_max_frequency[i] =
                                cpu_frequency.core_min_frequency[i] + 1;
                    }
                } else {
                    cpu_frequency.core_min_frequency[i] = 0;
                }

                if (!read_ready_minimum) {
                    if (cpu_frequency.core_min_frequency[i] != 0) {
                        read_ready_minimum = true;
                    }
                }
            } else {
                // Free mode still reads and caches the hardware minimum, but never stores it in
                // the result.
                if (!CPUFrequencyData.isMinValid(context, i)) {
                    value = read(getCPUMinFreqPath(i));
                    if (value != Integer.MIN_VALUE) {
                        CPUFrequencyData.setMin(context, i, value);
                    }
                }
            }
        }

        // If every file is unreadable, each core ends with maximum 1 and current 0, so has_data
        // stays false and null is returned; paid mode also needs at least one nonzero minimum.
        return has_data && read_ready_minimum ? cpu_frequency : null;
    }

    // sysfs paths of the per-core frequency files

    private static String getCPUMaxFreqPath(final int cpu) {
        return "/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_max_freq";
    }

    private static String getCPUInstantMaxFreqPath(final int cpu) {
        return "/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/scaling_max_freq";
    }

    private static String getCPUInstantFreqPath(final int cpu) {
        return "/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/scaling_cur_freq";
    }

    private static String getCPUMinFreqPath(final int cpu) {
        return "/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_min_freq";
    }

    private static String getCPUInstantMinFreqPath(final int cpu) {
        return "/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/scaling_min_freq";
    }

    private static int read(final String path) {
        final File file = new File(path);
        BufferedReader buffered_reader = null;

        // Integer.MIN_VALUE is the failure value: a missing or unreadable file, an empty file, or
        // an exception thrown while reading or converting all leave it in place.
        int value = Integer.MIN_VALUE;
        try {
            buffered_reader = new BufferedReader(new FileReader(file));
            final String raw_value = buffered_reader.readLine();
            if (raw_value != null) {
                value = SC.toInt(raw_value);
            }
        } catch (final Exception exception) {
            value = Integer.MIN_VALUE;
        } finally {
            try {
                if (buffered_reader != null) {
                    buffered_reader.close();
                }
            } catch (final Exception exception) {
            }
        }

        return value;
    }
}
