package app.work

import android.app.job.JobScheduler

internal object NamespacedJobScheduler {

    /**
     * Returns a JobScheduler namespaced specifically for WorkManager jobs.
     * Возвращает JobScheduler созданный только для задач Work Manager
     */
    fun forWorkNamespace(jobScheduler: JobScheduler): JobScheduler {
        // Needs API 34; jobs here stay apart from other namespaces' jobs.
        return jobScheduler.forNamespace("androidx.work.systemjobscheduler")
    }
}
