/*
 * Stores one currency accrual for a user as a database row model. toList turns the fields into
 * named parameters, Columns lists the selectable columns with their types, and updateData applies
 * incoming parameters back onto the fields. The accrual type is saved as its numeric value. equals
 * and hashCode compare every field, idKey and timestamp included.
 */
package app.economy

import app.event.query.EventValue.LongValue
import app.event.query.EventValue.StringValue
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName

class CurrencyAccrualEvent(
        override var idKey: Long,
        override var userId: Long,
        val type: DTDAccrualType,
        var name: String,
        var amount: Long,
        var source: String,
        var timestamp: Long
) : DbModel(), IDeleteByUserId {

    /**
     * Yields six parameters in a fixed order; idKey is not among them, while the column list below
     * starts with "_id".
     */
    override fun toList(): List<EventParam> {
        return listOf(
                EventParam("userId", LongValue(userId)),
                EventParam("type", LongValue(type.value.toLong())),
                EventParam("name", StringValue(name)),
                EventParam("amount", LongValue(amount)),
                EventParam("source", StringValue(source)),
                EventParam("timestamp", LongValue(timestamp))
        )
    }

    class Columns {
        fun columns(): List<SelectParameter> {
            return listOf(
                    SelectParameter("_id", LongType),
                    SelectParameter("userId", LongType),
                    SelectParameter("type", LongType),
                    SelectParameter("name", TextType),
                    SelectParameter("amount", LongType),
                    SelectParameter("source", TextType),
                    SelectParameter("timestamp", LongType)
            )
        }
    }

    /**
     * One shared Columns instance serves every row, though each columns() call still builds a new
     * list.
     */
    companion object {
        val columns = Columns()
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columns.columns()
    }

    /**
     * Works on a fresh list from toList, so no field changes until the reassignments at the end.
     * Names that toList does not produce are ignored, and an entry whose value already matches is
     * skipped. Example: amount is 10 and eventParams holds ("amount", LongValue(50)); the amount
     * entry becomes 50 and amount is then set to 50.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // Take over changed values, then read them back into the fields
        val paramMap = toList()
        eventParams.forEach { eventParam ->
            paramMap.find {
                it.name == eventParam.name
                        && it.value != eventParam.value
            }?.value = eventParam.value
        }

        // Each cast assumes the incoming value has the matching kind, so a StringValue given for
        // userId, amount or timestamp makes the cast throw. type is never read back, so it keeps
        // its constructor value.
        containsName(paramMap, "userId")?.let {
            userId = (it.value as LongValue).value
        }
        containsName(paramMap, "name")?.let {
            name = (it.value as StringValue).value
        }
        containsName(paramMap, "amount")?.let {
            amount = (it.value as LongValue).value
        }
        containsName(paramMap, "source")?.let {
            source = (it.value as StringValue).value
        }
        containsName(paramMap, "timestamp")?.let {
            timestamp = (it.value as LongValue).value
        }
    }

    override fun toString(): String {
        return "\t\t \n" +
                "\tuserId:" + userId + "\n" +
                "\ttype:" + type + "\n" +
                "\tname:" + name + "\n" +
                "\tamount:" + amount + "\n" +
                "\tsource:" + source
    }

    /**
     * Folds the same seven fields that equals checks, multiplying by 31 at each step.
     */
    override fun hashCode(): Int {
        var result: Int = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + amount.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is CurrencyAccrualEvent) {
            return false
        }

        if (idKey != other.idKey) {
            return false
        }
        if (userId != other.userId) {
            return false
        }
        if (type != other.type) {
            return false
        }
        if (name != other.name) {
            return false
        }
        if (amount != other.amount) {
            return false
        }
        if (source != other.source) {
            return false
        }
        if (timestamp != other.timestamp) {
            return false
        }
        return true
    }
}
