package com.eltenix.analytics.external.analytics

/**
 * Receives the backend identifier of the device once it is known or changes.
 */
interface DTDIdentifiersListener {
    fun onReceived(elteNixId: Long)
}
