/*
 * Declares the active user's people card: reading, setting, incrementing and unsetting parameters
 * by key, and clearing or sending the card. Three callbacks report card changes. getValue passes
 * its result to a handler instead of returning it.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import people.PeopleParameter

/**
 * The active user's people card.
 */
internal interface IPeopleService {
    var onFilledCustomParams: (() -> Unit)?

    var onClearedCard: (() -> Unit)?

    var peopleCardIsChanged: (() -> Unit)?

    val isNeedToSend: Boolean

    val isNeedToClear: Boolean

    fun getParameters(needFullCard: Boolean): MutableMap<String, PeopleParameter>

    fun clearChangedKeys()

    fun removeNulls()

    fun setValue(key: String, parameter: PeopleParameter)

    fun getValue(key: String, handler: (PeopleParameter?) -> Unit)

    fun increment(key: String, value: PeopleParameter)

    fun unset(properties: MutableList<String>)

    fun clearUser()

    fun sendPeopleCard()

    fun clearCustomParams()

    fun getCustomKeyParamsCount(): Int

    fun unmarkUpdated()

    fun unmarkCleared()

    fun removeInactiveUsers(users: List<User>)
}
