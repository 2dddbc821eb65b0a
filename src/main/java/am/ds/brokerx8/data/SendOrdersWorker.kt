/*
 * Uploads queued orders and then queued payments in the background. Each upload's outcome is
 * reduced to a WorkManager Result, and the two outcomes are combined so that failure outranks
 * retry and retry outranks success. Each upload returns an Int, which is ignored. enqueue
 * schedules the work under the unique name "send-orders", requires a connected network and uses
 * exponential backoff from 30 seconds.
 */
package am.ds.brokerx8.data

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.net.ApiException

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Sends queued orders and payments once network is available,
 * retrying with exponential backoff.
 */
class SendOrdersWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Both sends are evaluated when the list is built, so payments are attempted even if orders
     * failed. For example, a 401 on orders and an IOException on payments give [Failure, Retry],
     * which resolves to failure, so there is no retry.
     */
    override suspend fun doWork(): Result {
        val app = applicationContext as BrokerApp
        if (app.prefs.token == null) return Result.failure() // signed out
        return listOf(
            send { app.orders.sendQueued() },
            send { app.payments.sendQueued() },
        ).let { results ->
            when {
                results.any { it is Result.Failure } -> Result.failure()
                results.any { it is Result.Retry } -> Result.retry()
                else -> Result.success()
            }
        }
    }

    /**
     * Exceptions other than ApiException and IOException are not caught here and escape doWork.
     */
    private suspend fun send(block: suspend () -> Int): Result = try {
        block()
        Result.success()
    } catch (e: ApiException) {
        // A 401 means the server rejected the session, so repeating the request cannot help. Any
        // other status code is retried with backoff.
        if (e.status == 401) Result.failure() else Result.retry()
    } catch (e: IOException) {
        Result.retry()
    }

    companion object {
        /**
         * Enqueued as unique work, appended after any run of it that is
         * still pending.
         */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(SendOrdersWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // With APPEND_OR_REPLACE, a new request runs after one still pending under this name.
            // If the previous chain has already failed or been cancelled, the chain is replaced
            // instead, so the new request does not inherit that failure.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("send-orders", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}
