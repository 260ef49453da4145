/*
 * Tracks, in a private preferences store, which app build, platform SDK level and security patch
 * the last setup pass ran under, along with a GUI first-run marker and a forced-stop flag.
 * checkForVersionsUpdate compares the stored values with the running ones. When any differ, it
 * rebuilds notification channels, re-probes supported features and then writes the current values
 * back. GUI version tracking uses its own key, so it can be finished at a different time than the
 * app version.
 */
package com.midato.cpumeter.utilities.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.helpers.NotificationHelper;

public final class AppState {

    /**
     * Keys are single letters and must stay the same across builds, or stored values will read as
     * missing.
     */
    private static final String PREF_NAME = "cpuas";
    private static final String APP_VERSION_CODE = "a";
    private static final String ANDROID_SDK_VERSION = "b";
    private static final String GUI_VERSION_CODE = "c";
    private static final String FORCED_STOPPED = "d";
    private static final String ANDROID_SECURITY_PATCH = "e";

    /**
     * Does nothing when every stored value matches the running build and platform; otherwise it
     * runs the full update pass.
     */
    public static final void checkForVersionsUpdate(final Context context){
        if(isVersionUpdate(context))
            versionUpdate(context);
    }

    /**
     * True only when the GUI key was never written, because Integer.MIN_VALUE is the missing-key
     * default; a value stored by any earlier build makes this false.
     */
    public static boolean isFirstGUIRun(Context context){
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(GUI_VERSION_CODE, Integer.MIN_VALUE) == Integer.MIN_VALUE;
    }

    public static boolean isFirstVersionGUIRun(Context context) {
        // True whenever the stored GUI value is not 86, which covers both a first run and a run
        // after an older value was stored; finishUpdateGUIVersion turns it false.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(GUI_VERSION_CODE, Integer.MIN_VALUE) != 86;
    }

    public static void finishUpdateGUIVersion(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(GUI_VERSION_CODE, 86).apply();
    }

    public static boolean isForcedStopped(Context context){
        // Stored as an int: SC.EXISTS (one above Integer.MIN_VALUE) means stopped. A missing key
        // returns Integer.MIN_VALUE, which reads as not stopped.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(FORCED_STOPPED, Integer.MIN_VALUE) == SC.EXISTS;
    }

    public static void setForcedStopped(Context context, boolean status){
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putInt(FORCED_STOPPED, status ? SC.EXISTS : Integer.MIN_VALUE)
                .apply();
    }

    private static boolean isVersionUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean changed = false;
        // A missing key reads as Integer.MIN_VALUE, so on a fresh install the app check alone
        // already reports a change.
        if(prefs.getInt(APP_VERSION_CODE, Integer.MIN_VALUE) != 86) {
            changed = true;
        }
        if(prefs.getInt(ANDROID_SDK_VERSION, Integer.MIN_VALUE) != Build.VERSION.SDK_INT) {
            changed = true;
        }
        // Build.VERSION.SECURITY_PATCH only exists from Marshmallow on, so older devices compare
        // only the app build and the SDK level.
        if(SC.isGTEMarshmallow()) {
            if(!prefs.getString(ANDROID_SECURITY_PATCH, "").equals(Build.VERSION.SECURITY_PATCH)) {
                changed = true;
            }
        }
        return changed;
    }

    private static void finishUpdateVersions(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(APP_VERSION_CODE, 86);
        editor.putInt(ANDROID_SDK_VERSION, Build.VERSION.SDK_INT);
        // This condition must match the one in isVersionUpdate; otherwise the patch would never be
        // stored, or it would be compared against a key that is never written.
        if(SC.isGTEMarshmallow()) {
            editor.putString(ANDROID_SECURITY_PATCH, Build.VERSION.SECURITY_PATCH);
        }
        editor.apply();
    }

    private static void versionUpdate(final Context context) {
        NotificationHelper.createNotificationChannels(context);
        SupportedFeatures.checkForSupportedFeatures(context);
        // Runs last, after channels and features are refreshed, so if the pass stops early the old
        // values remain and the next check repeats it.
        finishUpdateVersions(context);
    }
}
