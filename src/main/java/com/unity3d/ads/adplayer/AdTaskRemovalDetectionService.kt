package com.unity3d.ads.adplayer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.atomic.AtomicBoolean

// Started while a display can be recovered; the OS calls onTaskRemoved when the app's task is removed.
class AdTaskRemovalDetectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        taskRemoved.set(true)
        super.onTaskRemoved(rootIntent)
    }

    companion object {
        private val taskRemoved = AtomicBoolean(false)

        // Returns whether the task was removed since the last call, and clears it.
        fun consumeTaskRemoved(): Boolean = taskRemoved.getAndSet(false)

        fun start(context: Context) {
            context.startService(Intent(context, AdTaskRemovalDetectionService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AdTaskRemovalDetectionService::class.java))
        }
    }
}
