/*
 * Does not fetch itself; invoking hands receiveABConfig to QueueManager.runIncoming to run there.
 */
package app.servicetasks

import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.ConfigService

internal class QueueAbConfigTask(private val service: ConfigService) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming {
            service.receiveABConfig()
        }
    }
}
