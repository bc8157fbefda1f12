/*
 * Holds a backend message's string data together with its Identifiers value, using data-class
 * equality and copying.
 */
package analytics.model

import com.eltenix.analytics.internal.backend.Identifiers

data class BackendMessage(
    val data: String,
    val id: Identifiers
)
