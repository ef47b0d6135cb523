/*
 * Runs pending AI notes work as a persisted JobScheduler job. schedule enqueues it once.
 * onStartJob runs AiNotesWorker.runPending on a single background thread and posts the outcome
 * back to the main thread to call jobFinished. The active field ties each completion to the params
 * that started it, so a stopped or destroyed job is not finished late.
 */
package com.altetix.translator.session

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AiNotesJobService : JobService() {
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var task: Future<*>? = null
    private var active: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        active = params
        task = executor.submit {
            // The worker's Boolean result becomes the reschedule flag passed to jobFinished.
            val outcome = runCatching { AiNotesWorker.runPending(applicationContext) }
            // A failed run asks the scheduler to retry.
            val reschedule = outcome.getOrNull() ?: true
            main.post {
                if (active !== params) return@post
                active = null
                jobFinished(params, reschedule)
            }
        }
        // True keeps the job running after this returns; it ends only when jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        active = null
        task?.cancel(true)
        // Returning true asks JobScheduler to run the job again later.
        return true
    }

    override fun onDestroy() {
        active = null
        executor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        private const val JOB_ID = 5849417

        @Synchronized
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            // A job that is already pending is left alone, so repeated calls don't reset its
            // delay; @Synchronized makes this check and the schedule call one step.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            scheduler.schedule(JobInfo.Builder(JOB_ID, ComponentName(context, AiNotesJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(30_000L)
                .setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build())
        }
    }
}
