/*
 * Forwards config calls and foreground/background transitions to the AbTestLogic set by init,
 * running each through QueueManager's incoming queue. Before init, queued config calls log an
 * error, lifecycle events do nothing, and config reads give an empty map.
 */
package abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class AbTestConfigController : AbTestConfigApi {
    /**
     * Null until init; every forwarding call checks it.
     */
    private var logic: AbTestLogic? = null

    override fun init(abTestLogic: AbTestLogic, lifecycleRepository: ILifecycleRepository) {
        this.logic = abTestLogic

        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    override fun applyConfig() {
        QueueManager.runIncoming {
            logic?.applyConfig() ?: logUninitialized("applyConfig")
        }
    }

    override val config: Map<String, Any?>
        get() = logic?.getConfig() ?: emptyMap()

    override fun resetConfig() {
        QueueManager.runIncoming {
            logic?.resetConfig() ?: logUninitialized("resetConfig")
        }
    }

    private val lifecycleListener = object : ILifecycle {
        override fun onEnterForeground() {
            QueueManager.runIncoming { logic?.startActivity() }
        }

        override fun onEnterBackground() {
            QueueManager.runIncoming { logic?.stopActivity() }
        }
    }

    private fun logUninitialized(method: String) {
        Logger.error("In the $method method error has occurred: The SDK is not initialized yet!", null)
    }
}
