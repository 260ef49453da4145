/*
 * Runs the top command once and parses its text output. isSupported treats top as usable when a
 * header line containing "CPU%" is followed by more than five lines. getTopProcessPackageName
 * finds the "CPU%" and "Name" columns in that header and inspects the first row other than top
 * itself. It returns that row's Name when its CPU% is above 5%, and SYSTEM_IDLE otherwise.
 */
package com.midato.cpumeter.utilities.features;

import com.midato.cpumeter.utilities.SC;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CPUTopProcess {

    /**
     * Returned when no busy process is found, e.g. when the first non-top row shows 5% or less.
     */
    public static final String SYSTEM_IDLE = "-";

    public static boolean isSupported() {

        boolean supported = false;

        BufferedReader stdout = null;
        Process top = null;
        try {
            top = Runtime.getRuntime().exec("top -d 1 -n 1");
            stdout = new BufferedReader(new InputStreamReader(top.getInputStream()));

            boolean cpu_line_reached = false;
            int line_index = 0;

            String line;
            while ((line = stdout.readLine()) != null) {
                if (!cpu_line_reached) {
                    if (line.contains("CPU%")) {
                        cpu_line_reached = true;
                    }
                } else {
                    ++line_index;
                }
            }

            // Counts only the lines after the header, so at least six are needed.
            supported = line_index > 5;
        } catch (final Exception exception) {

            // Returns false after printing; the finally block still runs.
            SC.stackPrint(exception);
            return false;
        } finally {
            try {
                if (stdout != null) {
                    stdout.close();
                }
            } catch (final Exception exception) {
            }
            // On every way out, including a failed read.
            if (top != null) {
                top.destroy();
            }
        }

        return supported;
    }

    public static String getTopProcessPackageName() {

        String top_process = SYSTEM_IDLE;
        String process_name = SYSTEM_IDLE;

        BufferedReader stdout = null;
        Process top = null;
        try {
            top = Runtime.getRuntime().exec("top -d 1 -n 1");
            final ArrayList<String> list = new ArrayList<String>(16);
            stdout = new BufferedReader(new InputStreamReader(top.getInputStream()));

            String line;
            boolean cpu_line_reached = false;
            int process_line_index = -1;
            int cpu_line_index = -1;

            while ((line = stdout.readLine()) != null) {

                // Split line

                list.clear();

                final int length = line.length();
                int word_begin = -1;
                // Splits on single spaces and drops empty tokens: word_begin holds the index of
                // the last space, so "  12% top" yields ["12%", "top"].
                for (int i = 0; i < length; ++i) {
                    if (line.charAt(i) == ' ') {
                        if (i - word_begin > 1) {
                            list.add(line.substring(word_begin + 1, i));
                        }
                        word_begin = i;
                    }
                }

                // Adds the token after the last space, or the whole line when it has no space.
                if (length - word_begin > 1) {
                    list.add(line.substring(word_begin + 1));
                }

                // Index the important columns

                if (!cpu_line_reached) {
                    if (line.indexOf("CPU%") != -1) {
                        cpu_line_reached = true;

                        // Scans from the right, so if a header word repeats, its leftmost
                        // occurrence sets the index.
                        for (int i = list.size() - 1; i >= 0; --i) {
                            switch (list.get(i)) {
                                case "CPU%":
                                    cpu_line_index = i;
                                    break;
                                case "Name":
                                    process_line_index = i;
                                    break;
                            }
                        }
                    }
                } else {
                    // Without a Name column no row is inspected, and the result is SYSTEM_IDLE.
                    if (process_line_index != -1) {

                        // Inspect line

                        process_name = list.get(process_line_index);

                        if (process_name.equals("top")) {
                            // Ignore our own calculation overhead
                            continue;
                        }

                        final String cpu_percent = list.get(cpu_line_index);

                        // A two-character value whose first digit is 5 or less, e.g. "3%", means
                        // 0–5%; the loop stops and top_process stays SYSTEM_IDLE, while "6%" or
                        // "12%" selects the row.
                        if (cpu_percent.length() == 2 && cpu_percent.charAt(0) - '0' <= 5) {
                            // CPU usage of 5% or less -> ignore

                            break;
                        }

                        top_process = process_name;
                        break;
                    }
                }
            }

            // End of output reached: keep the last inspected process name
            if (line == null) {
                // Reached only when every inspected row was the top row or no row was inspected;
                // output whose only row is top's own returns "top".
                top_process = process_name;
            }
        } catch (final Exception exception) {
            // On an exception, e.g. a row shorter than the column index, the last inspected name
            // is returned.
            top_process = process_name;
        } finally {
            try {
                if (stdout != null) {
                    stdout.close();
                }
            } catch (final Exception exception) {
            }
            // On every way out, including a failed read.
            if (top != null) {
                top.destroy();
            }
        }

        return top_process;
    }
}
