/*
 * Estimates available memory by summing the MemFree, Buffers and Cached values of /proc/meminfo,
 * which reports them in kB; on a read failure it returns whatever was summed before it, 0 at
 * worst.
 */
package com.midato.cpumeter.utilities.features;

import com.midato.cpumeter.utilities.SC;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CPUMemory {

    public static int getAvailableMemory() {

        int value = 0;

        BufferedReader buffered_reader = null;
        try {
            buffered_reader = new BufferedReader(new FileReader(new File("/proc/meminfo")));

            String line;
            int counter = 0;
            while ((line = buffered_reader.readLine()) != null) {
                line = line.trim();
                // indexOf == 0 matches only at the start of a line, so "SwapCached" is not
                // counted; "MemFree:   123456 kB" splits to give 123456.
                if (line.indexOf("MemFree") == 0
                        || line.indexOf("Buffers") == 0 || line.indexOf("Cached") == 0) {
                    value += SC.toInt(line.split(" +")[1]);

                    // All three keys found, so reading stops.
                    if (++counter == 3) {
                        break;
                    }
                }
            }
            buffered_reader.close();
            buffered_reader = null;
        } catch (final Exception exception) {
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
