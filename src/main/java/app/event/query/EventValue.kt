/*
 * Wraps each parameter value in its own case of a sealed type, so callers can branch on the case
 * with when and read a typed value field. The OrNull cases hold nullable values.
 */
package app.event.query

// toString prints the short type name and the value's field name, e.g. "Int(anInt=5)"
sealed class EventValue {
    data class IntValue(val value: Int) : EventValue() {
        override fun toString(): String = "Int(anInt=$value)"
    }
    data class LongValue(val value: Long) : EventValue() {
        override fun toString(): String = "Long(aLong=$value)"
    }
    /**
     * DoubleValue's value is a var, so it can be reassigned after creation, which also changes its
     * equals and hashCode.
     */
    data class DoubleValue(var value: Double) : EventValue() {
        override fun toString(): String = "Double(aDouble=$value)"
    }
    data class StringValue(val value: String) : EventValue() {
        override fun toString(): String = "String(string=$value)"
    }
    data class BooleanValue(val value: Boolean) : EventValue() {
        override fun toString(): String = "Boolean(aBoolean=$value)"
    }

    /**
     * appendSelection has no branch for IntOrNullValue, and readEventParams never creates one.
     */
    data class IntOrNullValue(var value: Int?) : EventValue() {
        override fun toString(): String = "IntOrNull(anInt=$value)"
    }
    data class LongOrNullValue(val value: Long?) : EventValue() {
        override fun toString(): String = "LongOrNull(aLong=$value)"
    }
    data class DoubleOrNullValue(var value: Double?) : EventValue() {
        override fun toString(): String = "DoubleOrNull(aDouble=$value)"
    }
    data class StringOrNullValue(val value: String?) : EventValue() {
        override fun toString(): String = "StringOrNull(string=$value)"
    }
}
