/*
 * Stores a project id and an order id as a database model, converting between its fields and named
 * EventParam values. toList builds the params, updateData merges incoming params into them and
 * writes matched values back to the fields, and getModelColumnsTypes returns the column list from
 * a shared PaymentMarkColumns.
 */
package app.events

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import app.event.query.EventValue
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter

data class PaymentMark(
    override var idKey: Long,
    var projectId: Long,
    var orderId: String
) : DbModel() {

    override fun toList(): List<EventParam> {
        return mutableListOf<EventParam>().apply {
            add(EventParam(PROJECT_ID, EventValue.LongValue(projectId)))
            add(EventParam(ORDER_ID, EventValue.StringValue(orderId)))
        }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columns.getColumns()
    }

    /**
     * Incoming params whose names are not projectId or orderId are ignored, and a matching param
     * with an equal value leaves its field unchanged.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val old = toList()
        for (element in eventParams) {
            old.firstOrNull { it.name == element.name && it.value != element.value }?.value =
                element.value
        }
        // The casts expect projectId as a LongValue and orderId as a StringValue; a value of
        // another type throws ClassCastException.
        containsName(old, PROJECT_ID)?.also {
            projectId = (it.value as EventValue.LongValue).value
        }
        containsName(old, ORDER_ID)?.also {
            orderId = (it.value as EventValue.StringValue).value
        }
    }

    class PaymentMarkColumns {
        fun getColumns(): List<SelectParameter> {
            return mutableListOf<SelectParameter>().apply {
                add(SelectParameter("_id", LongType))
                add(SelectParameter(PROJECT_ID, LongType))
                add(SelectParameter(ORDER_ID, TextType))
            }
        }
    }

    companion object {
        /**
         * These names are shared by toList, updateData and the column list, so all three stay in
         * step through them.
         */
        private const val PROJECT_ID = "projectId"
        private const val ORDER_ID = "orderId"

        val columns = PaymentMarkColumns()
    }
}
