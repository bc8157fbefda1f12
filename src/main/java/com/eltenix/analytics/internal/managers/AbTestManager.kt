/*
 * Holds A/B test state: matching experiment ids, config version and config map, all empty at
 * first.
 */
package com.eltenix.analytics.internal.managers

class AbTestManager : IAbTestManager {
  override var suitableExperiments: List<Long> = listOf()
  override var configVersion: Long? = null
  override var config: Map<String, Any> = mapOf()
}
