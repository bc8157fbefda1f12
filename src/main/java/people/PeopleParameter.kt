/*
 * Declares the sealed parameter type, plus helpers that read any parameter as a double, a long or
 * a raw value.
 */
package people

sealed class PeopleParameter

/**
 * Returns a new object on each call. Non-numeric parameters, including empty, give 0.0.
 */
internal fun PeopleParameter.asDouble(): PeopleParameterDouble {
    return when (this) {
        is PeopleParameterDouble -> PeopleParameterDouble(value)
        is PeopleParameterLong -> PeopleParameterDouble(value.toDouble())
        else -> PeopleParameterDouble(0.0)
    }
}

/**
 * Doubles are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Non-numeric parameters give
 * 0.
 */
internal fun PeopleParameter.asLong(): PeopleParameterLong {
    return when (this) {
        is PeopleParameterDouble -> PeopleParameterLong(value.toLong())
        is PeopleParameterLong -> PeopleParameterLong(value)
        else -> PeopleParameterLong(0)
    }
}

/**
 * An empty parameter gives null whatever its value field holds.
 */
fun PeopleParameter.getRawValue(): Any? {
    return when (this) {
        is PeopleParameterString -> value
        is PeopleParameterBoolean -> value
        is PeopleParameterGender -> value
        is PeopleParameterLong -> value
        is PeopleParameterDouble -> value
        is PeopleParameterEmpty -> null
    }
}
