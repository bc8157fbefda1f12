/*
 * Invoking only queues receiveUserBackendIds on QueueManager.runIncoming; the fetch happens there.
 */
package app.servicetasks

import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.ConfigService

internal class QueueUserBackendIdsTask(private val service: ConfigService) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming {
            service.receiveUserBackendIds()
        }
    }
}
