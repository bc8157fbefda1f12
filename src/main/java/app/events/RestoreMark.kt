/*
 * Stores a project id and a flag recording whether the restore event was already sent, as a
 * database model. toList turns the fields into named EventParam values, updateData merges incoming
 * params into that list and copies matched values back, and getModelColumnsTypes returns the
 * columns from a shared RestoreMarkColumns instance.
 */
package app.events

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import app.event.query.EventValue
import app.event.query.BoolType
import app.event.query.LongType
import app.event.query.SelectParameter

class RestoreMark(
    override var idKey: Long,
    var projectId: Long,
    var alreadySendRestoreEvent: Boolean
) : DbModel() {

    /**
     * A stored value is replaced only when an incoming param has the same name and a different
     * value. For example, an incoming alreadySendRestoreEvent BooleanValue(true) against a stored
     * false sets the flag to true, while unknown names change nothing.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val old = toList()
        for (element in eventParams) {
            old.firstOrNull { it.name == element.name && it.value != element.value }?.value =
                element.value
        }
        containsName(old, PROJECT_ID)?.also {
            projectId = (it.value as EventValue.LongValue).value
        }
        containsName(old, ALREADY_SEND_RESTORE_EVENT)?.also {
            // The cast expects a BooleanValue; a value of another type throws ClassCastException.
            alreadySendRestoreEvent = (it.value as EventValue.BooleanValue).value
        }
    }

    override fun toList(): List<EventParam> {
        return mutableListOf<EventParam>().apply {
            add(EventParam(PROJECT_ID, EventValue.LongValue(projectId)))
            add(
                EventParam(
                    ALREADY_SEND_RESTORE_EVENT,
                    EventValue.BooleanValue(alreadySendRestoreEvent)
                )
            )
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columns.getColumns()
    }

    class RestoreMarkColumns {
        fun getColumns(): List<SelectParameter> {
            return mutableListOf<SelectParameter>().apply {
                // Three columns are listed: _id and the two field names from the companion
                // constants.
                add(SelectParameter("_id", LongType))
                add(SelectParameter(PROJECT_ID, LongType))
                add(SelectParameter(ALREADY_SEND_RESTORE_EVENT, BoolType))
            }
        }
    }

    companion object {
        private const val PROJECT_ID = "projectId"
        private const val ALREADY_SEND_RESTORE_EVENT = "alreadySendRestoreEvent"

        /**
         * One shared column list instance serves every RestoreMark.
         */
        val columns = RestoreMarkColumns()
    }
}
