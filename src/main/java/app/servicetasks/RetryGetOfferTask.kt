/*
 * Wraps a retryGetOffer call as a function run when invoked.
 */
package app.servicetasks

import com.eltenix.analytics.internal.services.ConfigService

internal class RetryGetOfferTask(private val service: ConfigService) : () -> Unit {
    override fun invoke() {
        service.retryGetOffer()
    }
}
