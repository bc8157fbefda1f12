/*
 * Wraps a floating-point number as a people parameter.
 */
package people

internal data class PeopleParameterDouble(
    var value: Double
) : PeopleParameter()
