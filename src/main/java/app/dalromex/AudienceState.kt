/*
 * Carries one audience snapshot: device, locale, source, level and people data fixed at
 * construction, with payment, subscription and attribution fields assigned afterwards.
 */
package app.dalromex

import people.PeopleEvent

internal data class AudienceState(
     val displayDiagonal: Double,
     val country: String?,
     val language: String?,
     val source: String?,
     val userLevel: Int,
     val people: PeopleEvent,
) {
     /**
      * Body properties stay out of the generated equals, hashCode and copy.
      */
     var isPayingUser: Boolean = false
     var lifetime: Long? = null
     var created: Long? = null
     var firstVersion: String? = null
     var isNewUser: Boolean? = null
     var payingCapacity: Long? = null
     var paymentsCount: Long? = null
     var paymentsSum: Double? = null
     var subscriptionPaymentsCount: Long? = null
     var subscriptionPaymentsSum: Double? = null
     var subscriptionStatus: Long? = null
     var channel: Long? = null
     var campaign: Long? = null
}
