package com.eltenix.analytics.internal.storage

/**
 * Returns the first param with this name, or null when there is none.
 */
fun List<EventParam>.containsName(name: String): EventParam? = firstOrNull { it.name == name }

/**
 * The same lookup in call form; JvmName keeps it apart from the extension on the JVM.
 */
@JvmName("containsNameIn")
fun containsName(params: List<EventParam>, name: String): EventParam? = params.containsName(name)
