package com.midato.cpumeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.cpumeter.services.ServiceWorker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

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
    private int toasts;
    private long toast_shown_at;
    private Bitmap frame;

    /** The device gives what every device gives, read off this machine: its total RAM, the
     * storage figures of the data and external directories, and its id. */
    public AndroidHost() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = machineFigure("/proc/meminfo", "MemTotal:") * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        registerStorage(Environment.getDataDirectory());
        registerStorage(Environment.getExternalStorageDirectory());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, machineId());
    }

    /** The number after the key in a file such as /proc/meminfo. */
    private static long machineFigure(String file, String key) {
        try {
            for (String line : Files.readAllLines(Paths.get(file))) {
                if (line.startsWith(key)) {
                    return Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0]);
                }
            }
        } catch (Exception ignore) {
        }
        return 0;
    }

    /** The figures of the file system that holds the directory, or its nearest existing parent. */
    private static void registerStorage(File directory) {
        File existing = directory.getAbsoluteFile();
        while (!existing.exists()) {
            existing = existing.getParentFile();
        }
        ShadowStatFs.registerStats(directory, blocks(existing.getTotalSpace()),
                blocks(existing.getFreeSpace()), blocks(existing.getUsableSpace()));
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** This machine's id, cut to an android_id's 16 hex digits. */
    private static String machineId() {
        try {
            return new String(Files.readAllBytes(Paths.get("/etc/machine-id"))).trim().substring(0, 16);
        } catch (Exception e) {
            return Long.toHexString(Double.doubleToLongBits(Math.random()));
        }
    }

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
        activity().finish();
        pump(0);
        return launch();
    }

    /** The back key goes to the dialog that shows, or else to the activity. */
    public void back() {
        if (dialog() != null) {
            dialog().onBackPressed();
        } else {
            activity().onBackPressed();
        }
        pump(0);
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
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                toast_shown_at = SystemClock.uptimeMillis();
            }
            // A finished activity goes away, as the system ends it.
            if (activity() != null && activity().isFinishing() && !activity().isDestroyed()) {
                activity_controller.pause().stop().destroy();
            }
            // A frame of the screen: drawing runs what scrolls on draw (the drawer's slide, the
            // pager's swipe).
            if (frame == null) {
                frame = screen();
            }
            draw(new Canvas(frame));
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
            Thread worker = ReflectionHelpers.getField(controller.get(), "worker");
            controller.destroy();
            ((ShadowEndedService) Shadow.extract(controller.get())).ended = true;
            // The sampling thread ends after the sample it is taking, which it still posts; once
            // it has ended, nothing more of this service reaches the app.
            if (worker != null) {
                try {
                    worker.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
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

    /** The views of every window, the topmost (popups, then dialogs, then activities) first: a
     * higher window type lies above, and of one type the one added last. */
    public List<View> windows() {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance");
        List<View> windows = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
        Collections.reverse(windows);
        windows.sort((a, b) -> params(b).type - params(a).type);
        return windows;
    }

    /** The window's own parameters: the window manager sets them on the window's root view. */
    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** A picture of what the screen shows. */
    public Bitmap screen() {
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        draw(new Canvas(screen));
        return screen;
    }

    /** Draws the screen as a device composes it: each shown window at its place, the lowest
     * first, and the dim behind a window that asks for it. */
    private void draw(Canvas canvas) {
        List<View> windows = windows();
        Rect screen = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawColor(Color.BLACK);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            if (window.getVisibility() != View.VISIBLE) {
                continue;
            }
            WindowManager.LayoutParams params = params(window);
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
            }
            Rect place = new Rect();
            Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), screen, params.x, params.y, place);
            canvas.save();
            canvas.translate(place.left, place.top);
            window.draw(canvas);
            canvas.restore();
        }
    }

    /** Each screen of another app that the app opened since the last call, as its action and
     * data. The app's own activity isn't one. */
    public List<String> opened() {
        List<String> opened = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                opened.add(intent.getAction() + " " + intent.getDataString());
            }
        }
        return opened;
    }

    /** The dialog that is showing, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The first view on screen whose text or description is the text, the topmost window first. */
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
        if (!onScreen(view)) {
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

    /** Shown and, at least in part, inside its window. */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static View parent(View view) {
        ViewParent parent = view.getParent();
        return parent instanceof View ? (View) parent : null;
    }

    /**
     * Taps the text in the topmost window as a user does: the nearest clickable view holding it,
     * or the item of a list that handles its items' clicks, or else the control in the same row
     * (a setting's check box or spinner).
     */
    public boolean tap(String text) {
        View shown = find(windows().get(0), text);
        for (View view = shown; view != null; view = parent(view)) {
            if (view.isClickable()) {
                return click(view);
            }
            View parent = parent(view);
            if (parent instanceof AdapterView && ((AdapterView<?>) parent).getOnItemClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                pump(0);
                return true;
            }
        }
        for (View row = shown; row != null && !isList(row); row = parent(row)) {
            View control = first(row, View::isClickable);
            if (control != null) {
                return click(control);
            }
        }
        return false;
    }

    private boolean click(View view) {
        view.performClick();
        pump(0);
        return true;
    }

    private static boolean isList(View view) {
        return view instanceof AdapterView || view instanceof RecyclerView || view instanceof ScrollView
                || view instanceof android.support.v4.widget.NestedScrollView;
    }

    /** The first view on screen, the view itself or inside it, that is wanted, or null. */
    private static View first(View view, Predicate<View> wanted) {
        if (!onScreen(view)) {
            return null;
        }
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the shown list or scroll view down by about one screen. */
    public boolean scroll() {
        View view = first(windows().get(0), shown -> shown.canScrollVertically(1));
        if (view == null) {
            return false;
        }
        if (view instanceof AbsListView) {
            ((AbsListView) view).scrollListBy(view.getHeight());
        } else {
            view.scrollBy(0, view.getHeight());
        }
        pump(0);
        return true;
    }

    /** Sets the shown seek bar to the progress, as a user drags it. */
    public boolean seek(int progress) {
        View bar = first(windows().get(0), AbsSeekBar.class::isInstance);
        if (bar == null) {
            return false;
        }
        ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, progress),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        pump(0);
        return true;
    }

    /** The device locks: the screen goes off, the keyguard locks and SCREEN_OFF is sent. */
    public void lock() {
        setLocked(true);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    /** The user unlocks: the screen comes on, the keyguard unlocks, SCREEN_ON and USER_PRESENT are sent. */
    public void unlock() {
        setLocked(false);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
    }

    private void setLocked(boolean locked) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(!locked);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    /** The visible texts of every window, the topmost first; a check box as [x] or [ ]. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!onScreen(view)) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (view instanceof CompoundButton) {
            text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
        }
        if (!text.trim().isEmpty()) {
            texts.add(text.trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The text of the toast that shows, or null: a short one shows for 2 s, a long one 3.5 s. */
    public String toast() {
        Toast toast = ShadowToast.getLatestToast();
        long shows = toast != null && toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000;
        return toast != null && SystemClock.uptimeMillis() - toast_shown_at < shows ? ShadowToast.getTextOfLatestToast() : null;
    }

    /** The posted notifications that show: while the device is locked, the lock screen leaves
     * out those whose visibility is secret. */
    private List<Notification> shownNotifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean locked = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
        List<Notification> shown = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (!locked || notification.visibility != Notification.VISIBILITY_SECRET) {
                shown.add(notification);
            }
        }
        return shown;
    }

    /** Taps the action with the title on a notification that shows: its own PendingIntent is sent. */
    public boolean notificationAction(String title) throws Exception {
        for (Notification notification : shownNotifications()) {
            for (Notification.Action action : actions(notification)) {
                if (title.contentEquals(action.title)) {
                    action.actionIntent.send();
                    pump(0);
                    return true;
                }
            }
        }
        return false;
    }

    /** Title and text of each notification that shows, then its actions' titles. */
    public List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shownNotifications()) {
            StringBuilder text = new StringBuilder(notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : actions(notification)) {
                text.append(" [").append(action.title).append(']');
            }
            texts.add(text.toString());
        }
        return texts;
    }

    private static Notification.Action[] actions(Notification notification) {
        return notification.actions == null ? new Notification.Action[0] : notification.actions;
    }

    /** As the system does, ignores a foreground request from a service that has ended (a sample
     * that was under way when it stopped). The tests and the start run with it. */
    @Implements(Service.class)
    public static class ShadowEndedService extends ShadowService {
        boolean ended;

        @Implementation
        @Override
        protected void startForeground(int id, Notification notification) throws Exception {
            if (!ended) {
                super.startForeground(id, notification);
            }
        }
    }
}
