/*
 * Wraps free text as a people parameter.
 */
package people

internal data class PeopleParameterString(
    var value: String
) : PeopleParameter()
