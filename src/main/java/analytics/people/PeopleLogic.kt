package analytics.people

import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.validator.Validator
import people.CheaterEvent
import people.PeopleParameter
import people.PeopleParameterBoolean
import people.PeopleParameterEmpty
import people.TesterEvent
import reserved.ReservedKey

/**
 * The user card behind PeopleProxy; runs on the incoming queue. Reserved keys are written only by
 * update, custom keys only by set and increment, and the number of custom keys is held to the
 * project's userCardKeysCount.
 */
internal class PeopleLogic(services: IServicesFactory) {

    private val peopleService = services.peopleService
    private val projectService = services.projectService
    private val userService = services.userService
    private val activityService = services.activityService
    private val eventsService = services.eventsService

    /**
     * Writes a reserved key. Setting cheater or tester also queues its own event while a session
     * runs.
     */
    fun update(key: String, value: PeopleParameter) {
        peopleService.setValue(key, value)
        val flag = (value as? PeopleParameterBoolean)?.value ?: return
        val sessionId = activityService.sessionId ?: return
        val event = when (key) {
            ReservedKey.Cheater.value -> CheaterEvent(sessionId, userService.userLevel, flag)
            ReservedKey.Tester.value -> TesterEvent(sessionId, userService.userLevel, flag)
            else -> return
        }
        if (projectService.trackingAvailable && !Validator.isExcluded(event.code, null)) {
            eventsService.addEvent(event)
        }
    }

    /**
     * An unset key that was not sent yet reads as absent.
     */
    fun getValue(key: String, handler: (PeopleParameter?) -> Unit) {
        peopleService.getValue(key) { handler(it.takeUnless { value -> value is PeopleParameterEmpty }) }
    }

    fun set(key: String, value: PeopleParameter) {
        if (!isCustomKey("set", key)) return
        makeRoomFor(key)
        peopleService.setValue(key, value)
    }

    /**
     * A missing key takes the value as is.
     */
    fun increment(key: String, value: PeopleParameter) {
        if (!isCustomKey("increment", key)) return
        makeRoomFor(key)
        peopleService.increment(key, value)
    }

    fun unset(keys: List<String>) {
        peopleService.unset(keys.toMutableList())
    }

    fun clearUser() {
        peopleService.clearUser()
    }

    private fun isCustomKey(method: String, key: String): Boolean {
        if (!Validator.notNullOrEmpty(method, "key", key)) return false
        if (ReservedKey.values().any { it.value.equals(key, ignoreCase = true) }) {
            Logger.error("${Validator.methodOccurred(method)}\n\tKey [$key] is reserved, use its own method!")
            return false
        }
        return true
    }

    /**
     * When a new key would pass the limit, the card is sent as it is and its custom keys are
     * cleared first; the reserved keys stay.
     */
    private fun makeRoomFor(key: String) {
        var isNewKey = true
        peopleService.getValue(key) { isNewKey = it == null }
        if (isNewKey && peopleService.getCustomKeyParamsCount() >= projectService.userCardKeysCount) {
            Logger.info("[User Card] The user card is full, custom keys are sent and cleared")
            peopleService.sendPeopleCard()
            peopleService.clearCustomParams()
        }
    }
}
