/*
 * Keeps the set of running jobs for one owner: each AsyncJob adds itself before it starts and
 * removes itself when it finishes or is cancelled, and cancelJobs flags and cancels every tracked
 * job, then empties the set.
 */
package com.midato.cpumeter.utilities.async;

import java.util.HashSet;

public final class AsyncJobManager {

    private HashSet<AsyncJob<?, ?, ?>> jobs;

    public final void add(final AsyncJob<?, ?, ?> job) {

        if (this.jobs == null) {
            this.jobs = new HashSet<AsyncJob<?, ?, ?>>();
        }

        this.jobs.add(job);
    }

    public final void remove(final AsyncJob<?, ?, ?> job) {
        this.jobs.remove(job);
    }

    public void cancelJobs() {
        if (this.jobs == null) {
            return;
        }

        for (final AsyncJob<?, ?, ?> job : this.jobs) {
            job.cancelled = true;
            job.cancel(true);
        }

        this.jobs.clear();
    }
}
