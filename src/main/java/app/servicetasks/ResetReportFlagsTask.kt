/*
 * Clears both report flags without calling sendSavedReports, even when pendingResend was set.
 */
package app.servicetasks

import com.eltenix.analytics.internal.services.ReportService

internal class ResetReportFlagsTask(private val service: ReportService) : () -> Unit {
    override fun invoke() {
        service.pendingResend = false
        service.savedReportsScheduled = false
    }
}
