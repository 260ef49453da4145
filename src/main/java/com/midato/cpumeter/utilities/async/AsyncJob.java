/*
 * Runs background work through Android's AsyncTask and ties each job to an optional
 * AsyncJobManager, so an owner can cancel its jobs together. The static execute methods make sure
 * AsyncTask is started on the main thread. onPreExecute registers the job and calls runOnUIInit,
 * and doInBackground runs runOnBackground. onPostExecute or onCancelled then unregisters the job
 * and calls exactly one runOnUI* callback, chosen by the cancelled flag and status. alloc must run
 * before executeAsyncJob, because the shared executor it uses is static and starts null.
 */
package com.midato.cpumeter.utilities.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.fragments.FragmentWrapper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AsyncJob<T, V, W> extends AsyncTask<T, V, W> {

    /**
     * Shared by every job; only alloc creates it, and only once.
     */
    private static LinkedBlockingQueue<Runnable> running_queue;
    private static ThreadPoolExecutor executor;
    /**
     * Public so AsyncJobManager.cancelJobs can set it alongside cancel(true); destroy sets it too.
     */
    public boolean cancelled;
    private final AsyncJobManager job_manager;
    /**
     * Starts as Status.OK; subclasses can set NETWORK_ERROR or UNKNOWN_ERROR inside
     * runOnBackground to pick the callback onPostExecute calls.
     */
    protected int status;

    /**
     * With no manager the job is never registered, so no cancelJobs call reaches it.
     */
    public AsyncJob() {
        this((AsyncJobManager) null);
    }

    public AsyncJob(final Controller controller) {
        this(controller.job_manager);
    }

    public AsyncJob(final FragmentWrapper fragment) {
        this(fragment.job_manager);
    }

    private AsyncJob(final AsyncJobManager job_manager) {
        this.job_manager = job_manager;
        status = Status.OK;
        cancelled = false;
    }

    public static void alloc() {

        // Repeat calls return here, so the pool and queue are built once.
        if (running_queue != null) {
            return;
        }
        running_queue = new LinkedBlockingQueue<Runnable>();
        executor = new ThreadPoolExecutor(16, 32, 3000L, TimeUnit.MILLISECONDS, running_queue);
    }

    public static final <T, V, W> void executeAsyncJob(
            final AsyncJob<T, V, W> job,
            final T... params
    ) {
        executeAsyncJobOnExecutor(executor, job, params);
    }

    public static final <T, V, W> void executeAsyncJobOnExecutor(
            final ThreadPoolExecutor executor,
            final AsyncJob<T, V, W> job,
            final T... params
    ) {
        if (executor == null) {
            return;
        }
        // AsyncTask must be started on the main thread, so other threads post the start to a
        // main-thread Handler; in that case the job starts after this method has returned.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            job.executeOnExecutor(executor, params);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    job.executeOnExecutor(executor, params);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    public static final <T, V, W> void executeAsyncJobOnDefaultExecutor(
            final AsyncJob<T, V, W> job,
            final T... params
    ) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            job.execute(params);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    job.execute(params);
                }
            });
        }
    }

    public final void destroy() {
        cancelled = true;
        cancel(true);
    }

    @Override
    protected final void onPreExecute() {
        if (this.job_manager != null) {
            this.job_manager.add(this);
        }
        this.runOnUIInit();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final W doInBackground(final T... params) {

        try {
            return this.runOnBackground(params);
        } catch (Exception exception) {
            // Any exception becomes UNKNOWN_ERROR with a null result, so onPostExecute then calls
            // runOnUIError(null).
            this.status = Status.UNKNOWN_ERROR;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(final W result) {
        // Unregisters first, so the manager stops tracking the job before its result is handled.
        this.finish();

        // Cancelled wins over status, then UNKNOWN_ERROR over NETWORK_ERROR; for example, status
        // NETWORK_ERROR with cancelled false calls runOnUINetworkError.
        if (this.cancelled) {
            this.runOnUICancelled();
        } else if (this.status == Status.UNKNOWN_ERROR) {
            this.runOnUIError(result);
        } else if (this.status == Status.NETWORK_ERROR) {
            this.runOnUINetworkError(result);
        } else {
            this.runOnUI(result);
        }
    }

    @Override
    protected final void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once a job is cancelled, so the job is
        // unregistered here as well.
        this.finish();
        this.runOnUICancelled();
    }

    private void finish() {
        if (this.job_manager != null) {

            this.job_manager.remove(this);
        }
    }

    protected abstract W runOnBackground(final T... params);

    protected void runOnUIInit() {

    }

    protected abstract void runOnUI(final W result);

    protected void runOnUIError(final W result) {
    }

    protected void runOnUINetworkError(final W result) {
    }

    protected void runOnUICancelled() {
    }

    public static final class Status {

        public final static int OK = 1;
        public final static int UNKNOWN_ERROR = 2;
        public final static int NETWORK_ERROR = 3;
    }

}
