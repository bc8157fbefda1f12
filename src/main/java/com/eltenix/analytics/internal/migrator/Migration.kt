/*
 * Moves user data kept by an older storage format into the current storages for the active
 * project. migrateData reads a JSON object from shared preferences under key and, if that is
 * empty, builds one in loadLegacyData from a Java-serialized file read by reflection. Only when
 * the project has no users yet does it save a custom UUID, find or create the user, insert payment
 * marks, tutorial marks and a people card, and finally flag the project migrated. The isMigrated
 * flag, checked first and set last, stops later runs, and resetMigration clears it. Every failure
 * is logged and swallowed.
 */
package com.eltenix.analytics.internal.migrator

import android.content.Context
import com.eltenix.analytics.external.people.DTDGender
import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.utils.JsonPretty
import com.eltenix.core.utils.IOUtils
import legacy.LegacyUserData
import org.json.JSONArray
import org.json.JSONObject
import people.PeopleCard
import people.fromJson
import app.event.query.EventValue
import app.events.PaymentMark
import app.tutorial.TutorialMark
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream

/**
 * key names both the preferences entry holding the legacy JSON and the subdirectory searched for
 * the legacy file.
 */
internal class Migration(
    private val key: String,
    private val coreFactory: CoreFactory,
    private val context: Context,
) : IMigration {

    /**
     * The legacy file is this name with "1" appended, looked up first in filesDir and then in
     * filesDir/key/.
     */
    private val storageDirName = "UsersStorages"
    private val prefsFileName = "MyPrefsFile"
    /**
     * The people card value under this key is an integer code that insertPeopleCard turns into a
     * DTDGender name.
     */
    private val genderKey = "gender"

    override fun migrateData(activeProject: Project) {
        var jsonObject: JSONObject?

        try {
            // Returning before any read makes calls after markProjectMigrated has run into no-ops.
            if (activeProject.isMigrated) return

            // A missing or empty preference string becomes "{}", which parses to an empty object;
            // a malformed string throws and is caught at the end.
            jsonObject = JSONObject(
                context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)?.getString(key, "")
                    .takeIf { it != "" } ?: "{}"
            )

            if (jsonObject.length() == 0) {
                jsonObject = loadLegacyData()
            }

            // Nothing to migrate, and isMigrated stays false, so the same lookups run again on the
            // next call.
            if (jsonObject.length() == 0) return

            // All stored users are scanned; if any belongs to the active project, nothing is
            // written and the project is not marked migrated.
            if (coreFactory.userStorage
                    .getAll(User.columnsTypes)
                    .map { it as User }
                    .filter { it.projectId == activeProject.idKey }
                    .isEmpty()
            ) {
                // A store_for_udid file takes precedence over deviceId; a read error counts as no
                // file.
                var customUuid: String? = try {
                    val fileStoreForUdid = context.getFileStreamPath("store_for_udid")
                    if (fileStoreForUdid.exists())
                        IOUtils.loadString(fileStoreForUdid) else null
                } catch (e: Exception) {
                    null
                }

                if (customUuid != null) {
                    saveCustomUuid(customUuid!!)
                } else {
                    // With no file, deviceId is saved as the UUID and becomes the userId fallback
                    // below, e.g. no userId and deviceId "abc" gives userId "abc".
                    jsonObject.getNullableString("deviceId")?.let { deviceId ->
                        customUuid = deviceId
                        saveCustomUuid(deviceId)
                    }
                }

                val level = jsonObject.getNullableInt("level")
                val userId =
                    jsonObject.getNullableString("userId") ?: customUuid
                val trackingAvailable = jsonObject.getNullableBoolean("trackingAvailable")
                val tutorCompletedSteps = jsonObject.getNullableJSONArray("tutorCompletedSteps")
                val userCard = jsonObject.getNullableJSONObject("userCard")
                val transactionIds = jsonObject.getNullableJSONArray("transactionIds")

                // Returning here leaves any custom UUID already saved but the project unmigrated,
                // so the next call tries again.
                if (level == null) {
                    Logger.error("Migration failed: level not found")
                    return
                }

                if (userId == null) {
                    Logger.error("Migration failed: userId not found")
                    return
                }

                val user = findOrCreateUser(activeProject.idKey, level, userId)

                // Payment marks are keyed by the project row, tutorial marks and the card by the
                // user's row key, not the userId string.
                transactionIds?.let {
                    insertTransactionIds(activeProject.idKey, it)
                }
                tutorCompletedSteps?.let {
                    insertTutorialCompletedSteps(user.idKey, it)
                }
                userCard?.let {
                    insertPeopleCard(user.idKey, it)
                }
                // Runs after every insert, so an exception in an insert, caught below, leaves the
                // project retryable; rows inserted before it are not removed.
                markProjectMigrated(activeProject, user, trackingAvailable)

                Logger.debug(
                    "Completely migrate data with data: \n\t${
                        JsonPretty.toPrettyJson(
                            jsonObject.toString()
                        )
                    }",
                    null
                )
            }
        } catch (ex: Exception) {
            // Catches type errors from the JSON getters, the NullPointerException from
            // loadLegacyData and storage failures alike.
            Logger.error("[Migration]", ex)
        }
    }

    /**
     * The project row is matched by applicationKey; the next migrateData still needs the project
     * to have no users before anything is written.
     */
    internal fun resetMigration(activeProject: Project) {
        activeProject.isMigrated = false
        coreFactory.projectStorage.update(
            listOf(EventParam("applicationKey", EventValue.StringValue(activeProject.applicationKey))),
            activeProject
        )
    }

    /**
     * Splits the card into one single-key object per entry, e.g. {"gender":2,"name":"A"} becomes
     * [{"gender":"Female"},{"name":"A"}], in the keys' iteration order.
     */
    private fun insertPeopleCard(userId: Long, userCard: JSONObject) {
        val jsonList = JSONArray()

        userCard.keys()
            .forEach { key ->
                JSONObject().apply {
                    if (key == genderKey) {
                        // getInt throws when the gender value cannot be read as an int; any code
                        // other than 1 or 2, such as 0, becomes Unknown.
                        val value = when (userCard.getInt(key)) {
                            1 -> DTDGender.Male
                            2 -> DTDGender.Female
                            else -> DTDGender.Unknown
                        }.name
                        accumulate(key, value)
                    } else {
                        accumulate(key, userCard.get(key))
                    }
                    jsonList.put(this)
                }
            }

        // The parsed map supplies the card's properties, and its keys become the changed keys.
        val map = fromJson(jsonList.toString())

        // The card's keys count as changed, so the migrated card is sent.
        PeopleCard(
            userId = userId,
            json = jsonList.toString(),
            properties = map,
            changedKeys = map.keys.toMutableList(),
            updated = true,
        ).apply { coreFactory.peopleCardStorage.insert(this) }
    }

    private fun markProjectMigrated(
        project: Project,
        user: User,
        trackingAvailable: Boolean?
    ) {
        project.activeUserId = user.idKey
        project.isMigrated = true
        // A tracking flag absent from the legacy data keeps the project's current value.
        if (trackingAvailable != null) {
            project.trackingAvailable = trackingAvailable
        }
        coreFactory.projectStorage.update(
            listOf(EventParam("applicationKey", EventValue.StringValue(project.applicationKey))),
            project
        )
    }

    /**
     * Matches on both project row key and userId string; a created user is stored with isNew =
     * false.
     */
    private fun findOrCreateUser(projectId: Long, level: Int, userId: String): User {
        var user = coreFactory.userStorage
            .getAll(User.columnsTypes)
            .map { it as User }
            .firstOrNull { it.projectId == projectId && it.userId == userId }

        if (user == null) {
            user = User(
                userId = userId,
                projectId = projectId,
                level = level,
                isNew = false
            )
            coreFactory.userStorage.insert(user)
        }

        return user
    }

    private fun insertTutorialCompletedSteps(userId: Long, jsonArray: JSONArray) {
        // Each array element becomes one TutorialMark; a non-integer element throws and stops the
        // remaining inserts.
        repeat(jsonArray.length()) { position ->
            TutorialMark(
                -1L,
                userId,
                jsonArray.getInt(position)
            ).apply { coreFactory.tutorialMarkStorage.insert(this) }
        }
    }

    /**
     * Each array element becomes one PaymentMark holding the transaction id string.
     */
    private fun insertTransactionIds(projectId: Long, jsonArray: JSONArray) {
        repeat(jsonArray.length()) { position ->
            PaymentMark(
                -1L,
                projectId,
                jsonArray.getString(position)
            ).apply { coreFactory.paymentMarkStorage.insert(this) }
        }
    }

    /**
     * Returns an empty object when there is no legacy file, the file is empty, or no active user
     * can be taken from it.
     */
    private fun loadLegacyData(): JSONObject {
        val legacyUserData = LegacyUserData(key, context)
        // The block yields the deserialized object, or null when no file was found or reading
        // failed.
        val legacyStorage = synchronized(legacyUserData) {

            var storage: Any? = null

            var fileStream: FileInputStream? = null
            var objectStream: ObjectInputStream? = null
            try {
                var storageFile = File(
                    "${context.filesDir.absolutePath}${File.separator}${storageDirName}1"
                )
                if (storageFile.exists()) {
                    fileStream = FileInputStream(storageFile)
                } else {
                    // The key directory is created as a side effect even when no file exists in
                    // it.
                    File("${context.filesDir.absolutePath}${File.separator}${key}${File.separator}").mkdirs()
                    storageFile = File(
                        "${context.filesDir.absolutePath}${File.separator}${key}${File.separator}${storageDirName}1"
                    )
                    if (storageFile.exists()) {
                        fileStream = FileInputStream(storageFile)
                    }
                }
            } catch (e: FileNotFoundException) {
                Logger.error("File not found ", e)
            } catch (e: Exception) {
                Logger.error("Exception while read file ", e)
            }

            if (fileStream != null) {
                try {
                    // An empty file is skipped because ObjectInputStream would fail reading its
                    // stream header.
                    if (fileStream.available() > 0) {
                        objectStream = ObjectInputStream(fileStream)
                        storage = objectStream.readObject()
                    }
                } catch (e: Exception) {
                    Logger.error("[Migration]", e)
                } finally {
                    // Closing the object stream also closes the file stream; the second close is
                    // then a no-op on a closed stream.
                    try {
                        objectStream?.close()
                        fileStream.close()
                    } catch (e: IOException) {
                        Logger.error("[Migration]", e)
                    }
                }
            }
            return@synchronized storage
        }

        if (legacyStorage == null) return JSONObject()

        val jsonObject: JSONObject? = try {
            legacyUserData.apply { userData.takeActiveUser(legacyStorage) }
            // Without an active user there is no user record to extract, so nothing is migrated.
            if (legacyUserData.userData.activeUserIsNull()) return JSONObject()

            val currentUser = legacyUserData.userData.activeUser
            // For each non-null field, the first Int field seen sets the tracking status once, and
            // the HashMap search and user extraction run again with the same map.
            for (field in legacyStorage::class.java.declaredFields) {
                field.isAccessible = true
                val fieldValue: Any? = field.get(legacyStorage)
                if (fieldValue != null) {
                    if (legacyUserData.userData.trackingStatusIsNull() && fieldValue is Int) {
                        legacyUserData.userData.takeTrackingStatus(fieldValue)
                    }
                    // first field of the legacy storage that holds a HashMap of users
                    var mapOfUsers: Any? = null
                    for (mapField in legacyStorage::class.java.declaredFields) {
                        mapField.isAccessible = true
                        val mapFieldValue: Any? = mapField.get(legacyStorage)
                        // The exact simple name is compared, so subclasses such as LinkedHashMap
                        // are not matched.
                        if (mapFieldValue != null && mapFieldValue::class.java.simpleName == "HashMap") {
                            mapOfUsers = mapFieldValue
                            break
                        }
                    }
                    if (mapOfUsers != null) {
                        val importantUser = legacyUserData.extractUser(mapOfUsers, currentUser)
                        if (importantUser != null) legacyUserData.storeUser(importantUser)
                    }
                }
            }
            legacyUserData.userData.allData
        } catch (ex: Exception) {
            Logger.error("[Migration]", ex)
            null
        }

        // jsonObject is null only after a caught exception; the resulting NullPointerException
        // propagates to migrateData's catch.
        return jsonObject!!
    }

    private fun saveCustomUuid(customUuid: String) {
        val storage = coreFactory.elteNixUuidStorage
        // Only the first row returned is considered; the cast lets an empty result become null.
        val uuid = storage.getAll(ElteNixUuid.columnsTypes).firstOrNull() as ElteNixUuid?

        // Only one UUID row is kept. The first row found is overwritten by its _id rather than a
        // second row being added; the cached row itself is changed, so readers of the same
        // repository see the new UUID.
        if (uuid == null) {
            storage.insert(ElteNixUuid(elteNixUUID = customUuid))
            Logger.debug("[Migration] CustomUUID:$customUuid is insert")
        } else {
            uuid.elteNixUUID = customUuid
            storage.update(listOf(EventParam("_id", EventValue.LongValue(uuid.idKey))), uuid)
            Logger.debug("[Migration] CustomUUID:$customUuid is update")
        }
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either gives null; a present
     * value of another type may still make the getter throw.
     */
    private fun JSONObject.getNullableBoolean(key: String): Boolean? {
        return if (isNull(key)) null else getBoolean(key)
    }

    private fun JSONObject.getNullableInt(key: String): Int? {
        return if (isNull(key)) null else getInt(key)
    }

    private fun JSONObject.getNullableString(key: String): String? {
        return if (isNull(key)) null else getString(key)
    }

    private fun JSONObject.getNullableJSONObject(key: String): JSONObject? {
        return if (isNull(key)) null else getJSONObject(key)
    }

    private fun JSONObject.getNullableJSONArray(key: String): JSONArray? {
        return if (isNull(key)) null else getJSONArray(key)
    }
}
