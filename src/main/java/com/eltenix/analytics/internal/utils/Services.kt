/*
 * Starts and stops SessionService on Android O and later, guarded by a flag shared by both
 * methods. A start sets the flag before trying, so even a failed start blocks later starts until
 * stopSessionService clears it.
 */
package com.eltenix.analytics.internal.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import com.eltenix.analytics.internal.lifecycle.service.SessionService
import com.eltenix.analytics.internal.logger.Logger

internal class Services(val context: Context) {
    private var sessionServiceStarted = false

    internal fun startSessionService() {
        // Native equals the literal it is compared with, so only the SDK level decides.
        if (BuildConfigData.Native == "Native" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (sessionServiceStarted) {
                return
            }
            sessionServiceStarted = true
            try {
                context.startService(Intent(context, SessionService::class.java))
            } catch (ex: IllegalStateException) {
                Logger.error("Not allowed to start SessionService, app is in background")
            } catch (e: Exception) {
                Logger.error("SessionService can't be created", e)
            }
        }
    }

    internal fun stopSessionService() {
        if (BuildConfigData.Native == "Native" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.stopService(Intent(context, SessionService::class.java))
                // Cleared only after stopService returns without throwing, letting the next start
                // go through.
                sessionServiceStarted = false
                Logger.debug("Session service is removed")
            } catch (e: Exception) {
                Logger.error("SessionService can't be finished", e)
            }
        }
    }
}
