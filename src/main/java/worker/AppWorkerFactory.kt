/*
 * Builds SendPushTokenWorker with the injected Api and AppCache, which WorkManager's reflective
 * default cannot supply.
 */
package worker

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import api.Api
import javax.inject.Inject
import ru.obterel.android.SendPushTokenWorker
import ru.obterel.android.data.cache.AppCache

/** Creates the app's workers with their dependencies; other workers are left to the default factory. */
class AppWorkerFactory @Inject constructor(
    private val api: Api,
    private val cache: AppCache
) : WorkerFactory() {
    /**
     * Matches on the fully qualified class name. Returning null for any other name makes
     * WorkManager fall back to its default factory.
     */
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? =
        if (workerClassName == SendPushTokenWorker::class.java.name)
            SendPushTokenWorker(api, cache, appContext, workerParameters)
        else null
}
