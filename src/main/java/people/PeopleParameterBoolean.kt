/*
 * Wraps a true/false flag as a people parameter.
 */
package people

internal data class PeopleParameterBoolean(
    var value: Boolean
) : PeopleParameter()
