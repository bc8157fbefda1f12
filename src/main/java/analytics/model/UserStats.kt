/*
 * Mutable set of optional per-user statistics kept as an analytics entity: creation, first
 * version, payment and subscription totals, channel and campaign. Every field defaults to null.
 * toString, hashCode and equals each walk all eleven fields in the same declaration order. A new
 * field has to be added to all three to keep printing, hashing and comparison in step.
 */
package analytics.model

class UserStats(
    var created: Long? = null,

    /**
     * Whether this user is new
     */
    var isNewUser:Boolean? = null,

    /** First version */
    var firstVersion: String? = null,

    var payingCapacity: Long? = null,

    /**
     * Total number of payments made
     */
    var paymentsCount:Long? = null,

    /**
     * Total amount of payments made
     */
    var paymentsSum: Double? = null,

    /**
     * Total number of subscription payments made
     */
    var subscriptionPaymentsCount: Long? = null,

    /**
     * Total amount of subscription payments
     */
    var subscriptionPaymentsSum: Double? = null,

    /**
     * User current subscription status
     */
    var subscriptionStatus: Long? = null,

    var channel:Long? = null,

    var campaign: Long? = null
) : AnalyticsEntity() {
    /**
     * Emits one tab-indented name: value line for each non-null field, so an object with only
     * created 5 and paymentsCount 2 prints exactly two lines.
     */
    override fun toString(): String {
        val buffer = StringBuffer()
        if (created != null) {
            buffer.append("\tcreated: $created\n")
        }
        if (isNewUser != null) {
            buffer.append("\tisNewUser: $isNewUser\n")
        }
        
        if (firstVersion != null) {
            buffer.append("\tfirstVersion: $firstVersion\n")
        }
        
        if (payingCapacity != null) {
            buffer.append("\tpayingCapacity: $payingCapacity\n")
        }
        if (paymentsCount != null) {
            buffer.append("\tpaymentsCount: $paymentsCount\n")
        }
        if (paymentsSum != null) {
            buffer.append("\tpaymentsSum: $paymentsSum\n")
        }
        if (subscriptionPaymentsCount != null) {
            buffer.append("\tsubscriptionPaymentsCount: $subscriptionPaymentsCount\n")
        }
        if (subscriptionPaymentsSum != null) {
            buffer.append("\tsubscriptionPaymentsSum: $subscriptionPaymentsSum\n")
        }
        if (subscriptionStatus != null) {
            buffer.append("\tsubscriptionStatus: $subscriptionStatus\n")
        }
        if (channel != null) {
            buffer.append("\tchannel: $channel\n")
        }
        if (campaign != null) {
            buffer.append("\tcampaign: $campaign\n")
        }
        // When no field is set the buffer is empty, and the fixed text Empty failed is returned
        // rather than an empty string.
        return if (buffer.length == 0) {
            "Empty failed"
            } else {
            buffer.toString()
        }
    }

    /**
     * Classic 31-multiplier fold in which each null field contributes 0; with only created set to
     * 1, the result is 1 multiplied by 31 ten times, once per later field.
     */
    override fun hashCode(): Int {
        var result = created.hashCode()
        result = 31 * result + isNewUser.hashCode()
        result = 31 * result + firstVersion.hashCode()
        result = 31 * result + payingCapacity.hashCode()
        result = 31 * result + paymentsCount.hashCode()
        result = 31 * result + paymentsSum.hashCode()
        result = 31 * result + subscriptionPaymentsCount.hashCode()
        result = 31 * result + subscriptionPaymentsSum.hashCode()
        result = 31 * result + subscriptionStatus.hashCode()
        result = 31 * result + channel.hashCode()
        result = 31 * result + campaign.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // The identity shortcut returns true before any field is read.
        if (this === other) return true
        // The runtime class check rejects null and subclasses, which makes the cast below safe to
        // perform.
        if (javaClass != other?.javaClass) return false
        
        other as UserStats
        
        // Fields are compared one by one and the first mismatch returns false; two nulls in the
        // same field count as equal.
        if (created != other.created) return false
        if (isNewUser != other.isNewUser) return false
        if (firstVersion != other.firstVersion) return false
        if (payingCapacity != other.payingCapacity) return false
        if (paymentsCount != other.paymentsCount) return false
        if (paymentsSum != other.paymentsSum) return false
        if (subscriptionPaymentsCount != other.subscriptionPaymentsCount) return false
        if (subscriptionPaymentsSum != other.subscriptionPaymentsSum) return false
        if (subscriptionStatus != other.subscriptionStatus) return false
        if (channel != other.channel) return false
        if (campaign != other.campaign) return false
        
        return true
    }
}
