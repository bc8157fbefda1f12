/*
 * On invoke, sets configPending to false and does nothing else.
 */
package app.servicetasks

import com.eltenix.analytics.internal.services.ConfigService

internal class ResetConfigPendingTask(private val service: ConfigService) : () -> Unit {
    override fun invoke() {
        service.configPending = false
    }
}
