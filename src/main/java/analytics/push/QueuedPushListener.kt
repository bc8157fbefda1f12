/*
 * Forwards push callbacks to a delegate by wrapping each call in a block passed to
 * QueueManager.runIncoming. The delegate is read inside the block, when it runs, not when the call
 * is made. If the delegate is still null at that point, the call is dropped and an error naming
 * the method is logged.
 */
package analytics.push

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

class QueuedPushListener : PushListener {

    // Set once the SDK has been initialized
    var listener: PushListener? = null

    private fun reportNotInitialized(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    override fun pushToken(token: String, allowed: Boolean) {
        QueueManager.runIncoming {
            listener?.let {
                it.pushToken(token, allowed)
            } ?: reportNotInitialized("pushToken")
        }
    }

    override fun pushReceive(id: Long, progressValue: Int) {
        QueueManager.runIncoming {
            listener?.let {
                it.pushReceive(id, progressValue)
            } ?: reportNotInitialized("pushReceive")
        }
    }

    override fun pushOpened(id: Long, buttonId: Int, buttonName: String?) {
        QueueManager.runIncoming {
            listener?.let {
                it.pushOpened(id, buttonId, buttonName)
            } ?: reportNotInitialized("pushOpened")
        }
    }
}
