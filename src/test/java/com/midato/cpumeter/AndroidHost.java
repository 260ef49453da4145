package com.midato.cpumeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midato.cpumeter.services.ServiceWorker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays Android for the app under Robolectric: starts and stops ServiceWorker as the system
 * would, keeps the main looper running while the app's own threads work, and finds, taps and
 * lists what the windows show. Used by the launcher (Start) and the tests.
 */
public final class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<TheActivity> activity_controller;
    private ServiceController<ServiceWorker> service_controller;
    private int start_id;
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    public TheActivity activity() {
        return activity_controller == null ? null : activity_controller.get();
    }

    public ServiceWorker service() {
        return service_controller == null ? null : service_controller.get();
    }

    /** Opens the app from the launcher. */
    public TheActivity launch() {
        activity_controller = Robolectric.buildActivity(TheActivity.class).setup();
        pump(0);
        return activity();
    }

    /** The user leaves the app and opens it again. */
    public TheActivity relaunch() {
        TheActivity old = activity();
        old.finish();
        activity_controller.pause().stop().destroy();
        return launch();
    }

    /** The system ends the app: the service's thread stops, so no test outlives its own. */
    public void stop() {
        destroyService();
        if (activity_controller != null && !activity().isDestroyed()) {
            activity_controller.pause().stop().destroy();
        }
    }

    /** Lets time pass: the main looper runs while the app's threads work. */
    public void pump(long ms) {
        // Both clocks move by ms: the looper's, for animations and delayed posts, and the real
        // one, for the app's threads.
        for (long step = 0; step == 0 || step < ms; step += 10) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runServices();
            // A frame: drawing runs what scrolls on draw (the drawer's slide, the pager's swipe).
            for (View window : windows()) {
                window.draw(frame);
            }
            if (ms > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Delivers a broadcast to the registered and the manifest receivers. */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        pump(0);
    }

    /** Carries out the service starts and stops the app asked for. */
    private void runServices() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStoppedService()) != null) {
            if (isWorker(intent)) {
                destroyService();
            }
        }
        if (service_controller != null && shadowOf(service()).isStoppedBySelf()) {
            destroyService();
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            if (!isWorker(intent)) {
                continue;
            }
            if (service_controller == null) {
                service_controller = Robolectric.buildService(ServiceWorker.class, intent).create();
                setRunning(true);
            }
            service_controller.withIntent(intent).startCommand(0, ++start_id);
        }
    }

    private boolean isWorker(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null && component.getClassName().equals(ServiceWorker.class.getName());
    }

    public void destroyService() {
        if (service_controller != null) {
            ServiceController<ServiceWorker> controller = service_controller;
            service_controller = null;
            setRunning(false);
            controller.destroy();
        }
    }

    private void setRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, ServiceWorker.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** The views of every window, the topmost (dialogs, popups) first. */
    public List<View> windows() {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance");
        List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
        Collections.reverse(views);
        return views;
    }

    /** The dialog that is showing, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The first shown view whose text or description is the text, the topmost window first. */
    public View find(String text) {
        for (View window : windows()) {
            View view = find(window, text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        boolean shows = view instanceof TextView && text.contentEquals(((TextView) view).getText());
        return shows || text.contentEquals(String.valueOf(view.getContentDescription())) ? view : null;
    }

    /** Taps the view that shows the text: it or the nearest clickable view holding it. */
    public boolean tap(String text) {
        View view = find(text);
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            return false;
        }
        view.performClick();
        pump(0);
        return true;
    }

    /** The visible texts of the topmost window (a dialog or popup over the activity). */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Title and text of each posted notification. */
    public List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }
}
