/*
 * Wraps a gender enum value as a people parameter.
 */
package people

import com.eltenix.analytics.external.people.DTDGender

internal data class PeopleParameterGender(
    var value: DTDGender
) : PeopleParameter()
