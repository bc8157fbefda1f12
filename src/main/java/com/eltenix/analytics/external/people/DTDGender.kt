package com.eltenix.analytics.external.people

/**
 * Gender of user.
 */
enum class DTDGender(val value: Long) {
    /**
     * getValue reports a stored gender by this number, not by its enum name.
     */
    Unknown(0),
    Male(1),
    Female(2)
}
