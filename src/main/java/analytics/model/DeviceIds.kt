/*
 * Carries up to three optional device identifier values as an analytics entity. It gives them
 * value-based equality, hashing and a debug text form that lists only the fields that are set.
 */
package analytics.model

class DeviceIds(
    val eltenixId: Long? = null,

    val crossPlatformEltenixId: Long? = null,

    val eltenixIdTimestamp: Long? = null,

) : AnalyticsEntity() {
    /**
     * Appends one tab-indented line per non-null field, in declaration order; with all three null
     * the buffer stays empty and the fixed text Empty failed is returned instead.
     */
    override fun toString(): String {
        val buffer = StringBuffer()
        if (eltenixId != null) {
            buffer.append("\teltenixId: $eltenixId\n")
        }
        if (crossPlatformEltenixId != null) {
            buffer.append("\tcrossPlatformEltenixId: $crossPlatformEltenixId\n")
        }
        if (eltenixIdTimestamp != null) {
            buffer.append("\teltenixIdTimestamp: $eltenixIdTimestamp\n")
        }
        return if (buffer.length == 0) {
            "Empty failed"
            } else {
            buffer.toString()
        }
    }

    override fun hashCode(): Int {
        // A null field hashes to 0, so with eltenixId 1 and the other two null the result goes 1,
        // then 31, then 961.
        var result = eltenixId.hashCode()
        result = 31 * result + crossPlatformEltenixId.hashCode()
        result = 31 * result + eltenixIdTimestamp.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes rejects null and means an instance of any subclass never
        // equals a plain DeviceIds.
        if (javaClass != other?.javaClass) return false
        
        other as DeviceIds
        
        if (eltenixId != other.eltenixId) return false
        if (crossPlatformEltenixId != other.crossPlatformEltenixId) return false
        if (eltenixIdTimestamp != other.eltenixIdTimestamp) return false
        
        return true
    }
}
