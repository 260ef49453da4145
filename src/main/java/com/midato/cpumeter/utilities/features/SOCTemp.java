package com.midato.cpumeter.utilities.features;

import com.midato.cpumeter.utilities.SC;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * SoC temperature from the kernel's thermal zones.
 */
public final class SOCTemp {

    private static final String THERMAL_PATH = "/sys/class/thermal";

    /**
     * Zone types that name a CPU or SoC sensor rather than a battery, skin or modem one.
     */
    private static final String[] SOC_TYPES = new String[] {
            "cpu", "soc", "tsens", "mtktscpu", "exynos", "x86_pkg_temp", "apc"
    };

    /**
     * The temp files of every readable thermal zone whose type names a CPU or SoC sensor and
     * which gives a temperature now. Empty when there is none.
     */
    public static Set<String> getSOCTempFilePaths() {
        final Set<String> paths = new HashSet<>();
        final File[] zones = new File(THERMAL_PATH).listFiles();

        if (zones == null) {
            return paths;
        }

        for (File zone : zones) {
            final LinkedList<String> type = SC.readFile(zone.getPath() + "/type");

            if (type == null || type.isEmpty() || !isSOCType(type.getFirst())) {
                continue;
            }

            final String temp_path = zone.getPath() + "/temp";

            if (read(temp_path) != 0) {
                paths.add(temp_path);
            }
        }

        return paths;
    }

    /**
     * The highest temperature in degrees Celsius that the files give, or 0 when none reads.
     */
    public static int getSOCTemp(Set<String> paths) {
        int temp = 0;

        for (String path : paths) {
            temp = Math.max(temp, read(path));
        }

        return temp;
    }

    private static boolean isSOCType(String type) {
        type = type.toLowerCase();

        for (String soc_type : SOC_TYPES) {
            if (type.contains(soc_type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Kernels give millidegrees (45000), tenths (450) or whole degrees (45). 0 when the file can't
     * be read or holds no number.
     */
    private static int read(String path) {
        final LinkedList<String> lines = SC.readFile(path);

        try {
            final int value = Integer.parseInt(lines.getFirst().trim());

            if (value >= 1000) {
                return Math.round(value / 1000f);
            }
            return value >= 200 ? Math.round(value / 10f) : Math.max(value, 0);
        } catch (Exception e) {
            return 0;
        }
    }
}
