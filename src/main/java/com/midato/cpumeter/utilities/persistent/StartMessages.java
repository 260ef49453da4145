/*
 * Remembers which one-time start-up prompts have already been shown, in its own private
 * preferences store. Each check has a matching on...Shown method that records the prompt as done.
 * If that method is not called, the check keeps returning true.
 */
package com.midato.cpumeter.utilities.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class StartMessages {

    private static final String PREF_NAME = "cpusm";
    private static final String pref_change_log = "a";
    private static final String pref_ads = "b";
    private static final String XIAOMI_MSG = "c";

    public static final boolean doesHaveToShowChangeLog(Context context) {
        // Shows once for each value of the 86 marker, and only while the user setting in
        // Settings.getShowChangeLog allows it; onChangeLogShown stores 86 to silence it.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(pref_change_log, Integer.MIN_VALUE) != 86
                && Settings.getShowChangeLog(context);
    }

    public static final boolean doesHaveToShowAdsQuestion(Context context) {
        // The default is true, so the question keeps showing until onShowAdsQuestion stores false,
        // and never shows again after that.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(pref_ads, true);
    }

    public static final void onChangeLogShown(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(pref_change_log, 86);
        editor.apply();
    }

    public static final void onShowAdsQuestion(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(pref_ads, false);
        editor.apply();
    }

    /**
     * Only for the brand "xiaomi", in any letter case, and only until onXiaomiAlertShown stores 1.
     */
    public static boolean showXiaomiAlert(Context context){
        String manufacturer = Build.BRAND.toLowerCase();
        if(!manufacturer.equals("xiaomi")){
            return false;
        }
        // 0 is both the missing-key default and the not-yet-shown state.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(XIAOMI_MSG, 0) == 0;
    }

    public static void onXiaomiAlertShown(Context context){
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(XIAOMI_MSG, 1).apply();
    }
    
}
