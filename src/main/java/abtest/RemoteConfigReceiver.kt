/*
 * Receives a remote config and schedules a RemoteConfigApplier for it on the incoming queue.
 */
package abtest

import model.RemoteConfig
import com.eltenix.analytics.internal.queue.QueueManager

internal class RemoteConfigReceiver(private val abTestManager: AbTestLogicImpl) : (RemoteConfig) -> Unit {
    override fun invoke(config: RemoteConfig) {
        QueueManager.runIncoming(RemoteConfigApplier(abTestManager, config))
    }
}
