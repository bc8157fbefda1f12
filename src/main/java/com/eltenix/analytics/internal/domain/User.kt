/*
 * One user of a project (table users): ids, level, session and activity times, and flags.
 * balanceIsSent and isNew live in memory only; every other property is a column.
 */
package com.eltenix.analytics.internal.domain

import app.event.query.NullableLongType
import app.event.query.NullableTextType
import app.event.query.EventValue
import app.event.query.BoolType
import app.event.query.LongType
import app.event.query.SelectParameter
import app.event.query.SelectRecords
import app.event.query.IntType
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName

/**
 * isNew is a constructor parameter but has no column. It defaults to true for a user built in
 * code, and init sets it to false for one read back. balanceIsSent is declared in the body, so it
 * is left out of equals, hashCode and copy, and copy() gives false. resourceAggregationEnable is
 * stored under the column name isResourceAggregationEnable.
 */
data class User(
    override var idKey: Long = -1,
    var projectId: Long,
    var userId: String? = null,
    var previousUserId: String? = null,
    var level: Int = 1,
    var sessionId: Long? = null,
    var lastForegroundTime: Long? = null,
    var lastBackgroundTime: Long? = null,
    var isDefaultUser: Boolean = false,
    var resourceAggregationEnable: Boolean = false,
    var isNew: Boolean = true
) : DbModel() {

    /**
     * Whether the balance was sent for this user in this launch.
     */
    var balanceIsSent: Boolean = false

    /**
     * Gives every column except _id, under the names in columnsTypes. isNew and balanceIsSent have
     * no entry, so updateData cannot set them.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", EventValue.LongValue(projectId)),
        EventParam("level", EventValue.IntValue(level)),
        EventParam("sessionId", EventValue.LongOrNullValue(sessionId)),
        EventParam("userId", EventValue.StringOrNullValue(userId)),
        EventParam("previousUserId", EventValue.StringOrNullValue(previousUserId)),
        EventParam("lastForegroundTime", EventValue.LongOrNullValue(lastForegroundTime)),
        EventParam("lastBackgroundTime", EventValue.LongOrNullValue(lastBackgroundTime)),
        EventParam("isDefaultUser", EventValue.BooleanValue(isDefaultUser)),
        EventParam("isResourceAggregationEnable", EventValue.BooleanValue(resourceAggregationEnable))
    )

    /**
     * Merges the incoming values into a fresh toList and copies every entry back.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // Starts from the current values, so properties the update does not name keep theirs.
        val current = toList()
        for (new in eventParams) {
            // Names not in the list, such as _id or isNew, take no value. If a name is given
            // twice, the last value wins.
            current.firstOrNull { old -> old.name == new.name && old.value != new.value }?.value = new.value
        }
        // projectId is cast to LongValue, so a LongOrNullValue for it throws ClassCastException.
        // The same holds on each line for its own subtype, and the lines already run stay applied.
        current.containsName("projectId")?.apply { this@User.projectId = (this.value as EventValue.LongValue).value }
        // level must be an IntValue; a LongValue for it fails the cast even when the number fits.
        current.containsName("level")?.apply { this@User.level = (this.value as EventValue.IntValue).value }
        current.containsName("sessionId")?.apply { this@User.sessionId = (this.value as EventValue.LongOrNullValue).value }
        current.containsName("userId")?.apply { this@User.userId = (this.value as EventValue.StringOrNullValue).value }
        current.containsName("previousUserId")?.apply { this@User.previousUserId = (this.value as EventValue.StringOrNullValue).value }
        current.containsName("lastForegroundTime")?.apply { this@User.lastForegroundTime = (this.value as EventValue.LongOrNullValue).value }
        current.containsName("lastBackgroundTime")?.apply { this@User.lastBackgroundTime = (this.value as EventValue.LongOrNullValue).value }
        current.containsName("isDefaultUser")?.apply { this@User.isDefaultUser = (this.value as EventValue.BooleanValue).value }
        // The incoming name must be isResourceAggregationEnable, not the property name. A param
        // named resourceAggregationEnable is dropped by the merge above.
        current.containsName("isResourceAggregationEnable")?.apply { this@User.resourceAggregationEnable = (this.value as EventValue.BooleanValue).value }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    /**
     * init reads the same names as columnsTypes and casts level to IntValue to match IntType.
     */
    companion object {
        /**
         * A stored user was created in an earlier launch, so isNew is false.
         */
        fun init(records: SelectRecords): DbModel = User(
            idKey = (records.findValue("_id") as EventValue.LongValue).value,
            projectId = (records.findValue("projectId") as EventValue.LongValue).value,
            level = (records.findValue("level") as EventValue.IntValue).value,
            sessionId = (records.findValue("sessionId") as EventValue.LongOrNullValue).value,
            userId = (records.findValue("userId") as EventValue.StringOrNullValue).value,
            previousUserId = (records.findValue("previousUserId") as EventValue.StringOrNullValue).value,
            lastForegroundTime = (records.findValue("lastForegroundTime") as EventValue.LongOrNullValue).value,
            lastBackgroundTime = (records.findValue("lastBackgroundTime") as EventValue.LongOrNullValue).value,
            isDefaultUser = (records.findValue("isDefaultUser") as EventValue.BooleanValue).value,
            resourceAggregationEnable = (records.findValue("isResourceAggregationEnable") as EventValue.BooleanValue).value,
            isNew = false
        )

        /**
         * This is a getter, so each call builds a new list. Its order differs from toList, which
         * has no _id.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", LongType),
                SelectParameter("projectId", LongType),
                SelectParameter("level", IntType),
                SelectParameter("sessionId", NullableLongType),
                SelectParameter("userId", NullableTextType),
                SelectParameter("previousUserId", NullableTextType),
                SelectParameter("lastForegroundTime", NullableLongType),
                SelectParameter("lastBackgroundTime", NullableLongType),
                SelectParameter("isDefaultUser", BoolType),
                SelectParameter("isResourceAggregationEnable", BoolType)
            )
    }
}
