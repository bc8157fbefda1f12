/*
 * Holds one report record and, when invoked, asks the report repository to delete it.
 */
package app.servicetasks

import analytics.payload.PackagesRecord
import app.event.query.ConditionOperator
import app.event.query.EventValue
import com.eltenix.analytics.internal.services.ReportService
import com.eltenix.analytics.internal.storage.EventParam

internal class DeleteReportTask(
    private val service: ReportService,
    private val report: PackagesRecord
) : () -> Unit {
    override fun invoke() {
        // Passes the record itself plus an _id condition equal to its idKey, joined with
        // ConditionOperator.JEST_ONE.
        service.reportsRepository.delete(
            listOf(report),
            listOf(EventParam("_id", EventValue.LongValue(report.idKey))),
            ConditionOperator.JEST_ONE
        )
    }
}
