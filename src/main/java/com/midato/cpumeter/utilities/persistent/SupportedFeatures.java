/*
 * Probes the device for CPU and GPU monitoring capabilities, stores the results in a private
 * preferences store, and answers later feature queries from that store without probing again.
 * checkForSupportedFeatures runs every probe, picks one CPU utilization method and writes all
 * results through a single editor. It then sends a summary through SC. It is invoked from AppState
 * whenever a version change is detected. Getters fall back to not-supported defaults, so before
 * the first probe every feature reads as unsupported. Battery temperature is set separately by
 * setSupportedBatteryTemperature.
 */
package com.midato.cpumeter.utilities.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.features.CPUFrequency;
import com.midato.cpumeter.utilities.features.CPUTopProcess;
import com.midato.cpumeter.utilities.features.CPUUtilization;
import com.midato.cpumeter.utilities.features.GPUFrequency;
import com.midato.cpumeter.utilities.features.GPUUtilization;
import com.midato.cpumeter.utilities.features.SOCData;
import com.midato.cpumeter.utilities.features.SOCTemp;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SupportedFeatures {

    /**
     * These codes are persisted as ints, so changing a value changes the meaning of what is
     * already stored.
     */
    public static final int CPU_UTILIZATION_TYPE_NONE = 0;
    public static final int CPU_UTILIZATION_TYPE_REAL = 1;
    public static final int CPU_UTILIZATION_TYPE_FREQUENCY = 2;
    public static final int CPU_UTILIZATION_TYPE_DIRECT = 3;

    public static final int GPU_TYPE_NONE = 0;
    public static final int GPU_TYPE_ADRENO = 1;
    public static final int GPU_TYPE_MALI = 2;
    private static final String PREF_NAME = "cpusupf";
    private static final String CPU_TOP_PROCESS = "a";
    private static final String SOC_TEMP_FILE_PATH = "c";
    private static final String CPU_FREQUENCY = "d";
    private static final String BATTERY_TEMPERATURE = "f";
    private static final String GPU_UTILIZATION_TYPE = "b";
    private static final String GPU_FREQUENCY_TYPE = "g";
    private static final String SOC_DATA = "h";
    private static final String CPU_UTILIZATION_TYPE = "e";

    public static void checkForSupportedFeatures(Context context) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();

        boolean cpuTopProcess = CPUTopProcess.isSupported();
        int gpuUtilizationType = GPUUtilization.getSupportedGPUType();
        int gpuFrequencyType = GPUFrequency.getSupportedGPUType();

        Set<String> cpuSocTemp = SOCTemp.getSOCTempFilePaths();
        boolean cpuFrequency = CPUFrequency.isSupported();
        String socData = SOCData.getJSONData();

        // Priority order: isSupportedReal selects DIRECT, then isSupported selects REAL, and only
        // if neither holds is the frequency-based method tried, using the frequency probe result
        // from above.
        int cpuUtilization = CPU_UTILIZATION_TYPE_NONE;

        if(CPUUtilization.isSupportedReal()) {
            cpuUtilization = CPU_UTILIZATION_TYPE_DIRECT;
        }
        else if(CPUUtilization.isSupported()) {
            cpuUtilization = CPU_UTILIZATION_TYPE_REAL;
        }
        else if(CPUFrequency.isSupportCPUUtilization(cpuFrequency)) {
            cpuUtilization = CPU_UTILIZATION_TYPE_FREQUENCY;
        }

        // All values go into one editor, so they are applied together.
        editor.putBoolean(CPU_TOP_PROCESS, cpuTopProcess);
        editor.putInt(CPU_UTILIZATION_TYPE, cpuUtilization);
        editor.putBoolean(CPU_FREQUENCY, cpuFrequency);
        editor.putStringSet(SOC_TEMP_FILE_PATH, cpuSocTemp);
        editor.putInt(GPU_UTILIZATION_TYPE, gpuUtilizationType);
        editor.putInt(GPU_FREQUENCY_TYPE, gpuFrequencyType);
        editor.putString(SOC_DATA, socData);
        editor.apply();

        // Only whether any temperature path was found is reported, not the paths themselves.
        reportToFirebase(context, cpuTopProcess, cpuUtilization, cpuFrequency, cpuSocTemp.size() != 0,
                gpuUtilizationType, gpuFrequencyType, socData);
    }

    public static void setSupportedBatteryTemperature(Context context, boolean supported){
        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(BATTERY_TEMPERATURE, supported);
        editor.apply();
    }

    public static boolean isSupportedTopProcess(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(CPU_TOP_PROCESS, false);
    }

    public static boolean isSupportedCPUUtilization(Context context) {
        return getCPUUtilizationType(context) != CPU_UTILIZATION_TYPE_NONE;
    }

    public static int getCPUUtilizationType(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(CPU_UTILIZATION_TYPE,
                CPU_UTILIZATION_TYPE_NONE);
    }

    public static boolean isSupportedCPUFrequency(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(CPU_FREQUENCY, false);
    }

    public static boolean isSupportedSOCTemp(Context context) {
        return getSupportedSOCTempPaths(context).size() > 0;
    }

    public static Set<String> getSupportedSOCTempPaths(Context context) {
        // The default is a new empty set, so isSupportedSOCTemp is false before the first probe;
        // under the SharedPreferences contract, the returned set must not be modified.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getStringSet(SOC_TEMP_FILE_PATH, new HashSet<String>());
    }

    public static boolean isSupportedBatteryTemperature(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(BATTERY_TEMPERATURE, false);
    }

    public static boolean isSupportedGPUUtilization(Context context) {
        return getGPUUtilizationType(context) != GPU_TYPE_NONE;
    }

    public static int getGPUUtilizationType(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(GPU_UTILIZATION_TYPE, GPU_TYPE_NONE);
    }

    public static boolean isSupportedGPUFrequency(Context context) {
        return getGPUFrequencyType(context) != GPU_TYPE_NONE;
    }

    public static int getGPUFrequencyType(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(GPU_FREQUENCY_TYPE, GPU_TYPE_NONE);
    }

    public static boolean isSupportedGPU(Context context) {
        return isSupportedGPUUtilization(context) || isSupportedGPUFrequency(context);
    }

    public static boolean isSupportedSOCData(Context context) {
        return getSOCData(context) != null;
    }

    public static SOCData.SoC getSOCData(Context context) {
        // A missing or empty string means no SoC data; otherwise the stored JSON is parsed again
        // on every call, including each isSupportedSOCData check.
        String json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(SOC_DATA, "");
        if(json.equals("")) {
            return null;
        }
        else {
            Gson gson = new Gson();
            return gson.fromJson(json, SOCData.SoC.class);
        }
    }

    private static void reportToFirebase(final Context context, final boolean cpuTopProcess,
                                           final int cpuUtilization, final boolean cpuFrequency,
                                           final boolean cpuSocTemp,final int gpuUtilizationType,
                                           final int gpuFrequencyType,final String socData) {
        HashMap<String, Object> features = new HashMap<>();
        // The hardware string is only gathered when no SoC data was found; when SoC data exists,
        // the Details entry stays empty.
        String hw = "";
        if(socData.equals("")) {
            // Whether /proc/cpuinfo is readable decides between SOCData.getHWString and the
            // literal "not supported".
            File file = new File("/proc/cpuinfo");
            if(file.canRead()) {
                hw = SOCData.getHWString();
            }
            else {
                hw = "not supported";
            }
        }
        features.put("(01) Top process", cpuTopProcess);
        features.put("(02) CPU utilization type", cpuUtilization);
        features.put("(03) CPU frequency", cpuFrequency);
        features.put("(04) CPU temp", cpuSocTemp);
        // Read from storage, so this reflects the last setSupportedBatteryTemperature call rather
        // than anything probed in this pass.
        features.put("(05) Battery temp", isSupportedBatteryTemperature(context));
        features.put("(06) GPU utilization", gpuUtilizationType);
        features.put("(07) GPU frequency", gpuFrequencyType);
        features.put("(08) Details", hw);
        SC.reportStatisticsToFirebase(context, features, "Supported features");
        // SDK level, version name and version code are sent as separate statistics, next to the
        // feature map.
        SC.reportStatisticsToFirebase(context, Build.VERSION.SDK_INT, "Android API");
        SC.reportStatisticsToFirebase(context, "4.6.3", "Version name");
        SC.reportStatisticsToFirebase(context, 86, "Version code");
    }

}
