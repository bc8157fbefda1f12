/*
 * Stores a batch of report packages as a database row and also acts as an Event whose json wraps
 * every package as {"packages":[...]}. The row side works through EventParam lists. toList exposes
 * userId, packagesJson and uuid, and updateData writes incoming values back into those fields.
 * Columns describes the matching column types, with an extra _id column.
 */
package analytics.payload

import app.event.query.NullableTextType
import app.event.query.EventValue.LongValue
import app.event.query.EventValue.StringOrNullValue
import app.event.query.EventValue.StringValue
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import event.Event
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal class PackagesRecord(
    override var idKey: Long = -1L,
    var userId: Long = -1L,
    var packagesJson: String? = null,
    val packages: List<ReportPackage>,
    var uuid: String = UUID.randomUUID().toString()
) : DbModel(), Event {

    override val code: String get() = ""
    var storedJson: String? =null
    var identifiers: Identifiers? = null
    override val json: String
        get() {
            // Built from the packages list on every read; packagesJson and storedJson are not
            // consulted here.
            val packagesJsonArray = JSONArray()
            for (pack in packages){
                packagesJsonArray.put(PackageJsonMapper.toJson(pack))
            }
            val packagesJsonRecord = JSONObject()
            packagesJsonRecord.accumulate("packages", packagesJsonArray)

            return packagesJsonRecord.toString()
        }

    override fun updateData(eventParams: List<EventParam>) {
        // Copy changed values into the current params, then read them back into the fields
        val params = toList()
        // Only params whose name matches and whose value differs are overwritten, and names absent
        // from toList are ignored. Example: with userId -1 and an incoming userId LongValue(5),
        // the userId entry becomes 5, and the read-back below sets the field to 5.
        eventParams.forEach { eventParam ->
            val param = params.firstOrNull { it.name == eventParam.name && it.value != eventParam.value }
            param?.value = eventParam.value
        }

        var param = params.containsName("userId")
        param?.run {
            // The cast assumes the value has the type toList used; any other EventValue type
            // throws ClassCastException.
            userId = (param.value as LongValue).value
        }

        param = params.containsName("packagesJson")
        param?.run {
            packagesJson = (param.value as StringOrNullValue).value
        }

        param = params.containsName("uuid")
        param?.run {
            uuid = (param.value as StringValue).value
        }
    }

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", LongValue(userId)),
            EventParam("packagesJson", StringOrNullValue(packagesJson)),
            EventParam("uuid", StringValue(uuid))
        )
    }

    companion object {
        /**
         * One shared instance serves every record, since the column list does not depend on any
         * row.
         */
        private val columns = Columns()
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = columns.buildColumns()

    internal class Columns {
        fun buildColumns(): List<SelectParameter> {
            return listOf(SelectParameter("_id", LongType),
                          SelectParameter("userId", LongType),
                          SelectParameter("packagesJson", NullableTextType),
                          SelectParameter("uuid", TextType))
        }

    }
}
