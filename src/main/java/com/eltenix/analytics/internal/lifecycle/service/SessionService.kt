/*
 * Unbound Android service that only logs when it is created. onBind returns null so nothing can
 * bind to it, and START_NOT_STICKY means the system does not recreate it after killing it.
 */
package com.eltenix.analytics.internal.lifecycle.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.eltenix.analytics.internal.logger.Logger

internal class SessionService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    Logger.debug("Session service is created")
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    return START_NOT_STICKY
  }
}
