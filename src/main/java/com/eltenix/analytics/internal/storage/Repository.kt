/*
 * Keeps one table's rows in an in-memory list that mirrors the database. The first insert or read
 * loads every row through IDatabase.select and converts each SelectRecords into a DbModel subtype
 * chosen from the table name, and later reads are served from that list. Each insert, update and
 * delete is applied to both the database and the list, so the list stays accurate only while all
 * writes to the table go through the same instance. Conversion reads columns by name and casts
 * each to the EventValue kind it expects, and org.json parses the JSON text columns into nested
 * objects.
 */
package com.eltenix.analytics.internal.storage

import analytics.model.UserProperties
import analytics.payload.ReportPackage
import analytics.payload.PackagesRecord
import app.dalromex.AbTestExperimentState
import app.dalromex.DalroMexProject
import app.dalromex.ExperimentMarker
import app.dalromex.ExperimentRecord
import app.economy.CurrencyAccrualEvent
import app.economy.LevelResourceEntry
import app.economy.ResourceType
import app.event.query.ConditionOperator
import app.event.query.EventValue
import app.event.query.SelectParameter
import app.event.query.SelectRecords
import app.events.PaymentMark
import app.events.RestoreMark
import app.tutorial.TutorialMark
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import people.PeopleCard
import people.fromJson
import parser.ExperimentParameterParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * tableName names the table for every IDatabase call and also picks, in toModel, which model type
 * each row becomes.
 */
open class Repository(private val tableName: String, private val dataBase: IDatabase) : IRepository {
    /**
     * An empty list counts as not yet loaded, so a table with no rows is selected again on each
     * getAll or insert until something is added.
     */
    internal var cache: ArrayList<DbModel> = arrayListOf()

    override fun insert(dbModel: DbModel) {
        // Existing rows are loaded before the new one is added, so the cache does not end up
        // holding only new rows while older ones are never read; the model's own column types
        // serve as the select list.
        if (cache.size == 0) getAll(dbModel.getModelColumnsTypes())
        val key = dataBase.insert(tableName, dbModel.toList())
        // The key returned by the insert is written into the model before caching, so the cached
        // instance carries its row key for later idKey matching.
        dbModel.updateKey(key)
        cache.add(dbModel)
    }

    override fun getAll(selectParameter: List<SelectParameter>): List<DbModel> {
        // Rows are read only when the cache is empty, and the cache list itself is returned rather
        // than a copy, so callers see later inserts and deletes through it.
        if (cache.size == 0) dataBase.select(tableName, selectParameter, emptyList()).forEach {
            cache.add(it.toModel())
        }
        return cache
    }

    // The model type is chosen by checking which known table name contains this repository's table name
    private fun SelectRecords.toModel(): DbModel =
        when {
            "projects".contains(tableName) -> Project.init(this)
            "users".contains(tableName) -> User.init(this)
            "deviceIdentifiers".contains(tableName) -> DeviceIdentifiers.init(this)
            "events".contains(tableName) -> EventObject.init(this)

            "reports".contains(tableName) -> toPackagesRecord()
            "currencyAccrualResources".contains(tableName) -> toCurrencyAccrualEvent()
            "levelResource".contains(tableName) -> toLevelResourceEntry()
            "paymentMarks".contains(tableName) -> PaymentMark(
                idKey = (this.findValue("_id") as EventValue.LongValue).value,
                projectId = (this.findValue("projectId") as EventValue.LongValue).value,
                orderId = (this.findValue("orderId") as EventValue.StringValue).value
            )
            "tutorialMarkEntry".contains(tableName) -> TutorialMark(
                id = (this.findValue("_id") as EventValue.LongValue).value,
                userId = (this.findValue("userId") as EventValue.LongValue).value,
                step = (this.findValue("step") as EventValue.IntValue).value
            )
            "peopleCards".contains(tableName) -> toPeopleCard()
            "sdkTools".contains(tableName) -> SdkTools.init(this)
            "elteNixUuid".contains(tableName) -> ElteNixUuid.init(this)
            "subscriptions".contains(tableName) -> RestoreMark(
                idKey = (this.findValue("_id") as EventValue.LongValue).value,
                projectId = (this.findValue("projectId") as EventValue.LongValue).value,
                alreadySendRestoreEvent = (this.findValue("alreadySendRestoreEvent") as EventValue.BooleanValue).value
            )
            "abTestProject".contains(tableName) -> toAbTestProject()
            "abTestExperiments".contains(tableName) -> toAbTestExperiment()
            "abTestExperimentsState".contains(tableName) -> toAbTestExperimentState()
            else -> throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
        }

    /**
     * packagesJson is expected to hold an object with a packages array, and a null column gives an
     * empty packagesInfo list. A malformed top-level string or a missing packages array is not
     * caught here and propagates to the caller.
     */
    private fun SelectRecords.toPackagesRecord(): PackagesRecord {
        val packages = arrayListOf<ReportPackage>()

        val packagesJson = findValue("packagesJson") as EventValue.StringOrNullValue
        packagesJson.value?.let { json ->
            with(JSONObject(json).getJSONArray("packages")) { //packagesJson from db
                for (i in 0 until length()) {
                    // Each array element must be a JSONObject; any other kind makes this cast
                    // throw out of the whole conversion.
                    val infoObject = get(i) as JSONObject

                    val language: String = try {
                        // Each field has its own try block, so one bad key logs an error and falls
                        // back without dropping the package; JSONObject's get throws JSONException
                        // for a missing key.
                        infoObject["language"] as String
                    } catch (ex: Exception) {
                        Logger.error("", ex)
                        ""
                    }

                    val appVersion: String? = try {
                        // A missing key and an explicit JSON null both end in the catch, because
                        // JSONObject.NULL is not a String, and both give null.
                        infoObject["appVersion"] as String?
                    } catch (ex: Exception) {
                        Logger.error("", ex)
                        null
                    }

                    val appBuildVersion: String? = try {
                        infoObject["appBuildVersion"] as String?
                    } catch (ex: Exception) {
                        Logger.error("", ex)
                        null
                    }

                    val sdkVersion: String = try {
                        infoObject["sdkVersion"] as String
                    } catch (ex: Exception) {
                        Logger.error("", ex)
                        ""
                    }

                    val sdkCodeVersion: Long = try {
                        // getLong also converts numeric strings, and anything it cannot convert
                        // falls back to 0.
                        infoObject.getLong("sdkCodeVersion")
                    } catch (ex: Exception) {
                        Logger.error("", ex)
                        0L
                    }

                    val engine: String = try {
                        infoObject["engine"] as String
                    } catch (ex: Exception) {
                        Logger.error("", ex)
                        ""
                    }
                    val installationSource: String = try {
                        // Unlike the other fields, an explicit null is checked first here and
                        // mapped to an empty string without logging an error.
                        if (!infoObject.isNull("installationSource"))
                            infoObject["installationSource"] as String
                        else ""
                    } catch (ex: Exception) {
                        Logger.error("", ex)
                        ""
                    }

                    val bundle: String? = try {
                        infoObject["bundle"] as String?
                    } catch (ex: Exception) {
                        Logger.error("", ex)
                        null
                    }

                    // Every element is kept in its toString form, so a number 7 becomes the text
                    // 7; a missing events key gives null rather than an empty list.
                    val events: ArrayList<String>? = try {
                        with(infoObject.getJSONArray("events")) {
                            val strings: ArrayList<String> = ArrayList()
                            for (j in 0 until length()) {
                                strings.add(get(j).toString())
                            }
                            strings
                        }
                    } catch (ex: Exception) {
                        Logger.error("", ex)
                        null
                    }

                    packages.add(
                        ReportPackage(
                            language,
                            appVersion,
                            appBuildVersion,
                            sdkVersion,
                            sdkCodeVersion,
                            bundle,
                            engine,
                            installationSource,
                            events
                        )
                    )
                }
            }
        }

        // The raw packagesJson string is kept alongside the parsed list.
        return PackagesRecord(
            idKey = (findValue("_id") as EventValue.LongValue).value,
            userId = (findValue("userId") as EventValue.LongValue).value,
            packagesJson = packagesJson.value,
            packages = packages,
            uuid = (findValue("uuid") as EventValue.StringValue).value
        )
    }

    /**
     * The stored type number is turned back into an accrual type by getAccrualType, and the amount
     * column supplies value.
     */
    private fun SelectRecords.toCurrencyAccrualEvent() = CurrencyAccrualEvent(
        idKey = (findValue("_id") as EventValue.LongValue).value,
        userId = (findValue("userId") as EventValue.LongValue).value,
        type = getAccrualType((findValue("type") as EventValue.LongValue).value),
        name = (findValue("name") as EventValue.StringValue).value,
        amount = (findValue("amount") as EventValue.LongValue).value,
        source = (findValue("source") as EventValue.StringValue).value,
        timestamp = (findValue("timestamp") as EventValue.LongValue).value
    )

    private fun SelectRecords.toLevelResourceEntry(): LevelResourceEntry =
        LevelResourceEntry(
            idKey = (findValue("_id") as EventValue.LongValue).value,
            userId = (findValue("userId") as EventValue.LongValue).value,
            type = (findValue("type") as EventValue.LongValue).value.let { typeValue ->
                ResourceType.values().first {
                    it.value == typeValue
                }
            },
            name = (findValue("name") as EventValue.StringValue).value,
            amount = (findValue("amount") as EventValue.LongValue).value
        )

    private fun SelectRecords.toPeopleCard(): PeopleCard {
        val jsonString = (findValue("json") as EventValue.StringValue).value
        val changesString = (findValue("changedKeys") as EventValue.StringValue).value
        val id = (findValue("_id") as EventValue.LongValue).value
        val userId = (findValue("userId") as EventValue.LongValue).value
        // properties is parsed from the json column by fromJson, while the raw string is also kept
        // on the card.
        val properties = fromJson(jsonString)

        var changes: ArrayList<String> = arrayListOf()
        // An empty changedKeys string means no changed keys; any other content must be a JSON
        // array whose elements are strings, or parsing or the cast throws.
        if (changesString != "") {
            with(JSONArray(changesString)) {
                for (i in 0 until length()) {
                    changes.add(get(i) as String)
                }
            }
        }
        return PeopleCard(
            idKey = id,
            userId = userId,
            json = jsonString,
            properties = properties,
            changedKeys = changes,
            updated = (findValue("updated") as EventValue.BooleanValue).value,
            cleared = (findValue("cleared") as EventValue.BooleanValue).value
        )
    }

    private fun SelectRecords.toAbTestProject(): DbModel {
        val id = (findValue("_id") as EventValue.LongValue).value
        val projectId = (findValue("projectId") as EventValue.LongValue).value
        val version = (findValue("version") as EventValue.LongValue).value
        val userPropertiesString = findValue("userProperties") as EventValue.StringOrNullValue
        // Only the country key is read. A null column gives null properties, and a parse error or
        // a missing country is logged and also gives null instead of failing the row.
        val userProperties = userPropertiesString.value?.let {
            try {
                val json = JSONObject(it)
                UserProperties(country = json.getString("country"))
            } catch (e: JSONException) {
                Logger.error("When trying to get json string from \n\t[$it] object\nan Error has occurred:", e)
                null
            }
        }
        return DalroMexProject(id, projectId, version, userProperties)
    }

    private fun SelectRecords.toAbTestExperiment(): DbModel =
        with(ExperimentRecord) {
            val id = (findValue("_id") as EventValue.LongValue).value
            val projectId = (findValue("projectId") as EventValue.LongValue).value
            val experimentId = (findValue("experimentId") as EventValue.LongValue).value
            val creationDate = (findValue("creationDate") as EventValue.LongValue).value
            val updateDate = (findValue("updateDate") as EventValue.LongValue).value
            val completionDate = (findValue("completionDate") as EventValue.LongValue).value
            val isTesting = (findValue("isTesting") as EventValue.BooleanValue).value
            val parameters = (findValue("parameters") as EventValue.StringValue).value
            // parameters must hold a JSON array; JSONArray throws on anything else, and nothing in
            // this method catches it.
            val paramArray = JSONArray(parameters)
            val paramList = ExperimentParameterParser().parse(paramArray)
            val conditions = (findValue("conditions") as EventValue.StringValue).value
            val conditionsList = parseConditions(conditions)
            ExperimentRecord(
                id,
                projectId,
                experimentId,
                creationDate,
                updateDate,
                completionDate,
                isTesting,
                paramList,
                conditionsList
            )
        }

    private fun SelectRecords.toAbTestExperimentState() =
        AbTestExperimentState(
            id = (findValue("_id") as EventValue.LongValue).value,
            userId = (findValue("userId") as EventValue.LongValue).value,
            experimentId = (findValue("experimentId") as EventValue.LongValue).value,
            runAbility = (findValue("runAbility") as EventValue.BooleanValue).value,
            marker = (findValue("involvement") as EventValue.StringOrNullValue).value?.let {
                try {
                    val jsonObject = JSONObject(it)
                    val id = jsonObject.getLong("id")
                    val group = jsonObject.getString("group")
                    ExperimentMarker(id, group)
                } catch (ex: JSONException) {
                    Logger.error("EventExperiment", ex)
                    null
                }
            }
        )

    override fun update(whereValues: List<EventParam>, dbModel: DbModel): Int? {
        // The database is written first, and the cached entry is then located by equality through
        // indexOf.
        val updatedRows = dataBase.update(tableName, whereValues, dbModel.toList())
        val idx = cache.indexOf(dbModel)
        // When the model is not in the cache, the database result is dropped and -1 is returned;
        // otherwise the database's own result is returned.
        if (idx == -1) return -1
        // updateData is fed the model's own toList, so its stored data matches the column values
        // just written before it replaces the cache slot.
        dbModel.updateData(dbModel.toList())
        cache[idx] = dbModel
        return updatedRows
    }


    override fun delete(
        dbModels: List<DbModel>,
        whereValues: List<EventParam>,
        removerPattern: ConditionOperator
    ): Int {
        // For EXCEPT_ONE the cache is cut down to entries whose idKey equals a given model's key.
        // With several models each pass filters the already reduced list, so models with keys 3
        // and 5 leave an empty cache, since no single entry has both keys.
        if (removerPattern == ConditionOperator.EXCEPT_ONE) dbModels.forEach { model ->
            val arrayWithSameId = cache.filter { it.idKey == model.idKey }
            cache.clear()
            cache.addAll(arrayWithSameId)
        }
        else dbModels.forEach { model ->
            cache.toList().find { it.idKey == model.idKey }?.let { cache.remove(it) }
        }
        // The database delete runs after the cache is adjusted and uses whereValues and the
        // pattern rather than dbModels, so both must describe the same rows for the cache and the
        // table to agree.
        return dataBase.delete(tableName, whereValues, removerPattern)
    }

    override fun deleteAll() {
        // Once cleared, the next getAll or insert finds an empty cache and reloads whatever the
        // table still holds.
        cache.clear()
        dataBase.delete(tableName, listOf(), ConditionOperator.JEST_ONE)
    }
}
