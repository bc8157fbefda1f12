package proxy

import analytics.people.PeopleProxy

/**
 * Runs on the incoming queue; the logic is read when it runs.
 */
internal class ClearUserCommand(private val proxy: PeopleProxy) : () -> Unit {
    override fun invoke() {
        proxy.peopleLogic?.clearUser() ?: proxy.reportNotInitialized("clearUser")
    }
}
