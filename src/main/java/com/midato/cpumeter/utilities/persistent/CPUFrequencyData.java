/*
 * Keeps a per-core minimum and maximum CPU frequency, each with a validity flag, persisted through
 * Gson as one JSON array in a private preferences store. Every public method first calls load,
 * which fills a process-wide static cache once and grows it when needed. Each setter then writes
 * the whole array back. After the first load, reads never go back to storage, so the cache is what
 * callers see for the rest of the process.
 */
package com.midato.cpumeter.utilities.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.midato.cpumeter.utilities.features.CPUCores;

public final class CPUFrequencyData {

    private final static String PREF_NAME = "cpufd";
    private final static String CPU_FREQUENCY_DATA = "a";

    public boolean max_valid;
    public boolean min_valid;
    public int max_freq;
    public int min_freq;

    /**
     * A value of Integer.MIN_VALUE with a false flag marks a value that was never set, so callers
     * should check isMinValid or isMaxValid before using getMin or getMax.
     */
    private CPUFrequencyData() {
        max_valid = false;
        min_valid = false;
        max_freq = Integer.MIN_VALUE;
        min_freq = Integer.MIN_VALUE;
    }

    /**
     * Null until the first load; indexed by core number and shared by all calls.
     */
    private static CPUFrequencyData[] cache = null;

    public static boolean isMinValid(Context context, int core) {
        load(context, core);
        return cache[core].min_valid;
    }

    public static boolean isMaxValid(Context context, int core) {
        load(context, core);
        return cache[core].max_valid;
    }

    public static int getMin(Context context, int core) {
        load(context, core);
        return cache[core].min_freq;
    }

    public static int getMax(Context context, int core) {
        load(context, core);
        return cache[core].max_freq;
    }

    public static void setMin(Context context, int core, int min) {
        load(context, core);
        cache[core].min_freq = min;
        cache[core].min_valid = true;
        // Serializes and stores the entire array, not just this core.
        store(context);
    }

    public static void setMax(Context context, int core, int max) {
        load(context, core);
        cache[core].max_freq = max;
        cache[core].max_valid = true;
        store(context);
    }

    private static void load(final Context context, final int core) {
        if(cache == null) {
            SharedPreferences pref = context
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String data = pref.getString(CPU_FREQUENCY_DATA, null);
            if(data == null) {
                // Sized by the current processor count; nothing is written to storage until a
                // setter runs.
                cache = new CPUFrequencyData[CPUCores.getNumberOfProcessors()];
                for(int i = cache.length - 1; i >= 0; i--) {
                    cache[i] = new CPUFrequencyData();
                }
            }
            else {
                // The restored array keeps its saved length, which may differ from the current
                // core count; the growth step below covers any higher index.
                cache = gson.fromJson(data, CPUFrequencyData[].class);
            }
        }
        // Grow the cache when a core beyond the stored count is requested
        if(core >= cache.length) {
            // Example: stored length 4 and core 5 give a new array of 6, with entries 0 to 3
            // copied and entries 4 and 5 as fresh unset records.
            CPUFrequencyData[] temp = cache;
            cache = new CPUFrequencyData[core + 1];
            for(int i = 0; i < temp.length; i++) {
                cache[i] = temp[i];
            }
            for(int i = temp.length; i < cache.length; i++) {
                cache[i] = new CPUFrequencyData();
            }
        }
    }

    private static void store(Context context) {
        SharedPreferences devices = context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String data = gson.toJson(cache);
        SharedPreferences.Editor editor = devices.edit();
        editor.putString(CPU_FREQUENCY_DATA, data);
        editor.apply();
    }

}
