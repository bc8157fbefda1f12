package analytics.people

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import people.PeopleParameter

/**
 * Forwards the user card calls on the incoming queue so they run in queue order with other work.
 */
internal class PeopleProxy {

    // Set once the SDK has been initialized
    var peopleLogic: PeopleLogic? = null

    fun reportNotInitialized(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    /**
     * Writes a reserved key. A call made before setup is logged and dropped, not replayed.
     */
    fun update(method: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            peopleLogic?.update(key, value) ?: reportNotInitialized(method)
        }
    }

    /**
     * Before setup the handler is not called.
     */
    fun request(method: String, key: String, handler: (PeopleParameter?) -> Unit) {
        QueueManager.runIncoming {
            peopleLogic?.getValue(key, handler) ?: reportNotInitialized(method)
        }
    }

    fun set(key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            peopleLogic?.set(key, value) ?: reportNotInitialized("set")
        }
    }

    fun increment(key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            peopleLogic?.increment(key, value) ?: reportNotInitialized("increment")
        }
    }
}
