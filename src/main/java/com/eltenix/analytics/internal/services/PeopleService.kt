/*
 * Keeps a property card for the active user in a repository and records which keys changed since
 * the flags were last reset. Each public operation loads the card with loadUserCard, which inserts
 * an empty card if the user has none. It then changes the properties map and the changedKeys list,
 * and persists the card through saveCard. saveCard rewrites json, sets updated and fires
 * peopleCardIsChanged. Callers can read isNeedToSend, isNeedToClear and getParameters, then reset
 * state with clearChangedKeys, unmarkUpdated and unmarkCleared, which write the row without
 * setting updated again.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import app.event.query.ConditionOperator
import app.event.query.EventValue
import app.event.query.BoolType
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import people.PeopleCard
import people.PeopleParameter
import people.PeopleParameterDouble
import people.PeopleParameterEmpty
import people.PeopleParameterLong
import people.asDouble
import people.asLong
import people.getRawValue
import people.toJson
import reserved.ReservedKey

internal class PeopleService(
    private val stateManager: IStateManager,
    private val repository: IRepository,
) : IPeopleService {
    /**
     * sendPeopleCard only invokes this callback, so nothing happens while it is null.
     */
    override var onFilledCustomParams: (() -> Unit)? = null
    override var onClearedCard: (() -> Unit)? = null
    override var peopleCardIsChanged: (() -> Unit)? = null
    /**
     * Each read loads the card from the repository, so reading either flag can insert an empty
     * card for a user who has none yet.
     */
    override val isNeedToSend: Boolean get() = loadUserCard().updated
    override val isNeedToClear: Boolean get() = loadUserCard().cleared

    /**
     * With needFullCard false, only keys listed in changedKeys are returned, e.g. properties {a,
     * b} and changedKeys [b] give {b}. With true, the loaded card's own map is returned, and
     * changes to it are not stored unless the card is saved.
     */
    override fun getParameters(needFullCard: Boolean): MutableMap<String, PeopleParameter> {
        val card = loadUserCard()
        return if (needFullCard) card.properties
        else card.properties.filterKeys { card.changedKeys.contains(it) }.toMutableMap()
    }

    /**
     * Writes through repository.update rather than saveCard, so updated and json stay as they were
     * and peopleCardIsChanged is not fired.
     */
    override fun clearChangedKeys() {
        val card = loadUserCard()
        card.changedKeys.clear()
        repository.update(listOf(EventParam("_id", EventValue.LongValue(card.idKey))), card)
    }

    /**
     * Removes the empty markers that unset leaves behind. The keys are collected first so the map
     * is not changed while it is being iterated. Saving marks the card updated.
     */
    override fun removeNulls() {
        val card = loadUserCard()
        val keysEmpty = mutableListOf<String>()
        card.properties.forEach { if (it.value is PeopleParameterEmpty) keysEmpty.add(it.key) }
        keysEmpty.forEach { card.properties.remove(it) }
        saveCard(card)
    }

    override fun setValue(key: String, parameter: PeopleParameter) {
        val card = loadUserCard()
        // Setting a parameter equal to the stored one does nothing: the card is not saved and
        // updated is not set.
        if (card.properties[key] != parameter) {
            card.properties[key] = parameter
            // A key appears at most once in changedKeys, however often it is changed.
            if (!card.changedKeys.contains(key)) card.changedKeys.add(key)
            saveCard(card)
            Logger.info("Value [${parameter.getRawValue()}] for the key [$key] was set successfully", null)
        }
    }

    /**
     * The handler runs synchronously and gets null when the key is absent.
     */
    override fun getValue(key: String, handler: (PeopleParameter?) -> Unit) {
        val card = loadUserCard()
        handler(card.properties[key])
    }

    override fun increment(key: String, value: PeopleParameter) {
        val card = loadUserCard()
        val valueToIncrement = card.properties[key]
        // When the key is missing, the increment value is stored as is, whatever its type.
        if (valueToIncrement != null) {
            val isIntType = valueToIncrement is PeopleParameterLong
            val isDoubleType = valueToIncrement is PeopleParameterDouble
            val isIncrementDoubleType = value is PeopleParameterDouble
            val isIncrementLongType = value is PeopleParameterLong

            // On overflow the result is clamped to the limit of its type
            val newValue = when {
                (isDoubleType && isIncrementDoubleType) || (isIntType && isIncrementDoubleType) || (isDoubleType && isIncrementLongType) -> {
                    val incrementableValue = valueToIncrement.asDouble().value
                    val value = value.asDouble().value
                    val maxDouble = Double.MAX_VALUE
                    val minDouble = -Double.MAX_VALUE
                    // For a positive current value, maxv is the headroom to the maximum, e.g.
                    // current 10 leaves MAX_VALUE - 10. A value within it is added, a larger one
                    // clamps to MAX_VALUE.
                    val maxv = if (incrementableValue > 0) maxDouble.minus(incrementableValue) else minDouble.minus(incrementableValue)
                    val result = when {
                        incrementableValue > 0 && value <= maxv -> incrementableValue.plus(value)
                        incrementableValue > 0 && value > maxv -> {
                            Logger.error("[User Card] The incremented value [$key] is overflowing")
                            maxDouble
                        }
                        // For a current value of zero or below, the lower bound is -MAX_VALUE -
                        // current, e.g. current -5 gives -MAX_VALUE + 5. A smaller increment
                        // clamps to -MAX_VALUE.
                        value >= minDouble.minus(incrementableValue) -> incrementableValue.plus(value)
                        else -> {
                            Logger.error("[User Card] The incremented value [$key] is overflowing")
                            minDouble
                        }
                    }
                    PeopleParameterDouble(result)
                }
                isIntType && isIncrementLongType -> {
                    val incrementableValue = valueToIncrement.asLong().value
                    val value = value.asLong().value
                    val maxLong = Long.MAX_VALUE
                    val minLong = Long.MIN_VALUE
                    // Example: current Long.MAX_VALUE - 2 plus 5 gives maxv 2, and 5 > 2 clamps to
                    // Long.MAX_VALUE. For current -3 the bound is Long.MIN_VALUE + 3, so the
                    // subtraction itself cannot overflow.
                    val maxv = if (incrementableValue > 0) maxLong.minus(incrementableValue) else minLong.minus(incrementableValue)
                    val result = when {
                        incrementableValue > 0 && value <= maxv -> incrementableValue.plus(value)
                        incrementableValue > 0 && value > maxv -> {
                            Logger.error("[User Card] The incremented value [$key] is overflowing")
                            maxLong
                        }
                        value >= minLong.minus(incrementableValue) -> incrementableValue.plus(value)
                        else -> {
                            Logger.error("[User Card] The incremented value [$key] is overflowing")
                            minLong
                        }
                    }
                    PeopleParameterLong(result)
                }
                else -> {
                    Logger.error("[User Card] In the increment method an error has occurred: " + "\n\tValue [$valueToIncrement] type does not match the increment value [$value]", null)
                    null
                }
            }
            if (newValue != null) {
                card.properties[key] = newValue
                if (!card.changedKeys.contains(key)) card.changedKeys.add(key)
                Logger.info("[User Card] Value [${card.properties[key]}] for the key [$key] was successfully incremented", null)
            }
        } else {
            card.properties[key] = value
            if (!card.changedKeys.contains(key)) card.changedKeys.add(key)
            Logger.info("[User Card] Value [$value] for the key [$key] was set successfully")
        }
        // Saved on every path, including a type mismatch, so updated becomes true even when no
        // value changed.
        saveCard(card)
    }

    /**
     * Keys get an empty marker instead of being removed, so they stay in changedKeys and in the
     * card until removeNulls drops them.
     */
    override fun unset(properties: MutableList<String>) {
        val card = loadUserCard()
        properties.forEach { keyToUnset ->
            card.properties[keyToUnset] = PeopleParameterEmpty()
            if (!card.changedKeys.contains(keyToUnset)) card.changedKeys.add(keyToUnset)
        }
        Logger.info("[User Card] Properties for the key $properties was successfully unset", null)
        saveCard(card)
    }

    /**
     * Empties properties but leaves changedKeys as they are. The card is saved with cleared set
     * before onClearedCard runs.
     */
    override fun clearUser() {
        val card = loadUserCard()
        card.properties.clear()
        card.cleared = true
        saveCard(card)
        onClearedCard?.invoke()
        Logger.info("[User Card] All user data was successfully cleared")
    }

    override fun sendPeopleCard() {
        onFilledCustomParams?.invoke()
    }

    /**
     * Keeps only keys matching a ReservedKey value, ignoring case. It writes directly, so updated
     * and changedKeys are not touched, although peopleCardIsChanged still fires.
     */
    override fun clearCustomParams() {
        val card = loadUserCard()
        // Keep only the reserved keys
        card.properties = card.properties.filterKeys { key ->
            ReservedKey.values().any { it.value.equals(key, ignoreCase = true) }
        }.toMutableMap()
        card.json = card.properties.toJson()
        repository.update(listOf(EventParam("_id", EventValue.LongValue(card.idKey))), card)
        peopleCardIsChanged?.invoke()
    }

    /**
     * Counts keys that match no ReservedKey value, ignoring case.
     */
    override fun getCustomKeyParamsCount(): Int {
        val card = loadUserCard()
        return card.properties.filterKeys { key ->
            ReservedKey.values().none { it.value.equals(key, ignoreCase = true) }
        }.size
    }

    /**
     * Written directly because saveCard would set updated back to true.
     */
    override fun unmarkUpdated() {
        val card = loadUserCard()
        card.updated = false
        repository.update(listOf(EventParam("_id", EventValue.LongValue(card.idKey))), card)
    }

    override fun unmarkCleared() {
        val card = loadUserCard()
        card.cleared = false
        repository.update(listOf(EventParam("_id", EventValue.LongValue(card.idKey))), card)
    }

    /**
     * Loads every card and filters them in memory by the given users' ids. It builds one _id
     * criterion per matching card and skips the delete when nothing matches.
     */
    override fun removeInactiveUsers(users: List<User>) {
        val ids = users.map { it.idKey }
        val cards = repository.run {
            val selectColumns = listOf(
                SelectParameter("_id", LongType),
                SelectParameter("userId", LongType),
                SelectParameter("json", TextType),
                SelectParameter("changedKeys", TextType),
                SelectParameter("updated", BoolType),
                SelectParameter("cleared", BoolType),
            )
            getAll(selectColumns)
        }.map { it as PeopleCard }.filter { ids.contains(it.userId) }
        val criteria = cards.map { EventParam("_id", EventValue.LongValue(it.idKey)) }
        if (criteria.size != 0) repository.delete(cards, criteria, ConditionOperator.JEST_ONE)
    }

    /**
     * Reads all stored cards and returns the first whose userId equals the active user's idKey.
     * When none matches, a new card for that user is inserted and returned.
     */
    fun loadUserCard(): PeopleCard {
        val user = stateManager.activeUser
        return repository.run {
            val selectColumns = listOf(
                SelectParameter("_id", LongType),
                SelectParameter("userId", LongType),
                SelectParameter("json", TextType),
                SelectParameter("changedKeys", TextType),
                SelectParameter("updated", BoolType),
                SelectParameter("cleared", BoolType),
            )
            getAll(selectColumns)
        }.map { it as PeopleCard }.firstOrNull { it.userId == user.idKey } ?: PeopleCard(userId = user.idKey).also { peopleCard ->
            repository.insert(peopleCard)
        }
    }

    /**
     * The update matches on _id, so the card must come from loadUserCard, which gives it the idKey
     * of a stored row.
     */
    fun saveCard(card: PeopleCard) {
        card.json = card.properties.toJson()
        card.updated = true
        repository.update(listOf(EventParam("_id", EventValue.LongValue(card.idKey))), card)
        peopleCardIsChanged?.invoke()
    }
}
