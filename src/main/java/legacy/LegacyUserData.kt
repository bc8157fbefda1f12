package legacy

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the older SDK's deserialized user storages (UsersStorages and its DataStorage per user)
 * by field name, and gathers what the migration carries over as one JSON object.
 *
 * @param key the application key the legacy files belong to
 */
internal class LegacyUserData(val key: String, val context: Context) {

    val userData = UserData()

    /**
     * The active user's storage in the map of user id to DataStorage, or null.
     */
    fun extractUser(mapOfUsers: Any, currentUser: Any?): Any? = (mapOfUsers as? Map<*, *>)?.get(currentUser)

    /**
     * Copies one DataStorage: user id, level, device id, tutorial steps, transaction ids and the
     * user card (gender is kept as its int code).
     */
    fun storeUser(user: Any) {
        val data = userData.allData
        (user.field("userId") as? String)?.takeIf { it.isNotEmpty() }?.let { data.put("userId", it) }
        (user.field("level") as? Int)?.let { data.put("level", it) }
        ((user.field("userUdid") as? String) ?: userData.savedUdid)?.takeIf { it.isNotEmpty() }
            ?.let { data.put("deviceId", it) }
        (user.field("sessionIds") as? Collection<*>)?.let { data.put("tutorCompletedSteps", JSONArray(it)) }
        (user.field("payingIds") as? Collection<*>)?.let { data.put("transactionIds", JSONArray(it)) }
        (user.field("playerPreferences")?.field("values") as? Map<*, *>)?.takeIf { it.isNotEmpty() }
            ?.let { data.put("userCard", JSONObject(it)) }
    }

    class UserData {
        var activeUser: Any? = null
            private set
        private var trackingStatus: Int? = null
        internal var savedUdid: String? = null
            private set

        /**
         * Everything gathered so far; "trackingAvailable" follows the tracking status.
         */
        val allData = JSONObject()

        fun takeActiveUser(storage: Any) {
            activeUser = storage.field("activeUserId")
            // Saved as "current:previous".
            savedUdid = (storage.field("savedUdids") as? String)?.split(":")?.firstOrNull()
        }

        fun activeUserIsNull(): Boolean = activeUser == null

        fun trackingStatusIsNull(): Boolean = trackingStatus == null

        /**
         * The older SDK stores 0 for available and 1 for disabled.
         */
        fun takeTrackingStatus(status: Int) {
            trackingStatus = status
            allData.put("trackingAvailable", status == 0)
        }
    }
}

private fun Any.field(name: String): Any? = try {
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
} catch (e: NoSuchFieldException) {
    null
}
