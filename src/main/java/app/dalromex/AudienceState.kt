package app.dalromex

import people.PeopleEvent

/**
 * Only the constructor properties take part in the generated equals, hashCode and copy; the
 * mutable fields below are left out of all three.
 */
internal data class AudienceState(
     val displayDiagonal: Double,
     val country: String?,
     val language: String?,
     val source: String?,
     val userLevel: Int,
     val people: PeopleEvent,
) {
     var flagged: Boolean = false
     var firstLong: Long? = null
     var secondLong: Long? = null
     var stringValue: String? = null
     var booleanValue: Boolean? = null
     var thirdLong: Long? = null
     var fourthLong: Long? = null
     var doubleValue: Double? = null
     var fifthLong: Long? = null
     var secondDouble: Double? = null
     var sixthLong: Long? = null
     var seventhLong: Long? = null
     var eighthLong: Long? = null
}
