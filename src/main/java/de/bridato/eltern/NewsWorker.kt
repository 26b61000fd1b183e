package de.bridato.eltern

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

class NewsWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Api initialisieren, falls sie in diesem Prozess noch nicht bereit ist
        if (!Api.isReady) {
            Api.init(applicationContext)
        }
        // Texte laden, bevor auf Neuigkeiten geprüft wird
        Texte.start(applicationContext)
        SDNotifications.checkForNews(applicationContext)
        // Reports success whenever the calls above return; an exception thrown by them fails this
        // run instead.
        return Result.success()
    }
}
