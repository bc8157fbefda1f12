package proxy

import analytics.people.PeopleProxy

/**
 * Runs on the incoming queue; the logic is read when it runs.
 */
internal class UnsetCommand(
    private val proxy: PeopleProxy,
    private val keys: List<String>
) : () -> Unit {
    override fun invoke() {
        proxy.peopleLogic?.unset(keys) ?: proxy.reportNotInitialized("unset")
    }
}
