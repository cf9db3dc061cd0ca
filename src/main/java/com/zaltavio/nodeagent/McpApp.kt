package com.zaltavio.nodeagent

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Application subclass. Holds a process-level instance so other components
 * can obtain the application Context via [appContext].
 */
class McpApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before registering the channel so appContext() works for anything started later in
        // this process.
        instance = this
        Log.i(TAG, "McpApp.onCreate — versionName=p4-v50-ux-fixes code=50")
        registerNotificationChannel()
    }

    /**
     * Register the foreground-service notification channel at app start.
     * IMPORTANCE_LOW — quiet, no sound, no heads-up, and no badge.
     */
    private fun registerNotificationChannel() {
        // If the manager is unavailable, skip registration instead of failing app start.
        val mgr = ContextCompat.getSystemService(this, NotificationManager::class.java)
            ?: return
        val chan = NotificationChannel(
            FG_CHANNEL_ID,
            "UCP Node Agent",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Ongoing notification for the UCP node agent foreground service."
            setShowBadge(false)
        }
        // Running this on every start is harmless: an existing channel keeps its importance, and
        // only its name and description update.
        mgr.createNotificationChannel(chan)
    }

    companion object {
        const val TAG = "MCP"
        const val FG_CHANNEL_ID = "msc.fg"

        /**
         * Volatile so threads other than main see the instance written in onCreate.
         */
        @Volatile
        private var instance: McpApp? = null

        /** Application context. Throws if called before onCreate. */
        fun appContext(): Context {
            return instance ?: error("McpApp.appContext() called before onCreate()")
        }
    }
}
