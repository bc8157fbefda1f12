/*
 * Sends referral properties once the sink exists, validation passes and the rf event is not
 * excluded.
 */
package analytics.dispatch

import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class ReferrerAction(
    private val tracker: EventSinkHolder,
    private val utmData: Map<DTDReferralProperty, String>,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("referrer"); return }
        // The sink gets the validated map returned here, not the raw utm data; a null validation
        // result ends the call without sending.
        val data = ValidatorRules.validateReferrer(utmData) ?: return
        if (Validator.isExcluded("rf", null)) return
        sink.sendReferralProperties(data)
    }
}
