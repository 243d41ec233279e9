/*
 * Shadows the platform JobScheduler implementation so each work item that JobIntentService
 * enqueues is also kept in a static FIFO queue, with the job's service set as the intent's
 * component. Harness.runStartedWork takes items through next and runs them. Because the queue is
 * static it outlives a test, and reset has to clear it.
 */
package lt.lanlelin.protegus_g4sgr;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.Deque;

/** Keeps the work that JobIntentService enqueues, which Robolectric's JobScheduler drops. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowWorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final Deque<Intent> work = new ArrayDeque<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        // The component is set on a copy of the item's intent, so the enqueued item's own intent
        // keeps no component.
        work.add(new Intent(item.getIntent()).setComponent(job.getService()));
        return super.enqueue(job, item);
    }

    static Intent next() {
        return work.poll();
    }

    static void reset() {
        work.clear();
    }
}
