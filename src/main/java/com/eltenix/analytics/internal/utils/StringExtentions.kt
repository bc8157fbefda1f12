/*
 * String helpers that shift each character up by one or detect all-zero ids.
 */
package com.eltenix.analytics.internal.utils

fun String.offsetCharacterByOne(): String {
    // For example, "abc" folds to "bcd".
    return this.fold("") { acc, c ->
        acc + c.plus(1)
    }
}

fun String.isInvalidAdvertisingId(): Boolean = this.replace("-", "").all {
    it == '0'
}
