/*
 * Event callback that passes each event on to the manager's suitable-experiment check.
 */
package abtest

import com.eltenix.analytics.internal.domain.EventObject

internal class EventHandler(private val abTestManager: AbTestLogicImpl) : (EventObject) -> Unit {
    override fun invoke(eventObject: EventObject) {
        abTestManager.checkSuitableExperiments(eventObject)
    }
}
