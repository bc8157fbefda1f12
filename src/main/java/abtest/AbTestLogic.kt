package abtest

/**
 * contains a set of methods for managing the A/B Test module.
 */
internal interface AbTestLogic {
    /**
     * Initiates the procedure for A / B testing.
     */
    fun startActivity()

    /**
     * Stops the A / B test procedure.
     */
    fun stopActivity()

    /**
     * Starts the procedure of applying the parameters for the A/B test.
     */
    fun applyConfig()

    /**
     * Starts the procedure for resetting the parameters for the A / B test.
     */
    fun resetConfig()

    /**
     * Returns the current parameters for the A/B test.
     */
    fun getConfig(): Map<String, Any>
}
