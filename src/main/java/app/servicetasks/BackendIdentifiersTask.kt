/*
 * Captures a session, user key, identifiers and timestamp when built, then calls
 * getBackendIdentifiers with exactly those values on invoke.
 */
package app.servicetasks

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.services.ConfigService

internal class BackendIdentifiersTask(
    private val service: ConfigService,
    private val sessionId: Long,
    private val userKey: String,
    private val identifiers: Identifiers,
    private val timestamp: Long
) : () -> Unit {
    override fun invoke() {
        service.getBackendIdentifiers(sessionId, userKey, identifiers, timestamp)
    }

}
