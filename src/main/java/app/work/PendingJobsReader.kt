package app.work

import android.app.job.JobInfo
import android.app.job.JobScheduler

/**
 * Stateless helper; the scheduler passed in decides which pending jobs are listed.
 */
internal object PendingJobsReader {

    /**
     * Returns a List of all [pending][JobInfo] [JobScheduler] jobs.
     *
     * @see JobScheduler.getAllPendingJobs
     */
    fun getPendingJobs(jobScheduler: JobScheduler): List<JobInfo> {
            return jobScheduler.allPendingJobs
    }
}
