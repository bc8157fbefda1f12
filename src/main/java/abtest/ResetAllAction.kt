package abtest

/**
 * Clears saved user data, then re-evaluates with no event.
 */
internal class ResetAllAction(private val abTestManager: AbTestManager) : () -> Unit {
    override fun invoke() {
        abTestManager.saveUserData(null)
        abTestManager.handleEvent(null)
    }
}
