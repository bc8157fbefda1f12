/*
 * Mutable holder for an optional country whose text form, hash and equality all depend only on
 * that one value.
 */
package analytics.model

class UserProperties(
    var country: String? = null
) {
    override fun toString(): String {
        return "UserProperties(country=$country)"
    }

    /**
     * A null country hashes to 0, and equals treats two null countries as equal, so both stay
     * consistent.
     */
    override fun hashCode(): Int {
        return country.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        
        other as UserProperties
        
        if (country != other.country) return false
        
        return true
    }
}
