/*
 * Gathers app-wide static helpers around one shared Resources reference. onCreateContext must run
 * before anything that reads res: it stores the Resources, fills the pixel-size and color caches
 * in DP and Color, clears the Firebase flag and allocates AsyncJob state. The remaining members
 * are independent helpers: API-level checks, decimal parsing, dp/sp conversion, system-service
 * queries, highlight drawables, typed preference reads that overwrite entries they cannot read,
 * Firebase reporting keyed by device id, and line-by-line reading of command output or files,
 * which returns null on failure.
 */
package com.midato.cpumeter.utilities;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.midato.cpumeter.R;
import com.midato.cpumeter.utilities.async.AsyncJob;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;

@SuppressWarnings("UnusedDeclaration")
public final class SC {

    public static final String EMPTY = "";
    public static final int EXISTS = -2147483647;
    /**
     * NOT_EXISTS equals Integer.MIN_VALUE, the same value Color.initThemeAttributes stores when a
     * theme attribute does not resolve.
     */
    public static final int NOT_EXISTS = -2147483648;
    public static final int INT_TRUE = 1;
    public static final int INT_FALSE = 0;

    public static Resources res;
    public static boolean tablet;

    /**
     * Guards initFirebase so FirebaseApp.initializeApp runs once per onCreateContext;
     * onCreateContext sets it back to false.
     */
    private static boolean init_firebase;

    /**
     * res is assigned first because DP.init, Color.init and the tablet lookup all read it. The
     * tablet flag is true only when the integer resource equals exactly 1.
     */
    public static void onCreateContext(Context context) {
        res = context.getResources();

        tablet = res.getInteger(R.integer.tablet) == 1;

        DP.init();
        Color.init(context);

        init_firebase = false;

        allocStaticVars();
    }

    private static void allocStaticVars() {
        AsyncJob.alloc();
    }

    public static void log(Object msg) {
    }

    /**
     * Captures the current call stack by throwing and catching a NullPointerException, then passes
     * each frame to log; the first frame is stackTrace itself.
     */
    public static void stackTrace() {
        try {
            String s = null;
            s.length();
        } catch (Exception e) {
            StackTraceElement[] trace = e.getStackTrace();
            for (StackTraceElement line : trace) {
                log("Trace: " + line);
            }
        }
    }

    /**
     * Sends the exception's toString and then each of its frames, in order, to log.
     */
    public static void stackPrint(Exception e) {
        log("ERROR: " + e.toString());
        StackTraceElement[] trace = e.getStackTrace();
        for (StackTraceElement line : trace) {
            log("TRACE: " + line);
        }
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    public static boolean isGTEKitKat() {
        return isGTEApi(Build.VERSION_CODES.KITKAT);
    }

    public static boolean isGTELollipop() {
        return isGTEApi(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isGTEMarshmallow() {
        return isGTEApi(Build.VERSION_CODES.M);
    }

    public static boolean isGTEOreo() {
        return isGTEApi(Build.VERSION_CODES.O);
    }

    public static boolean isGTEApi(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public static Paint getPaint() {
        Paint p = new Paint();
        p.setDither(true);
        p.setAntiAlias(true);
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        return p;
    }

    /**
     * Reads an optional leading minus followed by decimal digits, with no validation. For "-42",
     * neg is true, so the loop starts at index 1: sum becomes 4, then 42, and -42 is returned. An
     * empty string throws StringIndexOutOfBoundsException at charAt(0). Other characters are still
     * added as their offset from '0', and values past the int range wrap silently.
     */
    public static int toInt(String string) {
        int sum = 0;
        int len = string.length();
        boolean neg = string.charAt(0) == '-';
        for (int i = neg ? 1 : 0; i < len; i++) {
            sum = sum * 10 + (string.charAt(i) - '0');
        }
        return neg ? -sum : sum;
    }

    /**
     * Uses the same parsing as toInt but accumulates in a long, so it wraps only past the long
     * range; an empty string still throws at charAt(0).
     */
    public static long toLong(String string) {
        long sum = 0;
        int len = string.length();
        boolean neg = string.charAt(0) == '-';
        for (int i = neg ? 1 : 0; i < len; i++) {
            sum = sum * 10 + (string.charAt(i) - '0');
        }
        return neg ? -sum : sum;
    }

    /**
     * Converts with the current display density and rounds to the nearest pixel, so 4 dp at
     * density 2.625 gives 10.5, which rounds to 11.
     */
    public static int getPXByDP(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    /**
     * Treats the argument as sp, so the user's font scale is applied on top of the density before
     * rounding.
     */
    public static int getPXBySP(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, dp, res.getDisplayMetrics()));
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    public static boolean isDeviceUnlocked(Context context) {
        return !((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /**
     * Compares fully qualified class names against every running service; passing
     * Integer.MAX_VALUE asks for the whole list with no cap.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * From Android O onward the service is started as a foreground service, so the started service
     * has to call startForeground within the platform's time limit.
     */
    public static void startService(Context context, Intent intent) {
        if (isGTEOreo()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static String getDeviceId(Context context) {
        // "android_id" is the key behind Settings.Secure.ANDROID_ID. reportStatisticsToFirebase
        // uses the returned value as the top-level node name.
        return android.provider.Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    /**
     * Caches pixel sizes of fixed dimension resources so they are not looked up again on each use;
     * the values are valid only after onCreateContext.
     */
    public static final class DP {

        public static int DP_1;
        public static int DP_2;
        public static int DP_3;
        public static int DP_4;
        public static int DP_5;
        public static int DP_8;
        public static int DP_10;
        public static int DP_14;
        public static int DP_16;
        public static int DP_24;
        public static int DP_32;
        public static int DP_40;
        public static int DP_43;
        public static int DP_48;
        public static int DP_52;
        public static int DP_64;
        public static int DP_230;
        public static int DP_250;

        public static int SP_12;
        public static int SP_16;
        public static int SP_20;


        /**
         * getDimensionPixelSize rounds each dimension to whole pixels and keeps any non-zero size
         * at least 1 px. This method is private and is called only from onCreateContext, after res
         * is set.
         */
        private static void init() {
            DP_1 = res.getDimensionPixelSize(R.dimen.dp1);
            DP_2 = res.getDimensionPixelSize(R.dimen.dp2);
            DP_3 = res.getDimensionPixelSize(R.dimen.dp3);
            DP_4 = res.getDimensionPixelSize(R.dimen.dp4);
            DP_5 = res.getDimensionPixelSize(R.dimen.dp5);
            DP_8 = res.getDimensionPixelSize(R.dimen.dp8);
            DP_10 = res.getDimensionPixelSize(R.dimen.dp10);
            DP_14 = res.getDimensionPixelSize(R.dimen.dp14);
            DP_16 = res.getDimensionPixelSize(R.dimen.dp16);
            DP_24 = res.getDimensionPixelSize(R.dimen.dp24);
            DP_32 = res.getDimensionPixelSize(R.dimen.dp32);
            DP_40 = res.getDimensionPixelSize(R.dimen.dp40);
            DP_43 = res.getDimensionPixelSize(R.dimen.dp43);
            DP_48 = res.getDimensionPixelSize(R.dimen.dp48);
            DP_52 = res.getDimensionPixelSize(R.dimen.dp52);
            DP_64 = res.getDimensionPixelSize(R.dimen.dp64);
            DP_230 = res.getDimensionPixelSize(R.dimen.dp230);
            DP_250 = res.getDimensionPixelSize(R.dimen.dp250);

            SP_12 = res.getDimensionPixelSize(R.dimen.sp12);
            SP_16 = res.getDimensionPixelSize(R.dimen.sp16);
            SP_20 = res.getDimensionPixelSize(R.dimen.sp20);
        }
    }

    public static final class Color {
        public static int BLACK_20;
        public static int BLACK_50;

        public static int WHITE_50;
        public static int WHITE_90;

        public static int ORANGE;

        public static int LIGHT_BLUE;
        public static int BLUE;
        public static int DARK_BLUE;

        public static int LIGHT_RED;
        public static int RED;
        public static int DARK_RED;

        public static int GREEN;
        public static int DARK_GREEN;

        public static int FOREGROUND_GRAY_LIGHT;
        public static int FOREGROUND_GRAY_LIGHTEST;
        public static int COLOR_ELEMENTS_FOREGROUND;
        public static int BACKGROUND_COLOR;
        public static int HIGHLIGHT_WHITE_BACKGROUND;
        public static int HIGHLIGHT_WHITE_ACTIVE_BACKGROUND;
        public static int HIGHLIGHT_VIEWPAGER_BUTTON;

        /**
         * Plain colors come from res, so onCreateContext has to set res first. Theme colors come
         * from the given context's theme instead.
         */
        public static void init(Context context) {
            BLACK_20 = res.getColor(R.color.black_20);
            BLACK_50 = res.getColor(R.color.black_50);

            WHITE_50 = res.getColor(R.color.white_50);
            WHITE_90 = res.getColor(R.color.white_90);

            ORANGE = res.getColor(R.color.orange);

            LIGHT_BLUE = res.getColor(R.color.light_blue);
            BLUE = res.getColor(R.color.blue);
            DARK_BLUE = res.getColor(R.color.dark_blue);

            LIGHT_RED = res.getColor(R.color.light_red);
            RED = res.getColor(R.color.red);
            DARK_RED = res.getColor(R.color.dark_red);

            GREEN = res.getColor(R.color.green);
            DARK_GREEN = res.getColor(R.color.dark_green);

            initThemeAttributes(context);
        }

        /**
         * Resolves the attributes against the context's theme; each index passed to ta matches the
         * position of its attribute in the array. The first four entries are read as colors, and
         * the last three as resource ids. Integer.MIN_VALUE is stored when an attribute is
         * missing.
         */
        private static void initThemeAttributes(Context context) {
            final TypedArray ta = context.obtainStyledAttributes(new int[]{
                    R.attr.foreground_gray_light,
                    R.attr.foreground_gray_lightest,
                    R.attr.color_elements_foreground,
                    R.attr.background_color,
                    R.attr.highlight_white_background,
                    R.attr.highlight_white_active_background,
                    R.attr.highlight_viewpager_button});

            FOREGROUND_GRAY_LIGHT = ta.getColor(0, Integer.MIN_VALUE);
            FOREGROUND_GRAY_LIGHTEST = ta.getColor(1, Integer.MIN_VALUE);
            COLOR_ELEMENTS_FOREGROUND = ta.getColor(2, Integer.MIN_VALUE);
            BACKGROUND_COLOR = ta.getColor(3, Integer.MIN_VALUE);
            HIGHLIGHT_WHITE_BACKGROUND = ta.getResourceId(4, Integer.MIN_VALUE);
            HIGHLIGHT_WHITE_ACTIVE_BACKGROUND = ta.getResourceId(5, Integer.MIN_VALUE);
            HIGHLIGHT_VIEWPAGER_BUTTON = ta.getResourceId(6, Integer.MIN_VALUE);

            // The TypedArray goes back to the framework pool, so ta must not be read after this
            // call.
            ta.recycle();
        }
    }

    /**
     * Builds a press-feedback background. On Lollipop and later, pressedColor is ignored: the
     * ripple uses rippledColor in both states. When rippleMask is true, normalColor is the content
     * and an opaque black mask limits the ripple to the drawable's bounds, because a mask
     * contributes only its alpha. When rippleMask is false there is no content or mask, so the
     * ripple is unbounded.
     */
    public static Drawable getHighlight(int normalColor, int pressedColor, int rippledColor,
                                        boolean rippleMask) {
        Drawable rippled;
        if (isGTELollipop()) {
            rippled = new RippleDrawable(
                    new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},    // ripple color
                                    new int[]{-android.R.attr.state_pressed}     // background
                            },
                            new int[]{
                                    rippledColor,   // ripple color
                                    rippledColor,   // background color
                            }
                    ),
                    rippleMask ? new ColorDrawable(normalColor) : null,
                    rippleMask ? new ColorDrawable(android.graphics.Color.BLACK) : null);
        } else {
            // Below Lollipop, a state list shows pressedColor while pressed and normalColor
            // otherwise. StateListDrawable uses the first state that matches, so the pressed entry
            // must stay first.
            rippled = new StateListDrawable();
            ((StateListDrawable) rippled).addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(pressedColor));
            ((StateListDrawable) rippled).addState(new int[]{-android.R.attr.state_pressed},
                    new ColorDrawable(normalColor));
        }
        return rippled;
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds a different type. In that
     * case the entry is overwritten with defValue, asynchronously through apply(), and defValue is
     * returned, so later reads succeed.
     */
    public static boolean getPrefBoolean(Context context, String pref_key, String key, boolean defValue) {
        SharedPreferences pref = context.getSharedPreferences(pref_key, Context.MODE_PRIVATE);
        try {
            return pref.getBoolean(key, defValue);
        } catch (Exception e) {
            pref.edit().putBoolean(key, defValue).apply();
            return defValue;
        }
    }

    /**
     * Repairs a mistyped entry in the same way as getPrefBoolean, storing defValue as an int.
     */
    public static int getPrefInt(Context context, String pref_key, String key, int defValue) {
        SharedPreferences pref = context.getSharedPreferences(pref_key, Context.MODE_PRIVATE);
        try {
            return pref.getInt(key, defValue);
        } catch (Exception e) {
            pref.edit().putInt(key, defValue).apply();
            return defValue;
        }
    }

    /**
     * Repairs a mistyped entry in the same way as getPrefBoolean; a null defValue is stored
     * through putString, which removes the key.
     */
    public static String getPrefString(Context context, String pref_key, String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences(pref_key, Context.MODE_PRIVATE);
        try {
            return pref.getString(key, defValue);
        } catch (Exception e) {
            pref.edit().putString(key, defValue).apply();
            return defValue;
        }
    }

    public static void initFirebase(Context context) {
        if (init_firebase) {
            return;
        }

        FirebaseApp.initializeApp(context);
        init_firebase = true;
    }

    /**
     * Writes under /v3/<device id>, and on every call it first sets the Device child to brand and
     * model. The childs segments are then followed in order to reach the target node. A HashMap
     * value is merged into that node through updateChildren, while any other value replaces the
     * node. Any exception is swallowed, so callers get no error signal.
     */
    @SuppressWarnings("all")
    public static void reportStatisticsToFirebase(Context c, Object value, String... childs) {
        try {
            initFirebase(c);

            String path = getDeviceId(c);
            String device = Build.BRAND + " " + Build.MODEL;

            DatabaseReference reference = FirebaseDatabase.getInstance().getReference("/v3").child(path);
            reference.child("Device").setValue(device);

            for (int i = 0; i < childs.length; i++) {
                reference = reference.child(childs[i]);
            }

            if (value instanceof HashMap) {
                reference.updateChildren((HashMap<String, Object>) value);
            } else {
                reference.setValue(value);
            }
        } catch (Exception e) {
        }
    }

    public static final class INTENT {

        /**
         * Builds an intent with the given action that targets cls explicitly.
         */
        public static Intent makeIntent(String action, Context context, Class<?> cls) {
            return new Intent(action).setClass(context, cls);
        }

        /**
         * Builds an intent that starts receiver in a new task if needed. CLEAR_TOP together with
         * SINGLE_TOP reuses an existing instance by delivering the intent to it, instead of
         * stacking a copy.
         */
        public static Intent makeIntent(Context from, Class receiver) {
            return new Intent(from, receiver)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
    }

    public static final class FragmentTag {
        public static final String CONTROLLER = "a";
        public static final String UNDISMISSIBLE = "b";
        public static final String SUPPORTED_FEATURES = "c";
        public static final String CHANGE_LOG = "d";
        public static final String TABS_ADAPTER = "e";
        public static final String DISCLAIMER = "f";
        public static final String IMAGE_PREVIEW = "g";
    }

    /**
     * Runtime.exec splits the command on whitespace and runs it without a shell. Only standard
     * output is collected, one list entry per line. Any exception returns null, so callers can
     * tell a failed run from one that printed nothing, which returns an empty list.
     */
    public static LinkedList<String> execute(String command) {
        LinkedList<String> rtn = new LinkedList<>();
        BufferedReader in = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);

            String line;
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = in.readLine()) != null) {
                rtn.add(line);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            // Also closes the process's other streams.
            if (process != null)
                process.destroy();
        }
        return rtn;
    }

    /**
     * Returns null when the path is not readable or reading fails, and an empty list for an empty
     * file. Otherwise each line becomes one entry, with its line terminator removed.
     */
    public static LinkedList<String> readFile(String path) {
        if (new File(path).canRead()) {
            LinkedList<String> rtn = new LinkedList<>();
            BufferedReader in = null;
            try {
                String line;
                in = new BufferedReader(new FileReader(new File(path)));
                while ((line = in.readLine()) != null) {
                    rtn.add(line);
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return rtn;
        } else {
            return null;
        }
    }
}
