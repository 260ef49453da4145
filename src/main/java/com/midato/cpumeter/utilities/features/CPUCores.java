/*
 * Counts the device's total and online CPU cores from Linux sysfs. getCPUCores takes the total
 * from getNumberOfProcessors and passes it to getNumberOfActiveCores, which signals any failure
 * with Integer.MIN_VALUE. That sentinel is replaced by the total, so a failed read reports every
 * core as active.
 */
package com.midato.cpumeter.utilities.features;

import android.os.Build;

import com.midato.cpumeter.utilities.SC;

import java.io.RandomAccessFile;

public class CPUCores {

    public int active_cores;
    public int total_cores;

    public static CPUCores getCPUCores() {

        final CPUCores cpu_cores = new CPUCores();

        // Total cores
        cpu_cores.total_cores = getNumberOfProcessors();

        // Active cores
        cpu_cores.active_cores = getNumberOfActiveCores(cpu_cores.total_cores);

        if (cpu_cores.active_cores == Integer.MIN_VALUE) {
            cpu_cores.active_cores = cpu_cores.total_cores;
        }
        return cpu_cores;
    }

    public static int getNumberOfProcessors() {
        // Below API 17 the last character of the present list gives the highest core index, e.g.
        // "0-3" ends in '3', giving 4; any other last character, or a read error, falls through to
        // availableProcessors.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            RandomAccessFile file = null;

            char cpu_max = 0;
            try {
                file = new RandomAccessFile("/sys/devices/system/cpu/present", "r");
                final String cpu_present = file.readLine();

                cpu_max = cpu_present.charAt(cpu_present.length() - 1);

                if (cpu_max >= '0' && cpu_max <= '7') return (cpu_max - '0') + 1;
            } catch (final Exception exception) {

            } finally {
                try {
                    if (file != null) {
                        file.close();
                    }
                } catch (final Exception e) {
                }
            }
        }

        return Runtime.getRuntime().availableProcessors();
    }

    private static int getNumberOfActiveCores(int cores) {
        RandomAccessFile file = null;
        int num = Integer.MIN_VALUE;

        try {
            file = new RandomAccessFile("/sys/devices/system/cpu/online", "r");

            final String online = file.readLine();
            final String[] ranges = online.split("-");

            // Closed and nulled here, so the finally block doesn't close it again and the variable
            // can be reused in the loop below.
            file.close();
            file = null;

            // "0-3" gives 3 - 0 + 1 = 4. Without a range, each listed value is one online core:
            // "0" gives 1.
            if (ranges.length == 2) {
                final int min = SC.toInt(ranges[0]);
                final int max = SC.toInt(ranges[1]);

                num = max - min + 1;
            } else if (ranges.length == 1) {
                num = online.split(",").length;
            }

            // A count above the total, e.g. "0-7" on a 4-core total, is replaced by checking each
            // cpuN/online file from N = cores-1 down to 0 and counting those that read "1"; any
            // failed read there, such as a missing file, makes the result Integer.MIN_VALUE.
            if (num > cores) {
                num = 0;
                while (cores-- > 0) {
                    file = new RandomAccessFile(
                            "/sys/devices/system/cpu/cpu" + cores + "/online", "r");

                    if ("1".equals(file.readLine())) {
                        num++;
                    }

                    file.close();
                    file = null;
                }
            }
        } catch (final Exception exception) {
            num = Integer.MIN_VALUE;
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (final Exception e) {
            }
        }

        return num;
    }
}
