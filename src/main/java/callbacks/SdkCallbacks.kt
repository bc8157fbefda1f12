package callbacks

/**
 * What the observer asks of the started SDK.
 */
internal interface SdkCallbacks {
    /** Hands the current backend identifiers to the identifiers handler. */
    fun notifyIdentifiersUpdated()
}
