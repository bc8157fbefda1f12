/*
 * Reports a social network post built from the network's value and the reason, once validated and
 * if the sp event is not excluded.
 */
package analytics.dispatch

import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SocialNetworkPostAction(
    private val tracker: EventSinkHolder,
    private val network: DTDSocialNetwork,
    private val reason: String,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("socialNetworkPost"); return }
        // Validation merges network and reason into one data object; a null result ends the call
        // before the exclusion check.
        val data = ValidatorRules.validateSocialNetworkPost(network.value, reason) ?: return
        if (Validator.isExcluded("sp", null)) return
        sink.sendSocialNetworkPost(data)
    }
}
