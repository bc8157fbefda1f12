/*
 * Contract for binding A/B test logic to lifecycle events and managing its config.
 */
package abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

internal interface AbTestConfigApi {
    fun init(abTestLogic: AbTestLogic, lifecycleRepository: ILifecycleRepository)
    fun applyConfig()
    val config: Map<String, Any?>
    fun resetConfig()
}
