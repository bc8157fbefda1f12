/*
 * Global logger that checks each message against a configurable level, writes it to logcat with a
 * timestamp, tag and SDK version header, and also passes it to an optional handler callback.
 * debug, info, warning and error all go through log. logLevel, sdkVersion and iMessageHandler are
 * shared settings that any caller can change at any time.
 */
package com.eltenix.analytics.internal.logger

import android.annotation.SuppressLint
import android.util.Log
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.utils.BuildConfigData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("UNUSED", "unused")
internal object Logger {
    var sdkVersion: String = ""
        set(value) {
            // Stored with a leading space so the tag reads "[ElteNix <version>]".
            field = " $value"
        }

    var logLevel: DTDLogLevel = DTDLogLevel.Error
        set(value) {
            // Unknown is ignored, so the previous level stays in force.
            if (value != DTDLogLevel.Unknown) {
                field = value
            }
        }

    var iMessageHandler: ((level: Int, message: String) -> Unit)? = null

    @Suppress("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH)

    fun debug(text: String, e: Throwable? = null) {
        log(DTDLogLevel.Debug, text, e)
    }

    fun info(text: String, e: Throwable? = null) {
        log(DTDLogLevel.Info, text, e)
    }

    fun warning(text: String, e: Throwable? = null) {
        log(DTDLogLevel.Warning, text, e)
    }

    fun error(text: String, e: Throwable? = null) {
        log(DTDLogLevel.Error, text, e)
    }

    @SuppressLint("LogNotTimber")
    fun log(level: DTDLogLevel, s: String, e: Throwable?) {
        // Enum comparison follows declaration order. A message passes only when its level is
        // declared no later than logLevel.
        if (level > logLevel) return
        val logMessage = "${dateFormat.format(Date())} [${BuildConfigData.TAG}${sdkVersion}] "
        // Build platform is fixed to "Native"; only native builds write to logcat
        if ("Native" == BuildConfigData.Native) {
            when (level) {
                DTDLogLevel.Error -> Log.e(logMessage, s, e)
                DTDLogLevel.Warning -> Log.w(logMessage, s, e)
                DTDLogLevel.Info -> Log.i(logMessage, s, e)
                DTDLogLevel.Debug -> Log.d(logMessage, s, e)
                else -> {}
            }
        }
        iMessageHandler?.let {
            val message = StringBuilder().apply {
                if ("Native" == BuildConfigData.Native) {
                    append(logMessage)
                }
                append("${level.name.uppercase()} $s")
                if (e != null) {
                    append(e.message)
                }
            }.toString()
            // The handler gets the level's ordinal instead of the enum. The message has the header
            // prefix only when the native check holds, and any exception message is appended
            // directly after the text.
            it.invoke(level.ordinal, message)
        }
    }
}
