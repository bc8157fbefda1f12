package com.eltenix.analytics.internal.storage

import app.event.query.EventValue

/**
 * One named column value of a stored row. value is a var, so a model's updateData can merge an
 * incoming value into the list that its toList built.
 */
data class EventParam(val name: String, var value: EventValue)
