/*
 * Reports a social network connection once the sink exists, the network's value validates and the
 * sc event is not excluded.
 */
package analytics.dispatch

import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SocialNetworkConnectAction(
    private val tracker: EventSinkHolder,
    private val network: DTDSocialNetwork,
) : () -> Unit {
    override fun invoke() {
        val sink = tracker.eventSink
        if (sink == null) { tracker.reportNotStarted("socialNetworkConnect"); return }
        val name = ValidatorRules.validateSocialNetwork("socialNetworkConnect", network.value) ?: return
        // Unlike the other exclusion checks here, this one passes the validated network name
        // instead of null.
        if (Validator.isExcluded("sc", name)) return
        sink.sendSocialNetworkConnect(name)
    }
}
