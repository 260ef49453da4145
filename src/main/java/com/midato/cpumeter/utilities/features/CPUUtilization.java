/*
 * Computes per-core CPU load as a percentage in one of three ways: from tick counters in
 * /proc/stat, from where each core's clock sits between its minimum and maximum, or from a
 * per-core cpu_utilization file under /sys. The /proc/stat route keeps the previous sample in
 * static arrays, so each result is the difference between two calls. The first call only stores a
 * baseline and reports 0 for every core, and later calls should pass the same core count.
 */
package com.midato.cpumeter.utilities.features;

import com.midato.cpumeter.utilities.SC;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class CPUUtilization {
    /**
     * Work ticks per core from the previous getCPUUtilization call; null until a call completes,
     * which is why the first call reports zeros.
     */
    private static long[] cpu_work;
    private static long[] cpu_idle;
    private static long[] cpu_iowaits;

    public double[] cpu_core_utilization;

    public static boolean isSupported() {
        return (new File("/proc/stat").canRead());
    }

    /**
     * Scans from the highest core index down and returns true once any core has a readable
     * cpu_utilization file, the source getCPUUtilizationDirect reads.
     */
    public static boolean isSupportedReal() {
        for (int u = CPUCores.getCPUCores().total_cores - 1; u >= 0; u--) {
            if ((new File("/sys/devices/system/cpu/" + "cpu" + u + "/cpufreq/cpu_utilization")).canRead()) {
                return true;
            }
        }
        return false;
    }

    public static CPUUtilization getCPUUtilization(int cpu_core_count) {
        RandomAccessFile file = null;

        try {
            final CPUUtilization utilization = new CPUUtilization();
            final ArrayList<String> list = new ArrayList<>(16);
            final long[] temp = new long[7];

            file = new RandomAccessFile("/proc/stat", "r");
            boolean header = false;

            String line;
            // The first line is the all-core total and is skipped; reading stops at the first line
            // not starting with 'c', so only the leading cpu lines are collected.
            while ((line = file.readLine()) != null && line.charAt(0) == 'c') {
                if (!header) {
                    header = true;
                    continue;
                }
                list.add(line);
            }

            utilization.cpu_core_utilization = new double[cpu_core_count];

            final long[] work = new long[cpu_core_count];
            final long[] idle = new long[cpu_core_count];
            final long[] iowaits = new long[cpu_core_count];

            // Marks cores that have no line in /proc/stat.
            for (int i = cpu_core_count - 1; i >= 0; i--) idle[i] = Integer.MIN_VALUE;
            for (int i = list.size() - 1; i >= 0; i--) {
                final String[] fields = list.get(i).split(" ");
                // The text after the three-letter prefix, passed through SC.toInt, indexes the
                // per-core arrays; an index at or above cpu_core_count throws, and the call
                // returns null without storing a sample.
                final int core = SC.toInt(fields[0].substring(3));
                for (int e = 0; e < 7; e++) {
                    temp[e] = SC.toLong(fields[e + 1]);

                    // Of the seven counters the fourth is idle and the fifth is iowait; the other
                    // five are summed as work.
                    switch (e) {
                        case 3:
                            idle[core] = temp[e];
                            break;
                        case 4:
                            iowaits[core] = temp[e];
                            break;
                        default:
                            work[core] += temp[e];
                            break;
                    }
                }
            }

            for (int i = cpu_core_count - 1; i >= 0; i--) {
                if (cpu_work == null || idle[i] == Integer.MIN_VALUE) {
                    utilization.cpu_core_utilization[i] = 0D;
                    continue;
                } else {
                    // A counter below the stored one is raised to it so its delta can't go
                    // negative; stored arrays shorter than cpu_core_count throw here, and the call
                    // returns null.
                    if (idle[i] < cpu_idle[i]) idle[i] = cpu_idle[i];
                    if (iowaits[i] < cpu_iowaits[i]) iowaits[i] = cpu_iowaits[i];
                    work[i] += iowaits[i];
                }

                final long total_ticks = work[i] + idle[i] - cpu_work[i] - cpu_idle[i];

                if (total_ticks == 0L) {
                    utilization.cpu_core_utilization[i] = 0D;
                    continue;
                }

                // For example, stored work 1000 and idle 3000 with new work 1300 and idle 3700
                // gives 300 * 100 / 1000 = 30 percent.
                utilization.cpu_core_utilization[i] = (work[i] - cpu_work[i]) * 100D / total_ticks;
            }

            // Saving for the next call.
            cpu_idle = idle;
            cpu_work = work;
            cpu_iowaits = iowaits;

            return utilization;
        } catch (final Exception e) {
            SC.stackPrint(e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (final Exception ignored) {}
            }
        }

        return null;
    }

    public static CPUUtilization getCPUUtilizationByFrequency(CPUFrequency frequency) {
        CPUUtilization utilization = new CPUUtilization();
        utilization.cpu_core_utilization = new double[frequency.core_min_frequency.length];

        for (int i = utilization.cpu_core_utilization.length - 1; i >= 0; i--) {
            // Places the current clock linearly in the min-to-max range, e.g. min 300, max 1800
            // and current 1050 give 750 * 100 / 1500 = 50.
            utilization.cpu_core_utilization[i] = (float) ((frequency.core_current_frequency[i] - frequency.core_min_frequency[i]) * 100) / (frequency.core_max_frequency[i] - frequency.core_min_frequency[i]);
        }

        return utilization;
    }

    public static CPUUtilization getCPUUtilizationDirect(int cpu_core_count) {

        CPUUtilization utilization = new CPUUtilization();
        utilization.cpu_core_utilization = new double[cpu_core_count];

        for (int i = 0; i < cpu_core_count; i++) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(new File("/sys/devices/system/cpu/" + "cpu" + i + "/cpufreq/cpu_utilization")));
                // An exception while opening or reading one core's file sets only that core to 0.
                utilization.cpu_core_utilization[i] = SC.toInt(br.readLine());
            } catch (Exception e) {
                utilization.cpu_core_utilization[i] = 0D;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return utilization;
    }
}
