package app.servicetasks

import com.eltenix.analytics.internal.services.ReportService

internal class FlushPendingReportTask(private val service: ReportService) : () -> Unit {
    override fun invoke() {
        service.h = false
        // i is cleared before a() runs, so one set flag triggers at most one call.
        if (service.i) {
            service.i = false
            service.a()
        }
    }
}
