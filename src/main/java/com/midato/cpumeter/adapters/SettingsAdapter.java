/*
 * Backs a RecyclerView of settings rows, where each row is a section label, a checkbox or a
 * spinner, and each change is written straight to persistent settings. getItemCount builds a
 * position-to-key map that view typing, binding and the battery-row lookup all read, so it must
 * run before them. Binding fills a recycled holder from the stored value and attaches a listener.
 * Checkbox clicks come back to the adapter itself through the key stored as the checkbox tag,
 * while spinner picks go through a per-row Listener. After a write, most changes ask the service
 * or notifications to refresh, through broadcasts sent via the activity.
 */
package com.midato.cpumeter.adapters;

import android.content.Intent;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.midato.cpumeter.R;
import com.midato.cpumeter.TheActivity;
import com.midato.cpumeter.adapters.helpers.SpinnerArrayAdapter;
import com.midato.cpumeter.receivers.DataReceiver;
import com.midato.cpumeter.utilities.DataProcessor;
import com.midato.cpumeter.utilities.helpers.NotificationHelper;
import com.midato.cpumeter.utilities.persistent.Settings;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;

public class SettingsAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> implements View.OnClickListener{
    /**
     * Activity used as the Context for settings reads and writes, broadcasts, layout inflation,
     * and the feature and purchase checks.
     */
    private TheActivity controller;

    /**
     * Maps each adapter position, as a 0-based key, to a PositionKey code. It stays null until
     * getItemCount first runs.
     */
    private SparseIntArray map;

    public SettingsAdapter(TheActivity controller) {
        this.controller = controller;
    }

    @Override
    public int getItemCount() {
        // Rebuilds the map on every call, so rows appear or vanish as feature support and
        // purchases change. Positions are consecutive from 0, which lets counter double as the row
        // count. With every optional row present there are 17 rows. With none there are 10,
        // running from LABEL_COMMON at 0 to CPU_FREQUENCY at 9. The capacity of 24 only pre-sizes
        // the array.
        map = new SparseIntArray(24);
        // add keys to the sparse array
        int counter = 0;

        // common settings:
        map.append(counter++, PositionKey.LABEL_COMMON);
        map.append(counter++, PositionKey.START_ON_BOOT);
        map.append(counter++, PositionKey.HIDE_ON_LOCK_SCREEN);
        map.append(counter++, PositionKey.OVERALL_UTILIZATION);
        map.append(counter++, PositionKey.SHOW_CHANGE_LOG);
        // The battery notification row is offered only when battery temperature is reported as
        // supported.
        if (SupportedFeatures.isSupportedBatteryTemperature(controller))
            map.append(counter++, PositionKey.NOTIFICATION_BATTERY);
        map.append(counter++, PositionKey.UPDATE_INTERVAL);
        map.append(counter++, PositionKey.NOTIFICATION_ICON_STYLE);
        map.append(counter++, PositionKey.TEMPERATURE_UNIT);
        // The theme and colorized notification rows depend on flags held by the activity's
        // purchase_helper.
        if (controller.purchase_helper.dark_theme)
            map.append(counter++, PositionKey.THEME);
        if (controller.purchase_helper.colorized_notification)
            map.append(counter++, PositionKey.COLORIZED_NOTIFICATION);
        // cpu settings:
        map.append(counter++, PositionKey.LABEL_CPU);
        if (SupportedFeatures.isSupportedTopProcess(controller))
            map.append(counter++, PositionKey.TOP_PROCESS);
        map.append(counter++, PositionKey.CPU_FREQUENCY);

        // The second-notification section is added whole, label included, so its label never
        // appears without its two rows.
        if (SupportedFeatures.isSupportedGPUUtilization(controller)) {
            map.append(counter++, PositionKey.LABEL_SECOND_NOTIFICATION);
            map.append(counter++, PositionKey.NOTIFICATION_CONFIG);
            map.append(counter++, PositionKey.SHOW_SECOND_NOTIFICATION);
        }
        return counter;
    }

    /**
     * View types returned by getItemViewType and used by onCreateViewHolder to choose which holder
     * to inflate.
     */
    private final static class ViewType {
        private final static int CHECKBOX = 1;
        private final static int SELECT = 2;
        private final static int LABEL = 3;
    }

    /**
     * Identifies each setting row independently of its position. These codes are stored as map
     * values and as checkbox tags, and binding and clicks switch on them, so they must stay
     * distinct.
     */
    private final static class PositionKey {
        private final static int TOP_PROCESS = 1;
        private final static int UPDATE_INTERVAL = 2;
        private final static int CPU_FREQUENCY = 3;
        private final static int TEMPERATURE_UNIT = 4;
        private final static int START_ON_BOOT = 5;
        private final static int OVERALL_UTILIZATION = 6;
        private final static int NOTIFICATION_CONFIG = 7;
        private final static int SHOW_SECOND_NOTIFICATION = 8;
        private final static int LABEL_COMMON = 9;
        private final static int LABEL_CPU = 10;
        private final static int LABEL_SECOND_NOTIFICATION = 11;
        private final static int SHOW_CHANGE_LOG = 12;
        private final static int HIDE_ON_LOCK_SCREEN = 14;
        private final static int NOTIFICATION_ICON_STYLE = 15;
        private final static int NOTIFICATION_BATTERY = 16;
        private final static int THEME = 17;
        private final static int COLORIZED_NOTIFICATION = 19;
    }

    @Override
    public final int getItemViewType(int position) {
        // A position missing from the map reads as 0, which matches no case and falls to LABEL.
        // The three section labels also land on the default branch.
        switch (map.get(position)) {
            case PositionKey.OVERALL_UTILIZATION:
            case PositionKey.START_ON_BOOT:
            case PositionKey.SHOW_SECOND_NOTIFICATION:
            case PositionKey.SHOW_CHANGE_LOG:
            case PositionKey.HIDE_ON_LOCK_SCREEN:
            case PositionKey.COLORIZED_NOTIFICATION:
            case PositionKey.NOTIFICATION_BATTERY:
                return ViewType.CHECKBOX;
            case PositionKey.TOP_PROCESS:
            case PositionKey.TEMPERATURE_UNIT:
            case PositionKey.CPU_FREQUENCY:
            case PositionKey.UPDATE_INTERVAL:
            case PositionKey.NOTIFICATION_CONFIG:
            case PositionKey.NOTIFICATION_ICON_STYLE:
            case PositionKey.THEME:
                return ViewType.SELECT;
            default:
                return ViewType.LABEL;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Holders are created by type only. Each row's text and value are filled in later by
        // onBindViewHolder.
        switch (viewType) {
            case ViewType.CHECKBOX:
                return new HolderCheckbox();
            case ViewType.SELECT:
                return new HolderSelect();
            default:
                return new HolderLabel();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only the holder matching getItemViewType for this position is non-null, and each case
        // below uses just that one. A key moved between the CHECKBOX and SELECT lists there must
        // have its case here switched to the matching holder.
        final HolderCheckbox holderCheckbox = (holder instanceof HolderCheckbox) ? (HolderCheckbox) holder : null;
        final HolderSelect holderSelect = (holder instanceof HolderSelect) ? (HolderSelect) holder : null;
        final HolderLabel holderLabel = (holder instanceof HolderLabel) ? (HolderLabel) holder : null;

        final int itemType = map.get(position);

        switch (itemType) {
            case PositionKey.LABEL_COMMON:
                holderLabel.name.setText(R.string.sl_common_label);
                break;
            case PositionKey.LABEL_CPU:
                holderLabel.name.setText(R.string.sl_cpu_label);
                break;
            case PositionKey.LABEL_SECOND_NOTIFICATION:
                holderLabel.name.setText(R.string.sl_second_notification_label);
                break;
            // Every checkbox case sets the tip visibility explicitly because holders are recycled
            // between rows, and a tip left visible by an earlier row would otherwise show here.
            // The tag carries the PositionKey so that onClick, which all checkboxes share, knows
            // which setting to write.
            case PositionKey.SHOW_CHANGE_LOG:
                holderCheckbox.name.setText(R.string.sl_show_changelog);
                holderCheckbox.tip.setVisibility(View.GONE);
                holderCheckbox.checkbox.setChecked(Settings.getShowChangeLog(controller));
                holderCheckbox.checkbox.setTag(itemType);
                holderCheckbox.checkbox.setOnClickListener(this);
                break;
            case PositionKey.SHOW_SECOND_NOTIFICATION:
                holderCheckbox.name.setText(R.string.sl_show_secondary_notification);
                holderCheckbox.tip.setVisibility(View.GONE);
                holderCheckbox.checkbox.setChecked(Settings.isEnabledSecondaryNotification(controller));
                holderCheckbox.checkbox.setTag(itemType);
                holderCheckbox.checkbox.setOnClickListener(this);
                break;
            case PositionKey.OVERALL_UTILIZATION:
                holderCheckbox.name.setText(R.string.sl_overall_utilization_graph);
                holderCheckbox.tip.setVisibility(View.GONE);
                holderCheckbox.checkbox.setChecked(Settings.getUtilizationViewStyle(controller));
                holderCheckbox.checkbox.setTag(itemType);
                holderCheckbox.checkbox.setOnClickListener(this);
                break;
            case PositionKey.HIDE_ON_LOCK_SCREEN:
                holderCheckbox.name.setText(R.string.sl_hide_on_lock_screen_name);
                holderCheckbox.tip.setText(R.string.sl_hide_on_lock_screen_tip);
                holderCheckbox.tip.setVisibility(View.VISIBLE);
                holderCheckbox.checkbox.setChecked(Settings.getHideOnLockScreen(controller));
                holderCheckbox.checkbox.setTag(itemType);
                holderCheckbox.checkbox.setOnClickListener(this);
                break;
            // Spinner rows get a fresh SpinnerArrayAdapter and Listener on each bind. The stored
            // int is used directly as the spinner position, so it has to fall within the option
            // list returned by the matching Settings getter.
            case PositionKey.TOP_PROCESS:
                holderSelect.name.setText(R.string.sl_notification_title_name);
                holderSelect.tip.setVisibility(View.VISIBLE);
                holderSelect.tip.setText(R.string.sl_notification_title_tip);
                holderSelect.select.setAdapter(new SpinnerArrayAdapter(controller, Settings.getTitleSettings()));
                holderSelect.select.setSelection(Settings.getTitle(controller));
                // A new Listener starts its call count at zero, so the callback the spinner fires
                // for this initial selection is not written back as a change.
                holderSelect.select.setOnItemSelectedListener(new Listener(Settings.pref_title));
                break;
            case PositionKey.START_ON_BOOT:
                holderCheckbox.name.setText(R.string.sl_start_on_boot);
                holderCheckbox.tip.setVisibility(View.GONE);
                holderCheckbox.checkbox.setChecked(Settings.getStartOnBoot(controller));
                holderCheckbox.checkbox.setTag(itemType);
                holderCheckbox.checkbox.setOnClickListener(this);
                break;
            case PositionKey.CPU_FREQUENCY:
                holderSelect.name.setText(R.string.sl_frequency);
                holderSelect.tip.setVisibility(View.GONE);
                holderSelect.select.setAdapter(new SpinnerArrayAdapter(controller, Settings.getFrequencySettings()));
                holderSelect.select.setSelection(Settings.getFrequency(controller));
                holderSelect.select.setOnItemSelectedListener(new Listener(Settings.pref_freq));
                break;
            case PositionKey.UPDATE_INTERVAL:
                holderSelect.name.setText(R.string.sl_update_interval_name);
                holderSelect.tip.setText(R.string.sl_update_interval_tip);
                holderSelect.tip.setVisibility(View.VISIBLE);
                holderSelect.select.setAdapter(new SpinnerArrayAdapter(controller, Settings.getUpdateSettings()));
                holderSelect.select.setSelection(Settings.getUpdateInterval(controller));
                holderSelect.select.setOnItemSelectedListener(new Listener(Settings.pref_update_interval));
                break;
            case PositionKey.NOTIFICATION_CONFIG:
                holderSelect.name.setText(R.string.sl_notifications_config);
                holderSelect.tip.setText(R.string.sl_show_secondary_notification_tip);
                holderSelect.tip.setVisibility(View.VISIBLE);
                holderSelect.select.setAdapter(new SpinnerArrayAdapter(controller, Settings.getNotificationConfigSettings()));
                holderSelect.select.setSelection(Settings.getNotificationConfig(controller));
                holderSelect.select.setOnItemSelectedListener(new Listener(Settings.pref_notification_config));
                break;
            case PositionKey.NOTIFICATION_ICON_STYLE:
                holderSelect.name.setText(R.string.sl_notification_icon_style);
                holderSelect.tip.setVisibility(View.GONE);
                holderSelect.select.setAdapter(new SpinnerArrayAdapter(controller, Settings.getNotificationIconStyleSettings()));
                holderSelect.select.setSelection(Settings.getNotificationIconStyle(controller));
                holderSelect.select.setOnItemSelectedListener(new Listener(Settings.pref_notification_icon_style));
                break;
            case PositionKey.THEME:
                holderSelect.name.setText(R.string.sl_theme);
                holderSelect.tip.setVisibility(View.GONE);
                holderSelect.select.setAdapter(new SpinnerArrayAdapter(controller, Settings.getThemeSettings()));
                holderSelect.select.setSelection(Settings.getTheme(controller));
                holderSelect.select.setOnItemSelectedListener(new Listener(Settings.pref_theme));
                break;
            case PositionKey.TEMPERATURE_UNIT:
                holderSelect.name.setText(R.string.sl_temperature);
                holderSelect.tip.setVisibility(View.GONE);
                holderSelect.select.setAdapter(new SpinnerArrayAdapter(controller, Settings.getTemperatureSettings()));
                holderSelect.select.setSelection(Settings.getTemperature(controller));
                holderSelect.select.setOnItemSelectedListener(new Listener(Settings.pref_temp));
                break;
            case PositionKey.COLORIZED_NOTIFICATION:
                holderCheckbox.name.setText(R.string.sl_colorized_notification);
                holderCheckbox.tip.setText(R.string.sl_colorized_notification_tip);
                holderCheckbox.tip.setVisibility(View.VISIBLE);
                holderCheckbox.checkbox.setChecked(Settings.isColorizedNotification(controller));
                holderCheckbox.checkbox.setTag(itemType);
                holderCheckbox.checkbox.setOnClickListener(this);
                break;
            case PositionKey.NOTIFICATION_BATTERY:
                holderCheckbox.name.setText(R.string.sl_notification_battery_name);
                holderCheckbox.tip.setText(R.string.sl_notification_battery_tip);
                holderCheckbox.tip.setVisibility(View.VISIBLE);
                holderCheckbox.checkbox.setChecked(Settings.isEnabledBatteryNotification(controller));
                holderCheckbox.checkbox.setTag(itemType);
                holderCheckbox.checkbox.setOnClickListener(this);
                break;
        }
    }

    /**
     * Holder for checkbox rows: a name, an optional tip and the checkbox itself.
     */
    private final class HolderCheckbox extends RecyclerView.ViewHolder {
        private AppCompatTextView name;
        private AppCompatTextView tip;
        private AppCompatCheckBox checkbox;

        public HolderCheckbox() {
            // Inflated without a parent through the activity's inflater. The layout must contain
            // views with the ids name, tip and checkbox.
            super(SettingsAdapter.this.controller.getInflater().inflate(R.layout.adapter_settings_checkbox, null));
            name = itemView.findViewById(R.id.name);
            tip = itemView.findViewById(R.id.tip);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }

    private final class HolderSelect extends RecyclerView.ViewHolder {
        private AppCompatTextView name;
        private AppCompatTextView tip;
        private Spinner select;

        public HolderSelect() {
            super(SettingsAdapter.this.controller.getInflater().inflate(R.layout.adapter_settings_select, null));
            name = itemView.findViewById(R.id.name);
            tip = itemView.findViewById(R.id.tip);
            select = itemView.findViewById(R.id.select);
        }
    }

    /**
     * Holder for section labels. The label layout's root view is itself the text view, so it is
     * cast rather than looked up.
     */
    private final class HolderLabel extends RecyclerView.ViewHolder {
        private AppCompatTextView name;

        public HolderLabel() {
            super(SettingsAdapter.this.controller.getInflater().inflate(R.layout.adapter_settings_label, null));
            name = (AppCompatTextView) itemView;
        }
    }

    /**
     * The listener for spinner item selection
     */
    private final class Listener implements AdapterView.OnItemSelectedListener {
        /**
         * Settings key under which the chosen position is stored with Settings.setInt.
         */
        private final String pref_key;
        /**
         * Counts onItemSelected calls, and only whether the count is zero matters. For example, a
         * bind selects index 2, the first callback sees 0 and writes nothing, and a later user
         * pick of 3 sees 1 and stores 3.
         */
        private int counter = 0;

        /**
         * Instantiates a new Listener.
         *
         * @param pref_key the pref key
         */
        private Listener(String pref_key) {
            this.pref_key = pref_key;
        }

        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // the first call comes from the initial selection and is skipped
            if (counter != 0) {
                // The position is saved before any follow-up, so the service restart, theme change
                // or refresh triggered below can read the new value.
                Settings.setInt(controller, pref_key, pos);
                // Only the notification config and the theme have dedicated follow-ups; every other
                // spinner key sends the INV broadcast.
                switch (pref_key) {
                    // if the notification config is changed then send this broadcast
                    case Settings.pref_notification_config:
                        controller.sendBroadcast(new Intent().setAction(DataReceiver.ACTION_RESTART_SERVICE));
                        break;
                    case Settings.pref_theme:
                        // Theme changes are handled inside the activity instead of by a broadcast.
                        controller.invalidateTheme(true);
                        break;
                    default:
                        controller.sendBroadcast(new Intent().setAction(DataReceiver.ACTION_NOTIFICATION_INVALIDATE));
                        break;
                }
            }
            counter++;
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    public final void onClick(View v) {
        // In this adapter only checkbox rows use it as their click listener, and binding gave each
        // one its PositionKey as tag, so the cast and the unboxing depend on that. isChecked
        // already holds the toggled state when the click arrives.
        AppCompatCheckBox view = (AppCompatCheckBox) v;
        int itemType = (int) view.getTag();
        switch (itemType) {
            case PositionKey.SHOW_SECOND_NOTIFICATION:
                // Turning the secondary notification off sends a stop broadcast. Turning it on
                // sends an invalidate broadcast instead.
                Settings.setEnabledSecondaryNotification(controller, view.isChecked());
                // if this option is disabled
                if (!view.isChecked())
                    controller.sendBroadcast(new Intent().setAction(DataReceiver.ACTION_STOP_SECONDARY_NOTIFICATION));
                else
                    controller.sendBroadcast(new Intent().setAction(DataReceiver.ACTION_NOTIFICATION_INVALIDATE));
                break;
            case PositionKey.NOTIFICATION_BATTERY:
                // The battery notification is refreshed directly rather than by broadcast. With
                // the option off it is passed 0, and with it on it is passed the latest
                // battery_temp held by DataProcessor.
                Settings.setEnabledBatteryNotification(controller, view.isChecked());
                if (!view.isChecked())
                    NotificationHelper.invalidateBatteryTempNotification(controller, 0);
                else NotificationHelper.invalidateBatteryTempNotification(controller, DataProcessor.battery_temp);
                break;
            // The change log, boot start, lock-screen and overall utilization options are only
            // stored, and no broadcast follows.
            case PositionKey.SHOW_CHANGE_LOG:
                Settings.setShowChangeLog(controller, view.isChecked());
                break;
            case PositionKey.START_ON_BOOT:
                Settings.setStartOnBoot(controller, view.isChecked());
                break;
            case PositionKey.HIDE_ON_LOCK_SCREEN:
                Settings.setHideOnLockScreen(controller, view.isChecked());
                break;
            case PositionKey.COLORIZED_NOTIFICATION:
                // After the write, an invalidate broadcast asks the notification to refresh.
                Settings.setColorizedNotification(controller, view.isChecked());
                controller.sendBroadcast(new Intent().setAction(DataReceiver.ACTION_NOTIFICATION_INVALIDATE));
                break;
            case PositionKey.OVERALL_UTILIZATION:
                Settings.setUtilizationViewStyle(controller, view.isChecked());
                break;
        }
    }

    /**
     * Finds the row holding NOTIFICATION_BATTERY and asks RecyclerView to rebind it, which rereads
     * the stored setting through onBindViewHolder.
     */
    public final void invalidateBatteryTemp() {
        for (int i = map.size() - 1; i >= 0; i--) {
            // Keys are the 0-based positions written by getItemCount, so the key found is the
            // adapter position to notify. If the battery row was never added, the loop ends
            // without notifying anything.
            int index = map.keyAt(i);
            if (map.get(index) == PositionKey.NOTIFICATION_BATTERY) {
                notifyItemChanged(index);
                break;
            }
        }
    }
}
