/*
 * Builds a new SchedulingTask on each call, pairing the caller's context with the
 * DownloadScheduler injected once, so all tasks from one factory share that scheduler.
 */
package com.amazon.dcp.ota;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.ServiceWrappingContext;

public class SchedulingTaskFactory {
    private final DownloadScheduler mDownloadScheduler;

    @Inject
    public SchedulingTaskFactory(final DownloadScheduler downloadScheduler) {
        mDownloadScheduler = downloadScheduler;
    }

    public SchedulingTask create(final ServiceWrappingContext context) {
        return new SchedulingTask(context, mDownloadScheduler);
    }
}
