/*
 * Starts the app in Robolectric from the command line, plays a script of user and system steps
 * against the shared AndroidHost, and prints the log and what is shown. main runs JUnit on the
 * nested Run class in a daemon thread and turns the result into the exit code. Run applies the
 * brand, model and gpu properties, launches, and feeds each whitespace-separated step to play,
 * which dispatches on the text before the first colon. Steps that find nothing to act on print a
 * message and the run goes on.
 */
package com.midato.cpumeter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app in its host, Robolectric, and plays the steps given in the system property
 * "steps", separated by spaces: wait:MS, tap:TEXT (underscores stand for spaces), scroll, seek:N,
 * home, back, broadcast:ACTION[:name=int,...], notification:TITLE, lock, unlock, relaunch, show,
 * shot:FILE.png, gpu:BUSY,TOTAL,CLOCK_HZ,MAX_HZ. With no steps it starts the app, runs a few seconds
 * and shows what is on screen. The properties "brand" and "model" set the device's, and "gpu" gives
 * it a GPU whose files stubs/gpu.sh provides. The log is printed, as logcat would. See the README.
 */
public final class Start {

    public static void main(String[] args) throws Exception {
        // A one-element array lets the lambda hand the JUnit result back to this thread.
        final Result[] result = new Result[1];
        // Robolectric's main thread inherits this flag, so the JVM can exit when the run ends.
        Thread runner = new Thread(() -> result[0] = JUnitCore.runClasses(Run.class));
        runner.setDaemon(true);
        runner.start();
        runner.join();
        // Only failures are printed, each by its stack trace.
        for (Failure failure : result[0].getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 when the run passed, 1 otherwise.
        System.exit(result[0].wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics lets the shot step render real pixels, and AndroidHost's ShadowEndedService
     * is applied for the whole run.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = AndroidHost.ShadowEndedService.class)
    public static final class Run {
        @Test
        public void run() throws Exception {
            String steps = System.getProperty("steps", "").trim();
            // Each property is applied only when given and non-empty, and all before launch, so
            // the first screens already see them.
            if (!System.getProperty("brand", "").isEmpty()) {
                ShadowBuild.setBrand(System.getProperty("brand"));
            }
            if (!System.getProperty("model", "").isEmpty()) {
                ShadowBuild.setModel(System.getProperty("model"));
            }
            if (!System.getProperty("gpu", "").isEmpty()) {
                gpu(System.getProperty("gpu"));
            }
            // Sending Robolectric's log to standard output prints it as logcat would.
            ShadowLog.stream = System.out;
            AndroidHost host = new AndroidHost();
            host.launch();
            // Without steps, the run waits 3 s and then shows the screen; splitting on any
            // whitespace lets several spaces count as one.
            for (String step : (steps.isEmpty() ? "wait:3000 show" : steps).split("\\s+")) {
                System.out.println("> " + step);
                play(host, step);
            }
        }

        private static void play(AndroidHost host, String step) throws Exception {
            // Splits at the first colon only, so the argument may hold more colons, e.g.
            // broadcast:ACTION:level=80.
            String[] parts = step.split(":", 2);
            // Underscores become spaces, so tap:Show_second_notification taps "Show second
            // notification"; broadcast and shot read parts[1] instead, keeping underscores in
            // actions and file names.
            String arg = parts.length > 1 ? parts[1].replace('_', ' ') : "";
            switch (parts[0]) {
                case "wait":
                    // A missing or non-numeric time makes parseLong throw, which ends the run.
                    host.pump(Long.parseLong(arg));
                    break;
                case "tap":
                    if (!host.tap(arg)) {
                        System.out.println("nothing shows " + arg);
                    }
                    break;
                case "scroll":
                    if (!host.scroll()) {
                        System.out.println("nothing scrolls");
                    }
                    break;
                case "seek":
                    if (!host.seek(Integer.parseInt(arg))) {
                        System.out.println("no seek bar shows");
                    }
                    break;
                case "notification":
                    if (!host.notificationAction(arg)) {
                        System.out.println("no notification has " + arg);
                    }
                    break;
                case "lock":
                    host.lock();
                    break;
                case "unlock":
                    host.unlock();
                    break;
                case "home":
                    // Clicks the action bar's home item, then pumps 0 ms so the work it queued
                    // runs.
                    shadowOf(host.activity()).clickMenuItem(android.R.id.home);
                    host.pump(0);
                    break;
                case "back":
                    host.back();
                    break;
                case "broadcast":
                    // Needs an argument: with no colon, parts[1] does not exist.
                    host.broadcast(intent(parts[1]));
                    break;
                case "relaunch":
                    host.relaunch();
                    break;
                case "show":
                    // Prints the screen's texts, then notifications, the latest toast and anything
                    // the app opened, each under its own prefix.
                    for (String text : host.texts()) {
                        System.out.println("  " + text);
                    }
                    for (String text : host.notifications()) {
                        System.out.println("  [notification] " + text);
                    }
                    if (host.toast() != null) {
                        System.out.println("  [toast] " + host.toast());
                    }
                    for (String opened : host.opened()) {
                        System.out.println("  [opens] " + opened);
                    }
                    break;
                case "shot":
                    try (FileOutputStream out = new FileOutputStream(parts[1])) {
                        // PNG is lossless, so the quality figure 100 has no effect on the file.
                        host.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("  saved " + parts[1]);
                    break;
                case "gpu":
                    gpu(arg);
                    break;
                // An unknown step is reported and skipped, and the script continues.
                default:
                    System.out.println("unknown step " + step);
            }
        }

        /** BUSY,TOTAL,CLOCK_HZ,MAX_HZ into the Adreno files that the app reads. */
        private static void gpu(String spec) throws IOException {
            // Needs four comma-separated figures; with fewer, reading the missing one throws.
            String[] figures = spec.split(",");
            String folder = "/sys/class/kgsl/kgsl-3d0/";
            // Without the folder nothing is written and the step is only reported.
            if (!new File(folder).isDirectory()) {
                System.out.println("no GPU: start with -Dgpu");
                return;
            }
            // gpubusy holds busy and total on one line, so 30,100,400000000,600000000 writes "30
            // 100".
            Files.writeString(Paths.get(folder + "gpubusy"), figures[0] + " " + figures[1] + "\n");
            Files.writeString(Paths.get(folder + "gpuclk"), figures[2] + "\n");
            Files.writeString(Paths.get(folder + "max_gpuclk"), figures[3] + "\n");
        }

        /** ACTION[:name=int,...] */
        private static Intent intent(String spec) {
            // Colons separate the action from its extras, and each extra is name=int; a
            // non-integer value makes parseInt throw, and a pair without = fails on the missing
            // value.
            String[] parts = spec.split(":");
            Intent intent = new Intent(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                String[] extra = parts[i].split("=", 2);
                intent.putExtra(extra[0], Integer.parseInt(extra[1]));
            }
            return intent;
        }
    }
}
