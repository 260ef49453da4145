/*
 * Keeps a reference to the most recently created Controller activity, set and cleared through
 * activity lifecycle callbacks registered in onCreate. Static helpers reach it from any Context
 * through the application context. They return null when no Controller is alive or when the
 * application object is not TheApplication. isAppVisible also requires the activity to be resumed
 * and its current screen to have a built layout.
 */
package com.midato.cpumeter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.midato.cpumeter.fragments.FragmentScreen;
import com.midato.cpumeter.utilities.SC;

public class TheApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public Controller controller;

    @Override
    public final void onCreate() {
        super.onCreate();

        controller = null;

        registerActivityLifecycleCallbacks(this);

        SC.onCreateContext(this);
	}

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A newly created Controller replaces any previous one, so when two instances are alive
        // the later one is held.
        if (activity instanceof Controller) {
            controller = (Controller) activity;
        }
    }
    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Only the tracked instance clears the field, so destroying an older instance that was
        // already replaced leaves the newer one in place.
        if (controller == activity) {
            controller = null;
        }
    }

    public final boolean isAppRunning() {
        return controller != null;
    }

    public static boolean isAppRunning(Context context) {
        return getAppController(context) != null;
    }

    public static boolean isAppVisible(Context context) {
        Controller controller = getAppController(context);
        FragmentScreen fragment = controller == null ? null : controller.getFragmentScreen();

        // fragment is non-null only when controller is, so the short-circuit keeps
        // controller.resumed from being read on a null controller.
        return fragment != null && controller.resumed && fragment.isLayoutBuilt();
    }

    public static Controller getAppController(Context context) {
        Context app_context = context.getApplicationContext();

        if (!(app_context instanceof TheApplication)) {
            return null;
        }
        return ((TheApplication) app_context).controller;
    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    @Override
    public final void onActivityStarted(Activity activity) {
    }
    @Override
    public final void onActivityResumed(Activity activity) {
    }
    @Override
    public final void onActivityPaused(Activity activity) {
    }
    @Override
    public final void onActivityStopped(Activity activity) {
    }
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public static void screen(String screen_name, Controller controller) {
    }
    public static final void event(String event_category, String action, Controller controller) {
    }
}
