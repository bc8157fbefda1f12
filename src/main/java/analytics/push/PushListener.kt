/*
 * Callbacks for push token updates, received pushes and opened pushes.
 */
package analytics.push

interface PushListener {
    fun pushToken(token: String, allowed: Boolean)
    fun pushReceive(id: Long, progressValue: Int)
    fun pushOpened(id: Long, buttonId: Int, buttonName: String?)
}
