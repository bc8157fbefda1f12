/*
 * Holds the client settings the backend returns as the data-carrying BackendConfig case. It can be
 * built from hard-coded defaults, parsed through ExperimentParameterParser, or written back to
 * JSON. Every field except sbsConfigVersion is a var, so a stored entry can be changed in place.
 */
package com.eltenix.analytics.internal.backend

import parser.ExperimentParameterParser
import org.json.JSONObject

internal data class ConfigEntry(
    var timeForRequest: Long,
    var countForRequest: Int,
    var eventParamsCount: Int,
    var sessionTimeout: Long,
    var serverTime: Long,
    var aliveTimeout: Long,
    var userCounting: Boolean,
    var currencyAggregationTimeout: Long,
    var numberOfCurrencies: Long,
    var userCardKeysCount: Long,
    var exclude: ExcludeEvents? = null,
    var userProperties: BackendUserProperties?,
    val sbsConfigVersion: Long
) : BackendConfig() {

    companion object {

        /**
         * timeForRequest becomes 2 * 60000 = 120000 and sessionTimeout becomes 600000. serverTime
         * is the current clock in milliseconds, so under data-class equality two default entries
         * usually differ. exclude and userProperties stay null, and sbsConfigVersion is 0.
         */
        fun setDefaultConfiguration(): ConfigEntry {
            return ConfigEntry(
                timeForRequest = 2 * 60000,
                eventParamsCount = 20,
                countForRequest = 10,
                sessionTimeout = 10 * 60000,
                serverTime = System.currentTimeMillis(),
                aliveTimeout = 5 * 60000,
                userCounting = true,
                currencyAggregationTimeout = 6 * 60000,
                numberOfCurrencies = 1000,
                userCardKeysCount = 60,
                userProperties = null,
                sbsConfigVersion = 0
            )
        }

        fun fromJson(json: String): ConfigEntry {
            // The parser's result is cast with as, so any other returned type throws
            // ClassCastException.
            return ExperimentParameterParser().parse(json) as ConfigEntry
        }
    }

    /**
     * Each field is written under its property name. exclude is nested through
     * ExcludeEvents.getJson, and userProperties becomes {"country":...}. When exclude or
     * userProperties is null, its key is left out rather than written as null.
     */
    fun getJson(): String {
        val result = JSONObject()
        result.accumulate("timeForRequest", timeForRequest)
        result.accumulate("countForRequest", countForRequest)
        result.accumulate("eventParamsCount", eventParamsCount)
        result.accumulate("sessionTimeout", sessionTimeout)
        result.accumulate("serverTime", serverTime)
        result.accumulate("aliveTimeout", aliveTimeout)
        result.accumulate("userCounting", userCounting)
        result.accumulate("currencyAggregationTimeout", currencyAggregationTimeout)
        result.accumulate("numberOfCurrencies", numberOfCurrencies)
        result.accumulate("userCardKeysCount", userCardKeysCount)
        exclude?.let { result.accumulate("exclude", it.getJson()) }
        userProperties?.let { properties ->
            result.accumulate("userProperties", JSONObject().also {
                it.accumulate("country", properties.country)
            })
        }
        result.accumulate("sbsConfigVersion", sbsConfigVersion)
        return result.toString()
    }
}
