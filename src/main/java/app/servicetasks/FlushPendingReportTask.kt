package app.servicetasks

import com.eltenix.analytics.internal.services.ReportService

internal class FlushPendingReportTask(private val service: ReportService) : () -> Unit {
    override fun invoke() {
        service.savedReportsScheduled = false
        // pendingResend is cleared before sendSavedReports runs, so one set flag triggers at most one
        // call.
        if (service.pendingResend) {
            service.pendingResend = false
            service.sendSavedReports()
        }
    }
}
