package com.eltenix.analytics.internal.managers

/**
 * In-memory A/B state shared by the A/B services: the experiments waiting for an offer, the
 * config version and the group's config values.
 */
interface IAbTestManager {
    var suitableExperiments: List<Long>
    var configVersion: Long?
    var config: Map<String, Any>
}
