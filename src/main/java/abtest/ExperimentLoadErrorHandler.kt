/*
 * Handles an experiment load failure only when no experiment marker is stored: it logs the error,
 * reports Failure to the listener and resets the manager. Otherwise the error is ignored.
 */
package abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger

internal class ExperimentLoadErrorHandler(private val abTestManager: AbTestLogicImpl) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        val marker = abTestManager.involvedExperimentsService.tryLoadExperimentMarker()
        if (marker == null) {
            Logger.error("", exception)
            abTestManager.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
            AbTestLogicImpl.resetState(abTestManager)
        }
    }
}
