package people

/**
 * fromJson yields this for both Int and Long JSON numbers.
 */
internal data class PeopleParameterLong(
    var value: Long
) : PeopleParameter()
