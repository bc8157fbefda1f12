/*
 * Marks a parameter without a value, written to JSON as null.
 */
package people

internal data class PeopleParameterEmpty(
    var value: Any? = null
) : PeopleParameter()
