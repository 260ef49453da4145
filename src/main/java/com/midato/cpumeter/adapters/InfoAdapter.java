/*
 * Displays device facts in a RecyclerView as section headers and key/value rows. Construction
 * gathers the mostly static data: the SoC description from SupportedFeatures, storage, RAM,
 * battery capacity and OpenGL ES level. It then builds a sparse map from adapter position to row
 * id, leaving out rows whose data is missing, so the same row can sit at different positions on
 * different devices. getItemViewType and onBindViewHolder look up the row id at a position and
 * render it. Live readings arrive later through the two invalidate overloads, which either notify
 * single recorded positions or rebuild the map and redraw everything. CPUFrequencyHelper keeps the
 * per-core frequency counts and the derived speed indexes.
 */
package com.midato.cpumeter.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.R;
import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.features.CPUCores;
import com.midato.cpumeter.utilities.features.CPUFrequency;
import com.midato.cpumeter.utilities.features.SOCData;
import com.midato.cpumeter.utilities.persistent.CPUFrequencyData;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public final class InfoAdapter extends RecyclerView.Adapter {

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder, so a label
     * position always gets a ViewHolderLabel and any other position a ViewHolderRow.
     */
    private static final int VIEW_TYPE_LABEL = 0;
    private static final int VIEW_TYPE_ROW = 1;

    /**
     * Row ids, not display positions: makePositionsMap decides the order, so memory rows appear
     * before screen rows although their ids are larger. The ids must stay distinct because
     * getItemViewType and onBindViewHolder use them as case labels.
     */
    private static final int POSITION_LABEL_CPU = 0;

    private static final int POSITION_CPU_NAME = 1;
    private static final int POSITION_CPU_FAB = 2;
    private static final int POSITION_CPU_MARCHITECTURE = 3;
    private static final int POSITION_CPU_MAX_FREQUENCY = 4;
    private static final int POSITION_CPU_MIN_FREQUENCY = 5;
    private static final int POSITION_CPU_ARCHITECTURE = 6;
    private static final int POSITION_CPU_SINGLE_SPEED_INDEX = 7;
    private static final int POSITION_CPU_MULTI_SPEED_INDEX = 8;

    private static final int POSITION_LABEL_GPU = POSITION_CPU_MULTI_SPEED_INDEX + 1;

    private static final int POSITION_GPU_MAX_FREQUENCY = POSITION_LABEL_GPU + 1;
    private static final int POSITION_GPU_NAME = POSITION_GPU_MAX_FREQUENCY + 1;
    private static final int POSITION_GPU_PROCESSORS = POSITION_GPU_NAME + 1;
    // 13 is not used.
    private static final int POSITION_GPU_GFLOPS = POSITION_GPU_PROCESSORS + 2;

    private static final int POSITION_LABEL_SCREEN = POSITION_GPU_GFLOPS + 1;

    private static final int POSITION_LABEL_MEMORY = POSITION_LABEL_SCREEN + 1;

    private static final int POSITION_MEMORY_INTERNAL = POSITION_LABEL_MEMORY + 1;
    private static final int POSITION_MEMORY_EXTERNAL = POSITION_MEMORY_INTERNAL + 1;
    private static final int POSITION_MEMORY_RAM = POSITION_MEMORY_EXTERNAL + 1;
    private static final int POSITION_MEMORY_CLOCK = POSITION_MEMORY_RAM + 1;
    private static final int POSITION_MEMORY_BANDWIDTH = POSITION_MEMORY_CLOCK + 1;

    private static final int POSITION_SCREEN_RESOLUTION = POSITION_MEMORY_BANDWIDTH + 1;
    private static final int POSITION_SCREEN_DPI = POSITION_SCREEN_RESOLUTION + 1;

    private static final int POSITION_LABEL_BATTERY = POSITION_SCREEN_DPI + 1;

    private static final int POSITION_BATTERY_HEALTH = POSITION_LABEL_BATTERY + 1;
    private static final int POSITION_BATTERY_VOLTAGE = POSITION_BATTERY_HEALTH + 1;
    private static final int POSITION_BATTERY_TECHNOLOGY = POSITION_BATTERY_VOLTAGE + 1;
    private static final int POSITION_BATTERY_LEVEL = POSITION_BATTERY_TECHNOLOGY + 1;
    private static final int POSITION_BATTERY_CAPACITY = POSITION_BATTERY_LEVEL + 1;

    private static final int POSITION_LABEL_SYSTEM = POSITION_BATTERY_CAPACITY + 1;

    private static final int POSITION_SYSTEM_SDK = POSITION_LABEL_SYSTEM + 1;
    private static final int POSITION_SYSTEM_VERSION = POSITION_SYSTEM_SDK + 1;
    private static final int POSITION_SYSTEM_OPENGL_VERSION = POSITION_SYSTEM_VERSION + 1;

    private static final int POSITION_LABEL_DEVICE = POSITION_SYSTEM_OPENGL_VERSION + 1;

    private static final int POSITION_DEVICE_BRAND = POSITION_LABEL_DEVICE + 1;
    private static final int POSITION_DEVICE_MODEL = POSITION_DEVICE_BRAND + 1;

    /**
     * Used as the Context, the window manager for the real screen size, and the inflater for both
     * view holders.
     */
    private Controller controller;
    /**
     * Maps each adapter position 0..n-1 to a row id; its size is the item count, so it must be
     * rebuilt whenever a row's presence condition changes.
     */
    private SparseIntArray map;

    private SOCData.SoC soc;

    private CPUFrequencyHelper cpu_frequency_helper;

    /**
     * Integer.MIN_VALUE until invalidate(Data) receives the first valid GPU frequency; until then
     * the GPU rows fall back to soc.gpu.clock.
     */
    private int gpu_max_frequency;

    /**
     * Storage values in GiB (bytes divided by 1024 three times), each shown as total followed by
     * free in brackets.
     */
    private double total_internal_gb;
    private double free_internal_gb;

    /**
     * Set to Integer.MIN_VALUE when external storage is emulated or cannot be read, which keeps
     * the external row out of the map.
     */
    private double total_external_gb;
    private double free_external_gb;

    /**
     * Total RAM in MiB, derived from ActivityManager.MemoryInfo.totalMem.
     */
    private double total_ram_mb;

    /**
     * Adapter positions of the voltage and level rows, recorded by makePositionsMap so
     * invalidate(Intent) can refresh just those rows; Integer.MIN_VALUE means the row is not in
     * the map.
     */
    private int battery_voltage_position;
    private int battery_level_position;

    private int battery_health_text_id;
    private String battery_technology;
    private int battery_voltage;
    /**
     * Integer.MIN_VALUE until a battery intent is handled; while it holds that value the health,
     * voltage, technology and level rows stay hidden.
     */
    private int battery_level;
    /**
     * Capacity in mAh read through reflection, or Integer.MIN_VALUE when that lookup fails, which
     * hides the capacity row.
     */
    private int battery_capacity;

    private String opengl_version;

    public InfoAdapter(Controller controller) {
        super();

        this.controller = controller;

        init();
    }

    /**
     * Order matters here: the frequency helper needs soc, and makePositionsMap must run last
     * because it reads every value computed before it. Resetting the sentinels means a later call
     * from invalidateSupportedFeatures starts from scratch, so the next battery intent fills in
     * the battery rows again.
     */
    private void init() {
        soc = SupportedFeatures.getSOCData(controller);

        gpu_max_frequency = Integer.MIN_VALUE;

        battery_voltage_position = Integer.MIN_VALUE;
        battery_level_position = Integer.MIN_VALUE;
        battery_level = Integer.MIN_VALUE;

        cpu_frequency_helper = new CPUFrequencyHelper(controller, soc);

        calculateTotalInternalSizes();
        calculateTotalExternalSize();
        calculateRAMInMB();
        calculateBatteryCapacity();
        calculateOpenGLVersion();

        makePositionsMap();
    }

    @Override
    public final int getItemCount() {
        // The map keys are contiguous from 0, so its size equals the number of list rows.
        return map.size();
    }

    @Override
    public final int getItemViewType(int position) {
        switch (map.get(position)) {
            case POSITION_LABEL_CPU:
            case POSITION_LABEL_GPU:
            case POSITION_LABEL_BATTERY:
            case POSITION_LABEL_SYSTEM:
            case POSITION_LABEL_DEVICE:
            case POSITION_LABEL_SCREEN:
            case POSITION_LABEL_MEMORY:
                return InfoAdapter.VIEW_TYPE_LABEL;

            default:
                return InfoAdapter.VIEW_TYPE_ROW;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == InfoAdapter.VIEW_TYPE_LABEL) {
            return new ViewHolderLabel(parent);
        } else {
            return new ViewHolderRow(parent);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // At most one of these is non-null; each case below uses only the holder that
        // getItemViewType chose for that row id.
        final ViewHolderLabel label = holder instanceof ViewHolderLabel? (ViewHolderLabel) holder : null;
        final ViewHolderRow row = holder instanceof ViewHolderRow? (ViewHolderRow) holder : null;

        switch (map.get(position)) {
            case POSITION_LABEL_CPU:
                label.text_view.setText(R.string.pg_label_cpu);
                // The CPU label is the first row, so it has no top padding; every other label gets
                // 16 dp of top padding to separate the sections.
                label.text_view.setPadding(0, 0, 0, 0);
                break;
            case POSITION_CPU_NAME:
                row.key.setText(R.string.pg_name);
                row.value.setText(soc.name);
                break;
            case POSITION_CPU_FAB:
                row.key.setText(R.string.pg_fab);
                row.value.setText(soc.fab + " nm");
                break;
            case POSITION_CPU_MARCHITECTURE:
                row.key.setText(R.string.pg_marchitecture);
                row.value.setText(makeCPUmArchitectureString(soc.cpus));
                break;
            case POSITION_CPU_MAX_FREQUENCY:
                row.key.setText(R.string.pg_max_freq);
                row.value.setText(makeCPUFrequencyString(cpu_frequency_helper.cpu_max_frequency));
                break;
            case POSITION_CPU_MIN_FREQUENCY:
                row.key.setText(R.string.pg_min_freq);
                row.value.setText(makeCPUFrequencyString(cpu_frequency_helper.cpu_min_frequency));
                break;
            case POSITION_CPU_ARCHITECTURE:
                // SC.isGTELollipop() is tested first, so Build.SUPPORTED_64_BIT_ABIS is only read
                // on API levels that have it. Any reported 64-bit ABI shows "64 bits"; otherwise
                // the row shows "32 bits".
                String arch = SC.isGTELollipop() && Build.SUPPORTED_64_BIT_ABIS.length > 0?
                        "64 bits" : "32 bits";

                row.key.setText(R.string.pg_architecture);
                row.value.setText(arch);
                break;
            case POSITION_CPU_SINGLE_SPEED_INDEX:
                row.key.setText(R.string.pg_single_core_speed_index);
                row.value.setText(makeCPUSingleCoreSpeedIndex(soc.cpus));
                break;
            case POSITION_CPU_MULTI_SPEED_INDEX:
                row.key.setText(R.string.pg_multi_core_speed_index);
                row.value.setText(makeCPUMultiCoreSpeedIndex(soc.cpus));
                break;
            case POSITION_LABEL_GPU:
                label.text_view.setText(R.string.pg_label_gpu);
                label.text_view.setPadding(0, SC.DP.DP_16, 0, 0);
                break;
            case POSITION_GPU_MAX_FREQUENCY:
                row.key.setText(R.string.pg_max_freq);
                // Prefers the measured GPU frequency and uses the SoC's rated clock while
                // gpu_max_frequency is still the sentinel.
                row.value.setText((gpu_max_frequency == Integer.MIN_VALUE?
                        soc.gpu.clock : gpu_max_frequency) + " MHz");
                break;
            case POSITION_GPU_NAME:
                row.key.setText(R.string.pg_name);
                row.value.setText(soc.gpu.name);
                break;
            case POSITION_GPU_PROCESSORS:
                row.key.setText(R.string.pg_processors);
                row.value.setText(Integer.toString(soc.gpu.processors));
                break;
            case POSITION_GPU_GFLOPS:
                row.key.setText(R.string.pg_gflopts);

                if (gpu_max_frequency == Integer.MIN_VALUE) {
                    row.value.setText(soc.gpu.gflops + " GFLOPS");
                } else {
                    // Scales the rated GFLOPS linearly by measured clock over rated clock, for
                    // example 100 GFLOPS rated at 500 MHz measured at 600 MHz gives 100 × 1.2 =
                    // 120.00. The float cast avoids integer division, which would give 1 here.
                    row.value.setText(String.format("%.2f GFLOPS",
                            soc.gpu.gflops * (gpu_max_frequency / (float) soc.gpu.clock)));
                }
                break;
            case POSITION_LABEL_SCREEN:
                label.text_view.setText(R.string.pg_label_screen);
                label.text_view.setPadding(0, SC.DP.DP_16, 0, 0);
                break;
            case POSITION_LABEL_MEMORY:
                label.text_view.setText(R.string.pg_label_memory);
                label.text_view.setPadding(0, SC.DP.DP_16, 0, 0);
                break;
            case POSITION_MEMORY_INTERNAL:
                row.key.setText(R.string.pg_internal);
                row.value.setText(String.format("%.2f (%.2f) GB", total_internal_gb, free_internal_gb));
                break;
            case POSITION_MEMORY_EXTERNAL:
                row.key.setText(R.string.pg_external);
                row.value.setText(String.format("%.2f (%.2f) GB", total_external_gb, free_external_gb));
                break;
            case POSITION_MEMORY_RAM:
                row.key.setText(R.string.pg_ram);
                row.value.setText(String.format("%.0f MB", total_ram_mb));
                break;
            case POSITION_MEMORY_CLOCK:
                row.key.setText(R.string.pg_clock);
                row.value.setText(soc.memory.clock + " MHz");
                break;
            case POSITION_MEMORY_BANDWIDTH:
                row.key.setText(R.string.pg_bandwidth);
                row.value.setText(String.format("%.2f GB/s", soc.memory.banthwidth));
                break;
            case POSITION_SCREEN_RESOLUTION:
                final Point size = getScreenSize();

                row.key.setText(R.string.pg_resolution);
                row.value.setText(size.x + "x" + size.y);
                break;
            case POSITION_SCREEN_DPI:
                row.key.setText(R.string.pg_dpi);
                row.value.setText(String.format("%.0f dpi",
                        SC.res.getDisplayMetrics().density * 160f));
                break;
            case POSITION_LABEL_BATTERY:
                label.text_view.setText(R.string.pg_label_battery);
                label.text_view.setPadding(0, SC.DP.DP_16, 0, 0);
                break;
            case POSITION_BATTERY_HEALTH:
                row.key.setText(R.string.pg_health);
                // battery_health_text_id is a string resource id chosen in invalidate(Intent), so
                // the resource overload of setText is used.
                row.value.setText(battery_health_text_id);
                break;
            case POSITION_BATTERY_VOLTAGE:
                row.key.setText(R.string.pg_voltage);
                row.value.setText(battery_voltage + " mV");
                break;
            case POSITION_BATTERY_TECHNOLOGY:
                row.key.setText(R.string.pg_technology);
                row.value.setText(battery_technology);
                break;
            case POSITION_BATTERY_LEVEL:
                row.key.setText(R.string.pg_level);
                row.value.setText(battery_level + " %");
                break;
            case POSITION_BATTERY_CAPACITY:
                row.key.setText(R.string.pg_capacity);
                row.value.setText(battery_capacity + " mAh");
                break;
            case POSITION_LABEL_SYSTEM:
                label.text_view.setText(R.string.pg_label_system);
                label.text_view.setPadding(0, SC.DP.DP_16, 0, 0);
                break;
            case POSITION_SYSTEM_SDK:
                row.key.setText(R.string.pg_sdk);
                row.value.setText(Integer.toString(Build.VERSION.SDK_INT));
                break;
            case POSITION_SYSTEM_VERSION:
                row.key.setText(R.string.pg_version);
                row.value.setText(Build.VERSION.RELEASE);
                break;
            case POSITION_SYSTEM_OPENGL_VERSION:
                row.key.setText(R.string.pg_opengl);
                row.value.setText(opengl_version);
                break;
            case POSITION_LABEL_DEVICE:
                label.text_view.setText(R.string.pg_label_device);
                label.text_view.setPadding(0, SC.DP.DP_16, 0, 0);
                break;
            case POSITION_DEVICE_BRAND:
                row.key.setText(R.string.pg_brand);
                row.value.setText(Build.BRAND);
                break;
            case POSITION_DEVICE_MODEL:
                row.key.setText(R.string.pg_model);
                row.value.setText(Build.MODEL);
                break;
        }
    }

    /**
     * On API 17 and later getRealSize reports the real size of the display; older levels fall back
     * to the width and height from the display metrics.
     */
    private Point getScreenSize() {
        final Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            controller.getWindowManager().getDefaultDisplay().getRealSize(size);
        } else {
            DisplayMetrics metrics = SC.res.getDisplayMetrics();

            size.x = metrics.widthPixels;
            size.y = metrics.heightPixels;
        }

        return size;
    }

    /**
     * Each histogram entry maps a frequency in kHz to the number of cores at that frequency.
     * SparseIntArray iterates keys in ascending order, so {1800000:4, 2400000:4} becomes "4x1.8GHz
     * 4x2.4GHz". An empty histogram gives an empty string.
     */
    private static String makeCPUFrequencyString(SparseIntArray frequency) {
        StringBuilder temp = new StringBuilder(64);

        int freq_int;
        int freq_count;

        for (int i = 0; i < frequency.size(); ++i) {
            freq_int = frequency.keyAt(i);
            freq_count = frequency.get(freq_int);

            if (temp.length() != 0) {
                temp.append(' ');
            }

            temp.append(freq_count).append('x').append(String.format("%.1f", freq_int / 1000000f)).append("GHz");
        }

        return temp.toString();
    }

    /**
     * The HashSet drops repeated architecture names, so eight cores of one architecture print a
     * single name. HashSet iteration order is unspecified, so with several names the order of the
     * output is not fixed.
     */
    public static String makeCPUmArchitectureString(SOCData.CPU[] cpus) {
        HashSet<String> archs = new HashSet<>();
        StringBuilder temp = new StringBuilder(64);

        for (SOCData.CPU cpu : cpus) {
            archs.add(cpu.arch.name);
        }

        for (String arch : archs) {
            if (temp.length() != 0) {
                temp.append(' ');
            }

            temp.append(arch);
        }

        return temp.toString();
    }

    /**
     * When the helper has not computed a speed index (it is still 0, below 1), this estimates one
     * from the SoC description instead. It picks the CPU entry with the largest max_mips × clock
     * and divides by 1000, because clock is in MHz and the helper works in GHz. Both bounds come
     * from that same entry.
     */
    public String makeCPUSingleCoreSpeedIndex(SOCData.CPU[] cpus) {
        final float min;
        final float max;

        if (cpu_frequency_helper.min_single_core_speed_index < 1f) {
            // Find for the fastest one.
            float max_mips = 0;
            SOCData.CPU fastest_cpu = null;

            for (SOCData.CPU cpu : cpus) {
                if (cpu.arch.max_mips * cpu.clock > max_mips) {
                    fastest_cpu = cpu;
                    max_mips = cpu.arch.max_mips * cpu.clock;
                }
            }

            min = (fastest_cpu.arch.min_mips * fastest_cpu.clock) / 1000f;
            max = (fastest_cpu.arch.max_mips * fastest_cpu.clock) / 1000f;
        } else {
            min = cpu_frequency_helper.min_single_core_speed_index;
            max = cpu_frequency_helper.max_single_core_speed_index;
        }

        // Bounds closer than 0.03 are shown as one number, so 5.00 and 5.02 display as "5.02".
        if (Math.abs(max - min) < 0.03f) {
            return String.format("%.2f", max);
        } else {
            return String.format("%.2f - %.2f", min, max);
        }
    }

    /**
     * The fallback is gated on the single-core index, the same test makePositionsMap's callers
     * rely on, and sums every cluster weighted by its core count. For example, 4 cores at 2000 MHz
     * with min_mips 2 and max_mips 3 give 16.00 - 24.00.
     */
    public String makeCPUMultiCoreSpeedIndex(SOCData.CPU[] cpus) {
        final float min;
        final float max;

        if (cpu_frequency_helper.min_single_core_speed_index < 1f) {
            float min_sum = 0;
            float max_sum = 0;

            for (SOCData.CPU cpu: cpus) {
                min_sum += (cpu.arch.min_mips * cpu.clock) * cpu.size;
                max_sum += (cpu.arch.max_mips * cpu.clock) * cpu.size;
            }

            min = min_sum / 1000;
            max = max_sum / 1000;
        } else {
            min = cpu_frequency_helper.min_multi_core_speed_index;
            max = cpu_frequency_helper.max_multi_core_speed_index;
        }

        if (Math.abs(max - min) < 0.03f) {
            return String.format("%.2f", max);
        } else {
            return String.format("%.2f - %.2f", min, max);
        }
    }

    /**
     * Rebuilds the position map in display order, adding a row only when its data exists. It also
     * records the positions of the rows that are later refreshed individually. Every caller
     * follows it with notifyDataSetChanged because positions can shift. Position 0 is always the
     * CPU label.
     */
    private void makePositionsMap() {
        map = new SparseIntArray(32);

        int position = 0;

        map.put(position++, InfoAdapter.POSITION_LABEL_CPU);

        if (soc != null) {
            map.put(position++, InfoAdapter.POSITION_CPU_NAME);
            map.put(position++, InfoAdapter.POSITION_CPU_FAB);
            map.put(position++, InfoAdapter.POSITION_CPU_MARCHITECTURE);
        }

        // The frequency rows appear once the helper holds a histogram, either read from stored
        // data or taken from the SoC description.
        if (cpu_frequency_helper.cpu_max_frequency != null) {
            cpu_frequency_helper.cpu_max_freq_position = position;
            map.put(position++, InfoAdapter.POSITION_CPU_MAX_FREQUENCY);
        }

        if (cpu_frequency_helper.cpu_min_frequency != null) {
            cpu_frequency_helper.cpu_min_freq_position = position;
            map.put(position++, InfoAdapter.POSITION_CPU_MIN_FREQUENCY);
        }

        map.put(position++, InfoAdapter.POSITION_CPU_ARCHITECTURE);

        if (soc != null) {
            map.put(position++, InfoAdapter.POSITION_CPU_SINGLE_SPEED_INDEX);
            map.put(position++, InfoAdapter.POSITION_CPU_MULTI_SPEED_INDEX);
        }

        // The GPU section appears if either a measured GPU frequency or SoC data exists, matching
        // the condition for the max-frequency row below.
        if (gpu_max_frequency != Integer.MIN_VALUE || soc != null) {
            // GPU
            map.put(position++, InfoAdapter.POSITION_LABEL_GPU);
        }

        if (soc != null) {
            // NO Max freq.
            map.put(position++, InfoAdapter.POSITION_GPU_NAME);
            map.put(position++, InfoAdapter.POSITION_GPU_PROCESSORS);
            map.put(position++, InfoAdapter.POSITION_GPU_GFLOPS);
        }

        if (soc != null || gpu_max_frequency != Integer.MIN_VALUE) {
            // The max-frequency row is placed last in the GPU section, after GFLOPS, even though
            // its id is lower.
            map.put(position++, InfoAdapter.POSITION_GPU_MAX_FREQUENCY);
        }

        // Memory
        map.put(position++, InfoAdapter.POSITION_LABEL_MEMORY);
        map.put(position++, InfoAdapter.POSITION_MEMORY_INTERNAL);
        // An unreadable or emulated external store has a total of Integer.MIN_VALUE, which fails
        // this test and hides the row.
        if (total_external_gb > 1d) map.put(position++, InfoAdapter.POSITION_MEMORY_EXTERNAL);
        map.put(position++, InfoAdapter.POSITION_MEMORY_RAM);
        // Memory clock needs the SoC's memory data, and bandwidth is shown only when it is above
        // 1.
        if (soc != null && soc.memory != null) {
            map.put(position++, InfoAdapter.POSITION_MEMORY_CLOCK);
            if (soc.memory.banthwidth > 1f) map.put(position++, InfoAdapter.POSITION_MEMORY_BANDWIDTH);
        }

        // Screen
        map.put(position++, InfoAdapter.POSITION_LABEL_SCREEN);
        map.put(position++, InfoAdapter.POSITION_SCREEN_RESOLUTION);
        map.put(position++, InfoAdapter.POSITION_SCREEN_DPI);

        // Battery
        map.put(position++, InfoAdapter.POSITION_LABEL_BATTERY);

        // Health and technology only exist after the first battery intent, so these rows depend on
        // battery_level having left its sentinel. A voltage of 0 (the intent default) keeps the
        // voltage row out.
        if (battery_level != Integer.MIN_VALUE) {
            map.put(position++, InfoAdapter.POSITION_BATTERY_HEALTH);

            if (battery_voltage != 0) {
                battery_voltage_position = position;
                map.put(position++, InfoAdapter.POSITION_BATTERY_VOLTAGE);
            }

            map.put(position++, InfoAdapter.POSITION_BATTERY_TECHNOLOGY);

            battery_level_position = position;
            map.put(position++, InfoAdapter.POSITION_BATTERY_LEVEL);
        }

        // Capacity comes from reflection at init time and does not depend on any battery intent.
        if (battery_capacity != Integer.MIN_VALUE) {
            map.put(position++, InfoAdapter.POSITION_BATTERY_CAPACITY);
        }

        // System
        map.put(position++, InfoAdapter.POSITION_LABEL_SYSTEM);
        map.put(position++, InfoAdapter.POSITION_SYSTEM_SDK);
        map.put(position++, InfoAdapter.POSITION_SYSTEM_VERSION);
        map.put(position++, InfoAdapter.POSITION_SYSTEM_OPENGL_VERSION);

        // DEVICE
        map.put(position++, InfoAdapter.POSITION_LABEL_DEVICE);
        map.put(position++, InfoAdapter.POSITION_DEVICE_BRAND);
        // The last entry uses position without incrementing it, since no row follows.
        map.put(position, InfoAdapter.POSITION_DEVICE_MODEL);
    }

    private void calculateTotalInternalSizes() {
        free_internal_gb = calculateFreeSizeInGB(Environment.getDataDirectory());
        total_internal_gb = calculateTotalSizeInGB(Environment.getDataDirectory());
    }

    /**
     * Emulated external storage is backed by internal storage, so it is marked with the sentinel
     * instead of being counted twice. Any exception while reading the external path is handled the
     * same way.
     */
    private void calculateTotalExternalSize() {
        if (Environment.isExternalStorageEmulated()) {
            total_external_gb = Integer.MIN_VALUE;
            free_external_gb = Integer.MIN_VALUE;
        } else {
            try {
                free_external_gb = calculateFreeSizeInGB(Environment.getExternalStorageDirectory());
                total_external_gb = calculateTotalSizeInGB(Environment.getExternalStorageDirectory());
            } catch (Exception ex) {
                total_external_gb = Integer.MIN_VALUE;
                free_external_gb = Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Multiplies block size by free block count to get bytes, then converts to GiB. For example,
     * 4096-byte blocks × 2,621,440 free blocks = 10,737,418,240 bytes = 10.00 GiB. The long
     * getters are used from API 18; the older branch casts to double before multiplying so the int
     * product cannot overflow.
     */
    private static double calculateFreeSizeInGB(File f) {
        StatFs stats = new StatFs(f.getAbsolutePath());

        if (SC.isGTEApi(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            return (stats.getBlockSizeLong() * stats.getFreeBlocksLong()) / 1024d / 1024d / 1024d;
        } else {
            return (stats.getBlockSize() * (double) stats.getFreeBlocks()) / 1024d / 1024d / 1024d;
        }
    }

    /**
     * Same conversion as calculateFreeSizeInGB, but uses the total block count.
     */
    private static double calculateTotalSizeInGB(File f) {
        StatFs stats = new StatFs(f.getAbsolutePath());

        if (SC.isGTEApi(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            return (stats.getBlockSizeLong() * stats.getBlockCountLong()) / 1024d / 1024d / 1024d;
        } else {
            return (stats.getBlockSize() * (double) stats.getBlockCount()) / 1024d / 1024d / 1024d;
        }
    }

    private void calculateRAMInMB() {
        final ActivityManager am = (ActivityManager) controller.getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

        am.getMemoryInfo(mi);

        // totalMem is in bytes; dividing by 1024 twice gives MiB, which is shown with no decimals.
        total_ram_mb = mi.totalMem / 1024d / 1024d;
    }

    /**
     * Reads capacity through reflection on the platform's internal PowerProfile class: it
     * constructs the class with a Context and rounds the Double returned by getBatteryCapacity.
     * Any failure, such as a missing class or method, a constructor error or a failed cast, falls
     * into the catch and hides the row.
     */
    private void calculateBatteryCapacity() {
        try {
            Class<?> power_profile_class = Class.forName("com.android.internal.os.PowerProfile");
            Object power_profile = power_profile_class.getConstructor(new Class[] {Context.class})
                    .newInstance(controller);
            battery_capacity = (int) Math.round((Double) power_profile_class
                    .getMethod("getBatteryCapacity").invoke(power_profile));
        } catch (Exception ex) {
            battery_capacity = Integer.MIN_VALUE;
        }
    }

    private void calculateOpenGLVersion() {
        ActivityManager am = (ActivityManager) controller.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();

        // reqGlEsVersion packs the major version in the upper 16 bits and the minor version in the
        // lower 16 bits, so 0x30002 is 3.2. The checks run from highest to lowest, so the first
        // match wins, and anything below 0x10001 reports "1.0".
        if (info.reqGlEsVersion >= 0x30002) {
            opengl_version = "3.2";
        } else if (info.reqGlEsVersion >= 0x30001) {
            opengl_version = "3.1";
        } else if (info.reqGlEsVersion >= 0x30000) {
            opengl_version = "3.0";
        } else if (info.reqGlEsVersion >= 0x20000) {
            opengl_version = "2.0";
        } else if (info.reqGlEsVersion >= 0x10001) {
            opengl_version = "1.1";
        } else {
            opengl_version = "1.0";
        }
    }

    /**
     * Applies a new sample of live data. CPU max and min histograms are re-read only while some
     * core still lacks a stored value, and only the affected row is redrawn when its content
     * changed. The first valid GPU frequency is kept and later ones are ignored. Because that
     * value can add the GPU section and changes the frequency and GFLOPS texts, the map is rebuilt
     * and the whole list redrawn.
     */
    public final void invalidate(Data data) {
        boolean changed = false;

        if (cpu_frequency_helper.max_supported && !cpu_frequency_helper.max_complete) {
            changed = cpu_frequency_helper.updateMax(data.cpu_cores, soc);

            if (changed) notifyItemChanged(cpu_frequency_helper.cpu_max_freq_position);
        }

        if (cpu_frequency_helper.min_supported && !cpu_frequency_helper.min_complete) {
            changed = cpu_frequency_helper.updateMin(data.cpu_cores);

            if (changed) notifyItemChanged(cpu_frequency_helper.cpu_min_freq_position);
        }

        if (data.isValidGPUFrequency() && gpu_max_frequency == Integer.MIN_VALUE) {
            gpu_max_frequency = data.gpu_max_frequency;
            makePositionsMap();
            notifyDataSetChanged();
        }
    }

    /**
     * Handles a battery status intent. On the first call after init (battery_level still at its
     * sentinel) it reads health and technology and marks the map for a rebuild so the battery rows
     * appear. Level and voltage are refreshed on every call, and their rows are notified only when
     * their positions are known. The method always returns true.
     */
    public final boolean invalidate(Intent intent) {
        boolean built = false;

        if (battery_level == Integer.MIN_VALUE) {
            // The default of 1 matches none of the listed cases, so a missing health extra shows
            // the unknown text.
            switch (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 1)) {
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    battery_health_text_id = R.string.pg_bt_health_good;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    battery_health_text_id = R.string.pg_bt_health_overheat;
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    battery_health_text_id = R.string.pg_bt_health_dead;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    battery_health_text_id = R.string.pg_bt_health_over_voltage;
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    battery_health_text_id = R.string.pg_bt_health_failure;
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    battery_health_text_id = R.string.pg_bt_health_cold;
                    break;
                default:
                    battery_health_text_id = R.string.pg_bt_health_unknown;
                    break;
            }

            battery_technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            built = true;
        }

        final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        // The Integer.MIN_VALUE default keeps battery_level at its sentinel when the intent
        // carries no level, so the battery rows stay hidden.
        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, Integer.MIN_VALUE);

        if (battery_level != level) {
            // The level is stored before the rebuild below, so makePositionsMap sees it as set and
            // includes the battery rows.
            battery_level = level;

            if (battery_level_position != Integer.MIN_VALUE) {
                notifyItemChanged(battery_level_position);
            }
        }

        if (battery_voltage != voltage) {
            battery_voltage = voltage;

            if (battery_voltage_position != Integer.MIN_VALUE) {
                notifyItemChanged(battery_voltage_position);
            }
        }

        // On the first intent the level and voltage positions were still sentinels, so nothing was
        // notified above; this full rebuild and redraw covers them.
        if (built) {
            makePositionsMap();
            notifyDataSetChanged();
        }

        return true;
    }

    /**
     * Re-reads every data source through init, which also resets the battery state so the next
     * intent rebuilds the battery rows, then redraws the whole list.
     */
    public final void invalidateSupportedFeatures() {
        init();

        notifyDataSetChanged();
    }

    /**
     * Keeps the max and min per-core frequency histograms (frequency in kHz mapped to core count),
     * the adapter positions of their rows, and speed indexes derived from the max histogram and
     * the SoC description. It acts as its own Comparator so the SoC's CPU clusters can be sorted
     * by rated clock and paired with the ascending histogram keys.
     */
    private static final class CPUFrequencyHelper implements Comparator<SOCData.CPU> {

        private Context context;

        /**
         * A supported flag means a source for that histogram exists. A complete flag means every
         * core had a valid stored value on the last update; after that, invalidate stops
         * re-reading that histogram.
         */
        private boolean max_supported;
        private boolean min_supported;

        private boolean max_complete;
        private boolean min_complete;

        private int cpu_max_freq_position;
        private int cpu_min_freq_position;

        /**
         * Null until the first update; once set, the adapter shows the matching frequency row.
         */
        private SparseIntArray cpu_max_frequency;
        private SparseIntArray cpu_min_frequency;

        /**
         * Stay at 0 until calculateSpeedIndex succeeds, which the adapter detects by testing the
         * single-core minimum against 1.
         */
        private float max_single_core_speed_index;
        private float min_single_core_speed_index;

        private float max_multi_core_speed_index;
        private float min_multi_core_speed_index;

        public CPUFrequencyHelper(Context context, SOCData.SoC soc) {
            this.context = context;

            cpu_max_freq_position = Integer.MIN_VALUE;

            cpu_min_freq_position = Integer.MIN_VALUE;

            cpu_max_frequency = null;
            cpu_min_frequency = null;

            max_single_core_speed_index = 0;
            min_single_core_speed_index = 0;

            max_multi_core_speed_index = 0;
            min_multi_core_speed_index = 0;

            initMax(soc);
            initMin();
        }

        /**
         * If stored per-core frequencies can be read, the histogram is built from them. Otherwise,
         * when SoC data exists, it is filled from the SoC description: clock × 1000 converts MHz
         * to kHz and cluster size is the core count. It is marked complete so live updates never
         * replace it, and no speed index is computed, so the adapter uses its own estimate.
         */
        private void initMax(SOCData.SoC soc) {
            max_supported = CPUFrequency.isSupported();

            if (max_supported) {
                updateMax(CPUCores.getNumberOfProcessors(), soc);
            } else if (soc != null) {
                max_supported = true;
                max_complete = true;

                cpu_max_frequency = new SparseIntArray();

                for (SOCData.CPU cpu : soc.cpus) {
                    cpu_max_frequency.put(cpu.clock * 1000, cpu.size);
                }
            }
        }

        private void initMin() {
            min_supported = CPUFrequency.isSupportCPUUtilization(max_supported);

            if (min_supported) {
                updateMin(CPUCores.getNumberOfProcessors());
            }
        }

        /**
         * Walks cores from cores-1 down to 0 and counts each valid stored maximum. For example,
         * four cores at 1800000 and four at 2400000 give {1800000:4, 2400000:4}. Any core without
         * a valid value clears max_complete. Returns true, and recomputes the speed index, only
         * when the new histogram differs from the previous one; the previous one is null on the
         * first call, so that call always reports a change.
         */
        private boolean updateMax(int cores, SOCData.SoC soc) {
            final SparseIntArray temp = new SparseIntArray();

            int frequency;

            max_complete = true;

            while (--cores >= 0) {
                if (CPUFrequencyData.isMaxValid(context, cores)) {
                    frequency = CPUFrequencyData.getMax(context, cores);
                    temp.put(frequency, temp.get(frequency, 0) + 1);
                } else {
                    max_complete = false;
                }
            }

            if (!equalsByContent(cpu_max_frequency, temp)) {
                cpu_max_frequency = temp;

                calculateSpeedIndex(soc);

                return true;
            } else {
                return false;
            }
        }

        /**
         * Same counting as updateMax for the stored minimum frequencies, but no speed index
         * depends on it.
         */
        private boolean updateMin(int cores) {
            final SparseIntArray temp = new SparseIntArray();

            int frequency;

            min_complete = true;

            while (--cores >= 0) {
                if (CPUFrequencyData.isMinValid(context, cores)) {
                    frequency = CPUFrequencyData.getMin(context, cores);
                    temp.put(frequency, temp.get(frequency, 0) + 1);
                } else {
                    min_complete = false;
                }
            }

            if (!equalsByContent(cpu_min_frequency, temp)) {
                cpu_min_frequency = temp;

                return true;
            } else {
                return false;
            }
        }

        /**
         * SparseIntArray keeps its keys sorted, so comparing entries index by index is enough to
         * decide equality. A null on either side counts as different, which makes the first update
         * always count as a change.
         */
        private static boolean equalsByContent(SparseIntArray m1, SparseIntArray m2) {
            if (m1 == null || m2 == null) return false;

            if (m1.size() == m2.size()) {
                int key1, key2;

                for (int i = 0; i < m1.size(); ++i) {
                    key1 = m1.keyAt(i);
                    key2 = m2.keyAt(i);

                    if (key1 == key2) {
                        if (m1.get(key1) != m2.get(key2)) return false;
                    } else {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * Computes indexes only when every core's maximum is known, SoC data exists, and the
         * number of clusters equals the number of distinct measured frequencies. Sorting soc.cpus
         * in place by rated clock pairs the i-th slowest cluster with the i-th lowest measured
         * key. If any cluster's core count differs from that key's count, the loop stops and the
         * previous indexes are kept.
         */
        private void calculateSpeedIndex(SOCData.SoC soc) {
            if (!max_complete || soc == null) return;

            final SOCData.CPU[] cpus = soc.cpus;

            if (cpus.length != cpu_max_frequency.size()) return;

            Arrays.sort(cpus, this);

            float min_multi_core = 0;
            float max_multi_core = 0;

            float min_single_core = 0;
            float max_single_core = 0;

            int i = cpus.length;
            boolean ok = true;
            int khz;
            float ghz;

            while (--i >= 0) {
                khz = cpu_max_frequency.keyAt(i);

                if (cpus[i].size != cpu_max_frequency.get(khz)) {
                    ok = false;
                    break;
                }

                // The key is in kHz, so dividing by 1,000,000 gives GHz: 2400000 becomes 2.4.
                ghz = khz / 1000000f;

                // Multi-core sums mips × GHz × cores over all clusters; single-core keeps the
                // largest mips × GHz of any cluster. For example, 4 cores with max_mips 3 at key
                // 2400000 add 3 × 2.4 × 4 = 28.8 to the multi-core maximum and offer 7.2 as a
                // single-core maximum.
                min_multi_core += cpus[i].arch.min_mips * ghz * cpus[i].size;
                max_multi_core += cpus[i].arch.max_mips * ghz * cpus[i].size;

                if (min_single_core < cpus[i].arch.min_mips * ghz) {
                    min_single_core = cpus[i].arch.min_mips * ghz;
                }

                if (max_single_core < cpus[i].arch.max_mips * ghz) {
                    max_single_core = cpus[i].arch.max_mips * ghz;
                }
            }

            if (ok) {
                min_single_core_speed_index = min_single_core;
                max_single_core_speed_index = max_single_core;

                min_multi_core_speed_index = min_multi_core;
                max_multi_core_speed_index = max_multi_core;
            }
        }

        @Override
        public final int compare(SOCData.CPU c1, SOCData.CPU c2) {
            // Orders clusters by ascending rated clock, which matches the ascending key order of
            // the histogram.
            return c1.clock - c2.clock;
        }
    }

    /**
     * An inner class so it can reach the controller's inflater. It holds the key and value text
     * views of one row layout.
     */
    private final class ViewHolderRow extends RecyclerView.ViewHolder {
        private AppCompatTextView key;
        private AppCompatTextView value;

        private ViewHolderRow(ViewGroup parent) {
            super(controller.getInflater().inflate(R.layout.adapter_info_row, parent, false));

            key = (AppCompatTextView) itemView.findViewById(R.id.key);
            value = (AppCompatTextView) itemView.findViewById(R.id.value);
        }
    }

    private final class ViewHolderLabel extends RecyclerView.ViewHolder {
        private AppCompatTextView text_view;

        private ViewHolderLabel(ViewGroup parent) {
            super(controller.getInflater().inflate(R.layout.adapter_info_label, parent, false));

            // The label layout's root view is itself the text view, so itemView is cast directly.
            text_view = (AppCompatTextView) itemView;
        }
    }
}
