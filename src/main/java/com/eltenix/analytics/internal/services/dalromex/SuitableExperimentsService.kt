/*
 * Decides which stored experiments the active user qualifies for by checking each experiment's
 * conditions against an incoming event's JSON or the current audience state.
 * updateActiveAudienceState stores the audience and rebuilds, per candidate experiment, the event
 * codes its conditions name; matchExperiment consults those codes for local conditions, so it
 * should run first. Candidates come from joining the active user's runnable experiment states with
 * the active project's experiment records, minus ids marked processed in this instance's memory.
 * Backend conditions that pass get their checked flag set and are then skipped, until
 * removeAudienceCheckMarks clears the flag. The chosen ids are kept in the A/B test manager.
 */
package com.eltenix.analytics.internal.services.dalromex

import app.dalromex.AudienceState
import app.dalromex.ConditionType
import app.dalromex.MaskEvent
import app.dalromex.ExperimentRecord
import app.dalromex.AbTestExperimentState
import app.event.query.NullableTextType
import app.event.query.BoolType
import app.event.query.LongType
import app.event.query.SelectParameter
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import app.version.Version
import app.version.VersionOrder.Companion.comparator as VersionComparator
import org.json.JSONArray
import org.json.JSONObject

internal class SuitableExperimentsService(
    private val experimentsStorage: IRepository,
    private val experimentsStateStorage: IRepository,
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager
) : ISuitableExperimentsService {
    override var audienceState: AudienceState? = null
    /**
     * Per-experiment list of condition keys. It stays empty until updateActiveAudienceState runs,
     * and until then every local condition resolves to null, so no non-testing experiment with a
     * local condition can match.
     */
    private var eventMatches: List<MaskEvent> = listOf()
    /**
     * Kept in memory only and consulted by loadCandidateExperiments. Repeated ids just pile up,
     * which is harmless for the contains check.
     */
    private val processedExperimentIds = arrayListOf<Long>()

    override fun updateActiveAudienceState(audienceState: AudienceState) {
        this.audienceState = audienceState
        val experiments = loadCandidateExperiments()
        // Reset before rebuilding, so experiments that stopped being candidates drop out.
        eventMatches = listOf()
        experiments.forEach { experiment ->
            val experimentEvents =
                MaskEvent(experiment.experimentId, arrayListOf<String>())
            // Keys from every condition type are collected without duplicates. For example, keys
            // purchase, purchase and level give the list purchase, level.
            experiment.conditions.forEach { condition ->
                if (!experimentEvents.eventCodes.contains(condition.key))
                    experimentEvents.eventCodes.add(condition.key)
            }
            // An experiment without conditions gets no entry, but matchExperiment still accepts it
            // because its condition loop does nothing.
            if (experimentEvents.eventCodes.isNotEmpty())
                // eventMatches is typed as a read-only List, so this calls the copying extension
                // below and the result must be reassigned.
                eventMatches = eventMatches.add(experimentEvents)
        }
    }

    override fun removeAudienceCheckMarks() {
        val experiments = loadCandidateExperiments()
        experiments.forEach { experiment ->
            experiment.conditions.filter { it.type == ConditionType.BACKEND }
                .forEach { it.checked = false }
        }
    }

    /**
     * Testing experiments are taken without checking conditions. With a null event every local
     * condition fails, while backend conditions can still pass.
     */
    override fun searchSuitableExperiments(event: EventObject?): List<Long> {
        val result = arrayListOf<Long>()
        val experiments = loadCandidateExperiments()
        experiments.forEach {
            if (it.isTesting)
                result.add(it.experimentId)
            else
                matchExperiment(event, it)?.let { id -> result.add(id) }
        }
        return result
    }

    override fun addSuitableExperiments(suitableExperiments: List<Long>) {
        abTestManager.suitableExperiments = suitableExperiments
    }

    override fun getSuitableExperiments(): List<Long> {
        return abTestManager.suitableExperiments
    }

    /**
     * Each id is excluded from later candidate loads until clearTemporaryProcessedExperiments
     * runs. removeAll also drops every copy of the id from the manager's list.
     */
    override fun markAsProcessed(experimentIds: List<Long>) {
        processedExperimentIds.addAll(experimentIds)
        val experiments = abTestManager.suitableExperiments.toMutableList()
        experiments.removeAll(experimentIds)
        abTestManager.suitableExperiments = experiments
    }

    override fun clearTemporaryProcessedExperiments() {
        processedExperimentIds.clear()
    }

    /**
     * Reads every state row with the listed columns and keeps the rows for the active user that
     * have runAbility set and are not processed. It then keeps the active project's experiment
     * records whose id is among those rows, in storage order.
     */
    private fun loadCandidateExperiments(): ArrayList<ExperimentRecord> {
        val project = stateManager.activeProject
        val user = stateManager.activeUser
        val usersExperiments = experimentsStateStorage.getAll(
            listOf(
                SelectParameter("_id", LongType.instance),
                SelectParameter("userId", LongType.instance),
                SelectParameter("experimentId", LongType.instance),
                SelectParameter("runAbility", BoolType.instance),
                SelectParameter("involvement", NullableTextType.instance)
            )
        )
            .map { it as AbTestExperimentState }
            .filter {
                it.userId == user.idKey &&
                        it.runAbility &&
                        !processedExperimentIds.contains(it.experimentId)
            }
        val experimentsIds = usersExperiments.map { it.experimentId }
        return experimentsStorage.getAll(ExperimentRecord.columnTypes)
            .map { it as ExperimentRecord }
            .filter { it.projectId == project.idKey && experimentsIds.contains(it.experimentId) }
            .let { ArrayList(it) }
    }

    /**
     * Conditions combine as AND: the first condition with no value or a failed comparison makes
     * the whole experiment return null. A backend condition that passed before a later failure
     * keeps its checked flag.
     */
    private fun matchExperiment(event: EventObject?, experiment: ExperimentRecord): Long? {
        // Parsed once per call, before the loop, even if no condition is local.
        val eventJson: JSONObject? = event?.let { JSONObject(it.eventJson) }
        experiment.conditions.forEach { condition ->
            if (condition.checked) return@forEach
            val actualVal = when (condition.type) {
                // The event value is read only when the event's code is one of the codes
                // registered for this experiment. For example, with the code purchase registered,
                // a login event yields null and the experiment does not match.
                ConditionType.LOCAL -> eventMatches.find { it.experimentId == experiment.experimentId }
                    ?.let {
                        if (eventJson != null && event?.code != null && it.eventCodes.contains(
                                event.code
                            )
                        ) {
                            getValueByPath(eventJson, condition.path)
                        } else null
                    }

                // With no audience state set, backend conditions yield null and the experiment
                // fails.
                ConditionType.BACKEND -> audienceState?.let { tempState ->
                    val audienceJson = JSONObject()
                    audienceJson.accumulate("displayDiagonal", tempState.displayDiagonal)
                    audienceJson.accumulate("country", tempState.country)
                    audienceJson.accumulate("language", tempState.language)
                    audienceJson.accumulate("source", tempState.source)
                    audienceJson.accumulate("level", tempState.userLevel)
                    // The people JSON is stored as a nested object so a condition path can reach
                    // into it.
                    audienceJson.accumulate("pl", JSONObject(tempState.people.json))

                    audienceJson.accumulate("payingUser", tempState.isPayingUser)
                    audienceJson.accumulate("lifetime", tempState.lifetime)
                    audienceJson.accumulate("created", tempState.created)
                    audienceJson.accumulate("firstVersion", tempState.firstVersion)
                    audienceJson.accumulate("newUser", tempState.isNewUser)
                    audienceJson.accumulate("pCapacity", tempState.payingCapacity)
                    audienceJson.accumulate("pCount", tempState.paymentsCount)
                    audienceJson.accumulate("pSum", tempState.paymentsSum)
                    audienceJson.accumulate("sbsCount", tempState.subscriptionPaymentsCount)
                    audienceJson.accumulate("sbsSum", tempState.subscriptionPaymentsSum)
                    audienceJson.accumulate("sbsStatus", tempState.subscriptionStatus)
                    audienceJson.accumulate("channel", tempState.channel)
                    audienceJson.accumulate("campaign", tempState.campaign)

                    // When the key names no field, the path's first element is read as a top-level
                    // field, so key x with path country returns the country value. Otherwise the
                    // key's value must be an object, which is walked by the full path; a scalar
                    // under the key, such as country, gives null.
                    if (audienceJson.isNull(condition.key))
                        condition.path.firstOrNull()?.let {
                            if (audienceJson.isNull(it)) null else audienceJson.get(it)
                        }
                    else
                        audienceJson.get(condition.key).let {
                            if (it is JSONObject) getValueByPath(it, condition.path) else null
                        }
                }
            }
            // Returns from the whole function, not just this condition.
            if (actualVal == null) return null
            // A path containing firstVersion wraps the value as a Version so the comparison uses
            // version order. The expected value is always passed as a string.
            if (!compareValue(
                    condition.comparison.operator, condition.comparison.value.toString(),
                    if (condition.path.contains("firstVersion")) Version(actualVal.toString()) else actualVal
                )
            ) return null
            // Local conditions are evaluated again on every event; only backend results are
            // cached.
            if (condition.type == ConditionType.BACKEND) condition.checked = true
        }
        // Reached when every unchecked condition passed, including when there are none.
        return experiment.experimentId
    }

    // Follows the path through nested objects; stops at the first value that is not an object.
    private fun getValueByPath(jsonObject: JSONObject, jsonPath: List<String>): Any? {
        // An empty path returns the object itself.
        var result: Any? = jsonObject
        jsonPath.forEach {
            if (result is JSONObject) {
                // A missing key, or one holding JSON null, ends the lookup with null.
                if ((result as JSONObject).isNull(it)) return null
                result = (result as JSONObject).get(it)
                return@forEach
            }
            // For example, with a then b then c over {"a":{"b":5}}, the walk returns 5.
            return result
        }
        return result
    }

    /**
     * The runtime type of actualValue picks the branch, and the expected string is converted to
     * match it. An unknown operator or unsupported type gives false. Ordering operators accept
     * only numbers and versions, so a String compared with > is false.
     */
    private fun compareValue(operator: String, value: String, actualValue: Any): Boolean {
        var result = false
        try {
            // A failed conversion throws before result is assigned, leaving false. For example,
            // Int 5 with == and value 5.0 makes toInt throw NumberFormatException.
            result = when (operator) {
                "==" -> {
                    when (actualValue) {
                        is Int -> actualValue == value.toInt()
                        is Long -> actualValue == value.toLong()
                        is Double -> actualValue == value.toDouble()
                        is String -> actualValue == value
                        is Version -> VersionComparator.compare(actualValue.version, value) == 0
                        else -> false
                    }
                }

                "!=" -> {
                    when (actualValue) {
                        is Int -> actualValue != value.toInt()
                        is Long -> actualValue != value.toLong()
                        is Double -> actualValue != value.toDouble()
                        is String -> actualValue != value
                        is Version -> VersionComparator.compare(actualValue.version, value) != 0
                        else -> false
                    }
                }

                ">" -> {
                    when (actualValue) {
                        is Int -> actualValue > value.toInt()
                        is Long -> actualValue > value.toLong()
                        is Double -> actualValue > value.toDouble()
                        is Version -> VersionComparator.compare(actualValue.version, value) == 1
                        else -> false
                    }
                }

                ">=" -> {
                    when (actualValue) {
                        is Int -> actualValue >= value.toInt()
                        is Long -> actualValue >= value.toLong()
                        is Double -> actualValue >= value.toDouble()
                        is Version -> VersionComparator.compare(actualValue.version, value) == 1 ||
                                VersionComparator.compare(actualValue.version, value) == 0
                        else -> false
                    }
                }

                "<" -> {
                    when (actualValue) {
                        is Int -> actualValue < value.toInt()
                        is Long -> actualValue < value.toLong()
                        is Double -> actualValue < value.toDouble()
                        is Version -> VersionComparator.compare(actualValue.version, value) == -1
                        else -> false
                    }
                }

                "<=" -> {
                    when (actualValue) {
                        is Int -> actualValue <= value.toInt()
                        is Long -> actualValue <= value.toLong()
                        is Double -> actualValue <= value.toDouble()
                        is Version -> VersionComparator.compare(actualValue.version, value) == -1 ||
                                VersionComparator.compare(actualValue.version, value) == 0
                        else -> false
                    }
                }

                "IN" -> {
                    // The expected value must be a JSON array text. For example, actual DE with
                    // value ["DE","FR"] is true, and a malformed array text throws and is logged.
                    when (actualValue) {
                        is Boolean -> false
                        is Int -> JSONArray(value).contains(actualValue)
                        is Long -> JSONArray(value).contains(actualValue)
                        is Double -> JSONArray(value).contains(actualValue)
                        is String -> JSONArray(value).contains(actualValue)
                        is JSONArray -> JSONArray(value).contains(actualValue)
                        is Version -> JSONArray(value).contains(actualValue)
                        else -> false
                    }
                }

                "NOT IN" -> {
                    // This is not a plain negation of IN: Booleans and unsupported types are still
                    // false.
                    when (actualValue) {
                        is Boolean -> false
                        is Int -> !JSONArray(value).contains(actualValue)
                        is Long -> !JSONArray(value).contains(actualValue)
                        is Double -> !JSONArray(value).contains(actualValue)
                        is Version -> !JSONArray(value).contains(actualValue)
                        is String -> !JSONArray(value).contains(actualValue)
                        is JSONArray -> !JSONArray(value).contains(actualValue)
                        else -> false
                    }
                }

                "boolean" -> {
                    // Kotlin's toBoolean is true only for true in any letter case, so an expected
                    // value of yes matches only an actual false.
                    when (actualValue) {
                        is Boolean -> actualValue == value.toBoolean()
                        else -> false
                    }
                }
                else -> false
            }
        } catch (e: Exception) {
            // The exception is logged and the condition counts as not met.
            Logger.error("compare", e)
        }
        return result
    }
}

// For an array value, true when any element of this array is found in that array. Numbers are
// equal by value whatever their boxed type, and a Version by the version order.
fun <T> JSONArray.contains(value: T): Boolean {
    // An empty array gives false.
    var result = false
    for (i in 0 until this.length()) {
        // A String equals only a String element with the same text.
        result = if (value is String)
            get(i) == value
        else if (value is JSONArray)
            value.contains(get(i))
        else if (value is Number)
            get(i).let { it is Number && it.toDouble() == value.toDouble() }
        else if (value is Version)
            // The element is turned into a string before the version comparison, so a Double
            // element 1.2 compares as 1.2.
            VersionComparator.compare(value.version, get(i).toString()) == 0
        else
            get(i) == value
        // Stops at the first match.
        if (result) break
    }
    return result
}

/**
 * Returns a new list and leaves the receiver unchanged. Kotlin prefers member functions, so on a
 * variable typed MutableList the member add runs instead of this.
 */
fun <T> List<T>.add(value: T): List<T> {
    val list = this.toMutableList()
    list.add(value)
    return list
}
