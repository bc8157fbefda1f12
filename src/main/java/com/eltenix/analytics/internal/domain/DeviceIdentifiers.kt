/*
 * Holds one row of device and user identifiers tied to a project, with an optional previous device
 * identifier, user IDs and their timestamp. toList turns the properties into named event
 * parameters. updateData merges incoming parameters into that list and copies them back onto the
 * properties. The companion's init rebuilds an instance from selected records whose columns are
 * named by columnsTypes. idKey defaults to -1 until updateKey sets it.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import app.event.query.NullableLongType
import app.event.query.NullableTextType
import app.event.query.EventValue
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import app.event.query.SelectRecords

/**
 * DeviceIdentifiers Db Model
 *
 * @property deviceIdentifier  Device identifier
 * @property previousDeviceIdentifier  Previous device identifier, null if none
 * @property eltenixId User ID
 * @property crossPlatformEltenixId Cross-platform user ID
 * @property eltenixIdTimestamp Timestamp of the user ID
 * @property uuid UUID
 */
data class DeviceIdentifiers(
    override var idKey: Long = -1,
    var projectId: Long,
    var deviceIdentifier: String,
    var previousDeviceIdentifier: String? = null,
    var eltenixId: Long? = null,
    var crossPlatformEltenixId: Long? = null,
    var eltenixIdTimestamp: Long? = null,
    var uuid: String
) : DbModel() {

    /**
     * Nullable properties use the OrNull value variants, so a null previous identifier or user ID
     * still yields an entry; the list always has seven entries and never includes idKey.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", EventValue.LongValue(projectId)),
        EventParam("deviceIdentifier", EventValue.StringValue(deviceIdentifier)),
        EventParam(
            "previousDeviceIdentifier",
            EventValue.StringOrNullValue(previousDeviceIdentifier)
        ),
        EventParam("eltenixId", EventValue.LongOrNullValue(eltenixId)),
        EventParam(
            "crossPlatformEltenixId",
            EventValue.LongOrNullValue(crossPlatformEltenixId)
        ),
        EventParam("eltenixIdTimestamp", EventValue.LongOrNullValue(eltenixIdTimestamp)),
        EventParam("uuid", EventValue.StringValue(uuid))
    )

    /**
     * Works on a fresh copy built by toList: each incoming parameter overwrites the entry with the
     * same name when the values differ, and names not in the list are ignored. With duplicate
     * names the last one wins, e.g. eltenixId 5 then 7 leaves 7.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val current = toList()
        for (new in eventParams) {
            val param = current.firstOrNull { old ->
                old.name == new.name && old.value != new.value
            }
            param?.value = new.value
        }

        // Copies every entry back, including untouched ones; each cast requires the incoming value
        // to use the same EventValue variant that toList built, or the cast throws.
        current.containsName("projectId")?.apply { this@DeviceIdentifiers.projectId = (this.value as EventValue.LongValue).value }
        current.containsName("deviceIdentifier")?.apply { this@DeviceIdentifiers.deviceIdentifier = (this.value as EventValue.StringValue).value }
        current.containsName("previousDeviceIdentifier")?.apply { this@DeviceIdentifiers.previousDeviceIdentifier = (this.value as EventValue.StringOrNullValue).value }
        current.containsName("eltenixId")?.apply { this@DeviceIdentifiers.eltenixId = (this.value as EventValue.LongOrNullValue).value }
        current.containsName("crossPlatformEltenixId")?.apply { this@DeviceIdentifiers.crossPlatformEltenixId = (this.value as EventValue.LongOrNullValue).value }
        current.containsName("eltenixIdTimestamp")?.apply { this@DeviceIdentifiers.eltenixIdTimestamp = (this.value as EventValue.LongOrNullValue).value }
        current.containsName("uuid")?.apply { this@DeviceIdentifiers.uuid = (this.value as EventValue.StringValue).value }
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    companion object {
        /**
         * Reads each column by name and casts it to the variant that toList uses; _id becomes
         * idKey, and a value of another variant makes its cast throw.
         */
        fun init(records: SelectRecords): DbModel = DeviceIdentifiers(
            (records.findValue("_id") as EventValue.LongValue).value,
            (records.findValue("projectId") as EventValue.LongValue).value,
            (records.findValue("deviceIdentifier") as EventValue.StringValue).value,
            (records.findValue("previousDeviceIdentifier") as EventValue.StringOrNullValue).value,
            (records.findValue("eltenixId") as EventValue.LongOrNullValue).value,
            (records.findValue("crossPlatformEltenixId") as EventValue.LongOrNullValue).value,
            (records.findValue("eltenixIdTimestamp") as EventValue.LongOrNullValue).value,
            (records.findValue("uuid") as EventValue.StringValue).value
        )

        /**
         * Column names match those read by init, with _id first; the list is rebuilt on each
         * access.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", LongType),
                SelectParameter("projectId", LongType),
                SelectParameter("deviceIdentifier", TextType),
                SelectParameter("previousDeviceIdentifier", NullableTextType),
                SelectParameter("eltenixId", NullableLongType),
                SelectParameter("crossPlatformEltenixId", NullableLongType),
                SelectParameter("eltenixIdTimestamp", NullableLongType),
                SelectParameter("uuid", TextType)
            )
    }
}
