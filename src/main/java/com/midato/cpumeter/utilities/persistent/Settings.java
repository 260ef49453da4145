/*
 * Reads and writes user settings in the private store named by PREF_NAME, using single-letter
 * keys. Most settings are stored as small int codes defined as constants here. Getters pass their
 * defaults to SC.getPrefInt or SC.getPrefBoolean, and every setter goes through setInt or
 * setBoolean. For temperature and update interval, the codes also serve as indexes into the option
 * string arrays. The order of those arrays and the constant values must therefore stay aligned.
 */
package com.midato.cpumeter.utilities.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import com.midato.cpumeter.R;
import com.midato.cpumeter.utilities.SC;

public final class Settings {
	
	public static final String PREF_NAME = "cpusts";
	
	/**
	 * These keys are public and setInt/setBoolean accept any key, so changing a letter leaves the
	 * values already stored under the old key unread.
	 */
	public static final String pref_title = "a";
	public static final String pref_freq = "b";
	public static final String pref_update_interval = "c";
	public static final String pref_start_on_boot = "d";
	public static final String pref_temp = "e";
	public static final String pref_utilization_view_style = "f";
	public static final String pref_notification_config = "g";
	public static final String pref_rate_counter = "h";
	public static final String pref_enabled_secondary_notification = "i";
	public static final String pref_show_change_log = "j";
	public static final String pref_show_ads = "k";
	public static final String pref_hide_on_lock_screen = "l";
	public static final String pref_notification_icon_style = "m";
	public static final String pref_notification_battery = "n";
	public static final String pref_theme = "o";
	public static final String pref_colorized_notification = "p";

	public static final int NOTIFICATION_CONFIG_CPU_GPU = 0;
	public static final int NOTIFICATION_CONFIG_GPU_CPU = 1;

	public static final int TITLE_TOP_PROCESS = 0;
	public static final int TITLE_CPU_UTILIZATION = 1;

	public static final int FREQUENCY_AVERAGE = 0;
	public static final int FREQUENCY_CURRENT_MAX = 1;

	public static final int TEMPERATURE_C = 0;
	public static final int TEMPERATURE_F = 1;

	/**
	 * Starts at 1, unlike the other option codes that start at 0.
	 */
	public static final int UTILIZATION_VIEW_STYLE_OVERALL = 1;
	public static final int UTILIZATION_VIEW_STYLE_PER_CORE = 2;

	public static final int NOTIFICATION_ICON_STYLE_BAR = 0;
	public static final int NOTIFICATION_ICON_STYLE_TEXT = 1;

	/**
	 * Index i is both the position in getUpdateSettings and the case in getUpdateValue; the suffix
	 * is the interval in milliseconds.
	 */
	public static final int UPDATE_INTERVAL_M250 = 0;
	public static final int UPDATE_INTERVAL_M500 = 1;
	public static final int UPDATE_INTERVAL_M1000 = 2;
	public static final int UPDATE_INTERVAL_M1500 = 3;
	public static final int UPDATE_INTERVAL_M2000 = 4;
	public static final int UPDATE_INTERVAL_M2500 = 5;
	public static final int UPDATE_INTERVAL_M3000 = 6;
	public static final int UPDATE_INTERVAL_M4000 = 7;
	public static final int UPDATE_INTERVAL_M5000 = 8;
	public static final int UPDATE_INTERVAL_M6000 = 9;

	public static final int START_ON_BOOT_FALSE = 0;
	public static final int START_ON_BOOT_TRUE = 1;

	public static final int THEME_LIGHT = 0;
	public static final int THEME_DARK = 1;
	
	// Constants
	public static final int BATTERY_TEMP_THRESHOLD = 45;
	public static final int RATE_THRESHOLD = 4;
	
	public static int getTitle(Context context) {
		return SC.getPrefInt(context, PREF_NAME, pref_title, 0);
	}

	public static int getFrequency(Context context) {
		return SC.getPrefInt(context, PREF_NAME, pref_freq, 0);
	}

	public static int getUpdateInterval(Context context) {
		// The default 3 is UPDATE_INTERVAL_M1500, so an unset interval gives 1500 ms in
		// getUpdateValue.
		return SC.getPrefInt(context, PREF_NAME, pref_update_interval, 3);
	}

	public static boolean getStartOnBoot(Context context) {
		// The default 1 equals START_ON_BOOT_TRUE, so starting on boot is on until the user turns
		// it off.
		return SC.getPrefInt(context, PREF_NAME, pref_start_on_boot, 1) == START_ON_BOOT_TRUE;
	}

	public static int getTemperature(Context context) {
		return SC.getPrefInt(context, PREF_NAME, pref_temp, TEMPERATURE_C);
	}

	public static int getTheme(Context context) {
		return SC.getPrefInt(context, PREF_NAME, pref_theme, THEME_LIGHT);
	}

	/**
	 * Returns true for the overall style and false for per-core; the default passed is the overall
	 * code.
	 */
	public static boolean getUtilizationViewStyle(Context context) {
		return SC.getPrefInt(context, PREF_NAME, pref_utilization_view_style,
				UTILIZATION_VIEW_STYLE_OVERALL) == UTILIZATION_VIEW_STYLE_OVERALL;
	}

	public static int getNotificationConfig(Context context){
		return SC.getPrefInt(context, PREF_NAME, pref_notification_config,
				NOTIFICATION_CONFIG_CPU_GPU);
	}

	public static int incrementAndGetRateCounter(Context context) {
		// Read, increment and write are separate steps; an unset counter reads as 0, so the first
		// call stores and returns 1.
		int count = SC.getPrefInt(context, PREF_NAME, pref_rate_counter, 0);
		count++;
		setRateCounter(context, count);
		return count;
	}

	public static boolean isEnabledSecondaryNotification(Context context) {
		return SC.getPrefBoolean(context, PREF_NAME,
				pref_enabled_secondary_notification, false);
	}

	public static boolean getShowChangeLog(Context context) {
		return SC.getPrefBoolean(context, PREF_NAME, pref_show_change_log, true);
	}

	public static boolean getShowAds(Context context) {
		return SC.getPrefBoolean(context, PREF_NAME, pref_show_ads, false);
	}

	public static boolean getHideOnLockScreen(Context context) {
		return SC.getPrefBoolean(context, PREF_NAME, pref_hide_on_lock_screen, true);
	}

	public static int getNotificationIconStyle(Context context) {
		return SC.getPrefInt(context, PREF_NAME, pref_notification_icon_style,
				NOTIFICATION_ICON_STYLE_BAR);
	}

	public static boolean isEnabledBatteryNotification(Context context) {
		return SC.getPrefBoolean(context, PREF_NAME, pref_notification_battery, true);
	}

	public static boolean isColorizedNotification(Context context) {
		// Stored as an int, not a boolean: -2147483647, one above Integer.MIN_VALUE, means on, and
		// any other value, including the Integer.MIN_VALUE default passed here, means off.
		return SC.getPrefInt(context, PREF_NAME, pref_colorized_notification,
				Integer.MIN_VALUE) == -2147483647;
	}


	public static void setTheme(Context context, int theme) {
		setInt(context, pref_theme, theme);
	}

	public static void setStartOnBoot(Context context, boolean on) {
		setInt(context, pref_start_on_boot, on ? START_ON_BOOT_TRUE : START_ON_BOOT_FALSE);
	}

	public static void setUtilizationViewStyle(Context context, boolean overall) {
		setInt(context, pref_utilization_view_style, overall ? UTILIZATION_VIEW_STYLE_OVERALL
				: UTILIZATION_VIEW_STYLE_PER_CORE);
	}

	public static void setRateCounter(Context context, int count) {
		setInt(context, pref_rate_counter, count);
	}

	public static void setEnabledSecondaryNotification(Context context, boolean enabled) {
		setBoolean(context, pref_enabled_secondary_notification, enabled);
	}

	public static void setShowChangeLog(Context context, boolean show) {
		setBoolean(context, pref_show_change_log, show);
	}

	public static void setShowAds(Context context, boolean show) {
		setBoolean(context, pref_show_ads, show);
		// Besides storing the choice, it forwards the new value to SC.reportStatisticsToFirebase
		// under the label "Ads".
		SC.reportStatisticsToFirebase(context, show, "Ads");
	}

	public static void setHideOnLockScreen(Context context, boolean hide) {
		setBoolean(context, pref_hide_on_lock_screen, hide);
	}

	public static void setEnabledBatteryNotification(Context context, boolean enabled) {
		setBoolean(context, pref_notification_battery, enabled);
	}

	public static void setColorizedNotification(Context context, boolean enabled) {
		setInt(context, pref_colorized_notification, enabled ? -2147483647 : Integer.MIN_VALUE);
	}


	/**
	 * Every int setter funnels here; apply() updates the in-memory preferences at once and writes
	 * to disk in the background.
	 */
	public static void setInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = context
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static void setBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = context
				.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static int getUpdateValue(Context context) {
		// Maps the stored index to milliseconds; any index outside 0 to 9 falls through to 1500,
		// the same result as the default index 3.
		switch(Settings.getUpdateInterval(context)) {
			case UPDATE_INTERVAL_M250:
				return 250;
			case UPDATE_INTERVAL_M500:
				return 500;
			case UPDATE_INTERVAL_M1000:
				return 1000;
			case UPDATE_INTERVAL_M1500:
				return 1500;
			case UPDATE_INTERVAL_M2000:
				return 2000;
			case UPDATE_INTERVAL_M2500:
				return 2500;
			case UPDATE_INTERVAL_M3000:
				return 3000;
			case UPDATE_INTERVAL_M4000:
				return 4000;
			case UPDATE_INTERVAL_M5000:
				return 5000;
			case UPDATE_INTERVAL_M6000:
				return 6000;
		}
		return 1500;
	}

	public static String[] getTitleSettings() {
		return SC.res.getStringArray(R.array.ss_cpu_notifiction_title);
	}

	public static String[] getFrequencySettings() {
		return SC.res.getStringArray(R.array.ss_cpu_frequency);
	}

	public static String[] getTemperatureSettings() {
		return SC.res.getStringArray(R.array.ss_temperature_units);
	}

	public static String[] getThemeSettings() {
		return SC.res.getStringArray(R.array.ss_themes);
	}

	public static String getTemperatureString(Context context){
		// The stored unit code is used directly as an array index, so it must be a valid position
		// in the temperature units array.
		return Settings.getTemperatureSettings()[Settings.getTemperature(context)];
	}

	public static String[] getUpdateSettings() {
		// Built in code rather than from a resource array; entry i labels UPDATE_INTERVAL code i,
		// with the localized seconds text appended directly after the number.
		String seconds = SC.res.getString(R.string.ss_update_seconds);
		return new String[] {
				"0.25" + seconds,
				"0.5" + seconds,
				"1" + seconds,
				"1.5" + seconds,
				"2" + seconds,
				"2.5" + seconds,
				"3" + seconds,
				"4" + seconds,
				"5" + seconds,
				"6" + seconds,
		};
	}

	public static String[] getNotificationConfigSettings() {
		return SC.res.getStringArray(R.array.ss_notification_config);
	}

	public static String[] getNotificationIconStyleSettings() {
		return SC.res.getStringArray(R.array.ss_notification_icon_style);
	}

	public static boolean isEnabledCPUNotification(Context context){
		// True when CPU is the primary choice or the secondary notification is enabled; with
		// secondary enabled, this and isEnabledGPUNotification both return true.
		return getNotificationConfig(context) == Settings.NOTIFICATION_CONFIG_CPU_GPU
				|| isEnabledSecondaryNotification(context);
	}

	public static boolean isEnabledGPUNotification(Context context) {
		return getNotificationConfig(context) == Settings.NOTIFICATION_CONFIG_GPU_CPU
				|| isEnabledSecondaryNotification(context);
	}

	public static final int getDegreesInRightUnit(final Context context, final int temp) {
		// The input is treated as Celsius and returned unchanged for TEMPERATURE_C; for
		// Fahrenheit, 37 gives 37 * 1.8 + 32 = 98.6, which rounds to 99.
		return getTemperature(context) == Settings.TEMPERATURE_F
				? (int)Math.round(((double)temp) * 1.8 + 32)
				: temp;
	}

	/**
	 * Only exact matches count, so a stored value other than the two theme codes makes both this
	 * and isDarkThemeActive false.
	 */
	public static boolean isLightThemeActive(Context context) {
		return getTheme(context) == THEME_LIGHT;
	}

	public static boolean isDarkThemeActive(Context context) {
		return getTheme(context) == THEME_DARK;
	}

}
