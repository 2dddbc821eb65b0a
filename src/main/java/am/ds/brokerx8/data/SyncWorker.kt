/*
 * Runs auto-sync in the background through WorkManager. When both a token and a server are set, it
 * syncs all data, refreshes order statuses and queues order sending. A shared running flag stays
 * raised for the whole run. The companion schedules the single named periodic job, or cancels it.
 */
package am.ds.brokerx8.data

import am.ds.brokerx8.BrokerApp
import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Авто-синхронизация по расписанию через WorkManager.
 */
class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as BrokerApp
        // A missing token or server is not treated as an error: the run ends before the flag is
        // raised or anything is synced.
        if (app.prefs.token == null || app.prefs.server == null) {
            return Result.success()
        }
        // Because the flag is cleared in finally, it returns to false even when syncAll throws.
        app.syncRunning.value = true
        try {
            app.sync.syncAll()
            // фоновая актуализация статусов, ошибка не рвёт цикл
            runCatching { app.orders.refreshStatuses() }
            // поставить в очередь отправку заказов
            SendOrdersWorker.enqueue(app)
        } catch (e: Exception) {
            // ошибка синхронизации не считается провалом работы
        } finally {
            app.syncRunning.value = false
        }
        // Every path reports success, so a failed sync is not retried with backoff and waits for
        // the next periodic run.
        return Result.success()
    }

    companion object {
        /**
         * The same unique name is used for both enqueue and cancel, so at most one auto-sync
         * schedule exists.
         */
        private const val NAME = "auto-sync"

        /** minutes <= 0 расписание отключено, работа снимается. */
        fun schedule(context: Context, minutes: Int) {
            val wm = WorkManager.getInstance(context)
            if (minutes <= 0) {
                wm.cancelUniqueWork(NAME)
                return
            }
            // Both the period and the first delay are raised to at least 15 minutes. For example,
            // 5 becomes 15 and 40 stays 40.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(
                minutes.coerceAtLeast(15).toLong(), TimeUnit.MINUTES
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(minutes.coerceAtLeast(15).toLong(), TimeUnit.MINUTES)
                .build()
            // UPDATE: новый интервал заменяет прежнее расписание.
            wm.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
