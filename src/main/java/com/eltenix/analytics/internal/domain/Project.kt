/*
 * One project per application key (table projects): the active user, tracking, application
 * versions, the SDK configuration (a JSON column) and migration and referral flags.
 */
package com.eltenix.analytics.internal.domain

import app.event.query.NullableLongType
import app.event.query.NullableTextType
import app.event.query.EventValue
import app.event.query.BoolType
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import app.event.query.SelectRecords
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName

/**
 * Only the constructor properties take part in the generated equals, hashCode, toString and copy.
 * configuration is declared in the body, so two projects that differ only in configuration compare
 * equal, and copy() starts the new object with the default configuration. idKey stays -1 until a
 * stored row supplies it through init.
 */
data class Project(
    override var idKey: Long = -1,
    var applicationKey: String,
    var activeUserId: Long? = null,
    var trackingAvailable: Boolean = true,
    var applicationBundle: String? = null,
    var applicationVersion: String? = null,
    var applicationBuildVersion: String? = null,
    var isReferralSent: Boolean = false,
    var savedTime: Long? = null,
    var categoriesVersion: Long? = null,
    var isMigrated: Boolean = false
) : DbModel() {

    /**
     * Stored as ConfigEntry.getJson(); the defaults until the backend sends a configuration.
     */
    internal var configuration: ConfigEntry = ConfigEntry.setDefaultConfiguration()

    /**
     * Gives every column except _id, each under the same name as in columnsTypes, with
     * configuration sent as its JSON text. updateData works on this list, so a name missing here
     * can never be updated, and _id in particular is never changed by updateData.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("applicationKey", EventValue.StringValue(applicationKey)),
        EventParam("activeUserId", EventValue.LongOrNullValue(activeUserId)),
        EventParam("trackingAvailable", EventValue.BooleanValue(trackingAvailable)),
        EventParam("applicationBundle", EventValue.StringOrNullValue(applicationBundle)),
        EventParam("applicationVersion", EventValue.StringOrNullValue(applicationVersion)),
        EventParam("applicationBuildVersion", EventValue.StringOrNullValue(applicationBuildVersion)),
        EventParam("configuration", EventValue.StringValue(configuration.getJson())),
        EventParam("isReferralSent", EventValue.BooleanValue(isReferralSent)),
        EventParam("savedTime", EventValue.LongOrNullValue(savedTime)),
        EventParam("categoriesVersion", EventValue.LongOrNullValue(categoriesVersion)),
        EventParam("isMigrated", EventValue.BooleanValue(isMigrated))
    )

    /**
     * Merges the incoming values into a fresh toList and copies every entry back; the
     * configuration is parsed again only when its JSON changed.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // Starts from the current values, so a partial update keeps every property it does not
        // name.
        val current = toList()
        for (new in eventParams) {
            // Only names already in the list take a value, so unknown names are dropped. If a name
            // is given twice, the last value wins: A=1 then A=2 leaves 2, because 2 still differs
            // from the 1 set a step earlier.
            current.firstOrNull { old -> old.name == new.name && old.value != new.value }?.value = new.value
        }
        // Each cast expects the EventValue subtype that toList uses for that name. An incoming
        // value of another subtype throws ClassCastException, and the properties copied on the
        // earlier lines stay changed.
        current.containsName("applicationKey")?.apply { this@Project.applicationKey = (this.value as EventValue.StringValue).value }
        current.containsName("activeUserId")?.apply { this@Project.activeUserId = (this.value as EventValue.LongOrNullValue).value }
        current.containsName("trackingAvailable")?.apply { this@Project.trackingAvailable = (this.value as EventValue.BooleanValue).value }
        current.containsName("applicationBundle")?.apply { this@Project.applicationBundle = (this.value as EventValue.StringOrNullValue).value }
        current.containsName("applicationVersion")?.apply { this@Project.applicationVersion = (this.value as EventValue.StringOrNullValue).value }
        current.containsName("applicationBuildVersion")?.apply { this@Project.applicationBuildVersion = (this.value as EventValue.StringOrNullValue).value }
        current.containsName("configuration")?.apply {
            val json = (this.value as EventValue.StringValue).value
            // Equal JSON keeps the existing ConfigEntry object. Different JSON is parsed again,
            // and text that does not parse gives the defaults.
            if (json != configuration.getJson()) configuration = configurationOf(json)
        }
        current.containsName("isReferralSent")?.apply { this@Project.isReferralSent = (this.value as EventValue.BooleanValue).value }
        current.containsName("savedTime")?.apply { this@Project.savedTime = (this.value as EventValue.LongOrNullValue).value }
        current.containsName("categoriesVersion")?.apply { this@Project.categoriesVersion = (this.value as EventValue.LongOrNullValue).value }
        current.containsName("isMigrated")?.apply { this@Project.isMigrated = (this.value as EventValue.BooleanValue).value }
    }

    /**
     * Includes _id, which toList leaves out, so rows read with these columns can be turned into a
     * Project by init.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    companion object {
        /**
         * The column's default '{}' or JSON that does not parse gives the default configuration.
         */
        private fun configurationOf(json: String): ConfigEntry = try {
            ConfigEntry.fromJson(json)
        } catch (e: Exception) {
            // An Exception from parsing is not passed on, so a bad stored configuration loads as
            // the defaults.
            ConfigEntry.setDefaultConfiguration()
        }

        /**
         * Every column is read by its name in columnsTypes and cast to the subtype that matches
         * its column type, e.g. activeUserId to LongOrNullValue for NullableLongType.
         * configuration is set after construction because it is not a constructor parameter.
         */
        fun init(records: SelectRecords): DbModel = Project(
            idKey = (records.findValue("_id") as EventValue.LongValue).value,
            applicationKey = (records.findValue("applicationKey") as EventValue.StringValue).value,
            activeUserId = (records.findValue("activeUserId") as EventValue.LongOrNullValue).value,
            trackingAvailable = (records.findValue("trackingAvailable") as EventValue.BooleanValue).value,
            applicationBundle = (records.findValue("applicationBundle") as EventValue.StringOrNullValue).value,
            applicationVersion = (records.findValue("applicationVersion") as EventValue.StringOrNullValue).value,
            applicationBuildVersion = (records.findValue("applicationBuildVersion") as EventValue.StringOrNullValue).value,
            isReferralSent = (records.findValue("isReferralSent") as EventValue.BooleanValue).value,
            savedTime = (records.findValue("savedTime") as EventValue.LongOrNullValue).value,
            categoriesVersion = (records.findValue("categoriesVersion") as EventValue.LongOrNullValue).value,
            isMigrated = (records.findValue("isMigrated") as EventValue.BooleanValue).value
        ).apply { configuration = configurationOf((records.findValue("configuration") as EventValue.StringValue).value) }

        /**
         * This is a getter, so each call builds a new list. Its order differs from toList, and the
         * two are tied by name, not by position.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", LongType),
                SelectParameter("applicationKey", TextType),
                SelectParameter("activeUserId", NullableLongType),
                SelectParameter("trackingAvailable", BoolType),
                SelectParameter("applicationBundle", NullableTextType),
                SelectParameter("applicationVersion", NullableTextType),
                SelectParameter("applicationBuildVersion", NullableTextType),
                SelectParameter("configuration", TextType),
                SelectParameter("isReferralSent", BoolType),
                SelectParameter("savedTime", NullableLongType),
                SelectParameter("categoriesVersion", NullableLongType),
                SelectParameter("isMigrated", BoolType)
            )
    }
}
