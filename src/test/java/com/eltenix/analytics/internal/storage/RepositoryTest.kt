/*
 * Writes model rows through Repository and ResourceRepository into SQLite and reads them back
 * through new instances. A match therefore shows what the table holds, not what the writing
 * instance kept. The first test covers each CoreFactory storage listed in its rows with one row.
 * The other tests cover an update, deleting several rows by _id, summing resources for a user,
 * deleting by user id, and an event row too large to read. Each Repository built in these tests
 * runs on the one db provider of the test instance.
 */
package com.eltenix.analytics.internal.storage

import analytics.model.UserProperties
import analytics.payload.PackagesRecord
import app.dalromex.AbTestExperimentState
import app.dalromex.DalroMexProject
import app.dalromex.ExperimentMarker
import app.dalromex.ExperimentRecord
import app.economy.CurrencyAccrualEvent
import app.economy.LevelResourceEntry
import app.economy.ResourceType
import app.event.query.ConditionOperator
import app.event.query.DatabaseHelper
import app.event.query.EventValue
import app.event.query.SelectParameter
import app.events.PaymentMark
import app.events.RestoreMark
import app.tutorial.TutorialMark
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.core.ICoreFactory
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import people.PeopleCard

/**
 * Rows written through Repository and read back from SQLite by a second Repository (whose cache
 * is empty), on the schema that DatabaseHelper creates.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    /**
     * One provider per test instance; the Repositories below that write and the ones that reread
     * both use it.
     */
    private val db: IDatabase = SQLiteProvider(DatabaseHelper(RuntimeEnvironment.getApplication()))

    /**
     * Builds a new Repository on each call, so no reread can return rows that an earlier instance
     * held in memory.
     */
    private fun reread(table: String, columns: List<SelectParameter>) = Repository(table, db).getAll(columns)

    /**
     * A condition on the _id column, given to update and delete as the row to match.
     */
    private fun byId(id: Long) = EventParam("_id", EventValue.LongValue(id))

    /**
     * One row per table of CoreFactory (but messagingCategory, which has no model), with every
     * column kind and a null where a column takes one; a second factory reads them back.
     */
    @Test
    fun everyTableReadsItsRowBackAsWritten() {
        // 5_000_000_000 does not fit in an Int, so it checks that long columns keep their full
        // value; the booleans and the changed configuration count are also compared after the
        // round trip.
        val project = Project(applicationKey = "appKey", activeUserId = 7, trackingAvailable = false,
            applicationVersion = "1.2", savedTime = 5_000_000_000L, isMigrated = true)
        project.configuration.countForRequest = 3
        // Each pair holds an ICoreFactory property reference and a row. The same reference gets
        // the storage from the writing factory and then from the reading one. The null code on
        // EventObject covers a nullable column.
        val rows = listOf(
            ICoreFactory::projectStorage to project,
            ICoreFactory::userStorage to User(projectId = 1, userId = "u1", level = 4, sessionId = 5_000_000_001L, isDefaultUser = true),
            ICoreFactory::identifiersStorage to DeviceIdentifiers(projectId = 1, deviceIdentifier = "dev", eltenixId = 5_000_000_002L,
                eltenixIdTimestamp = 9, uuid = "uuid"),
            ICoreFactory::elteNixUuidStorage to ElteNixUuid(elteNixUUID = "custom"),
            ICoreFactory::paymentMarkStorage to PaymentMark(-1, 1, "order"),
            ICoreFactory::tutorialMarkStorage to TutorialMark(-1, 1, 3),
            ICoreFactory::eventStorage to EventObject(userId = 1, code = null, eventJson = "{}"),
            ICoreFactory::levelResourceStorage to LevelResourceEntry(-1, 1, ResourceType.Bought, "wood", 2),
            ICoreFactory::currencyAccrualResourcesStorage to CurrencyAccrualEvent(-1, 1, DTDAccrualType.Earned, "gold", 3, "quest", 4),
            ICoreFactory::peopleCardStorage to PeopleCard(userId = 1, changedKeys = mutableListOf("name"), cleared = true),
            ICoreFactory::reportStorage to PackagesRecord(userId = 1, packagesJson = "{\"packages\":[]}", packages = emptyList()),
            ICoreFactory::toolsStorage to SdkTools(metadata = "[{\"sdkVersion\":\"1\"}]"),
            ICoreFactory::subscriptionRepository to RestoreMark(-1, 1, true),
            ICoreFactory::abTestStorage to DalroMexProject(projectId = 1, version = 2, userProperties = UserProperties("DE")),
            ICoreFactory::abTestExperimentsStorage to ExperimentRecord(projectId = 1, experimentId = 2, creationDate = 3, isTesting = true),
            ICoreFactory::abTestExperimentsStateStorage to AbTestExperimentState(userId = 1, experimentId = 2, runAbility = false,
                marker = ExperimentMarker(3, "B"))
        )
        // Two separate factories: the second one only reads what the first one wrote.
        val written = CoreFactory(RuntimeEnvironment.getApplication())
        rows.forEach { (storage, row) -> storage.get(written).insert(row) }
        val read = CoreFactory(RuntimeEnvironment.getApplication())
        rows.forEach { (storage, row) ->
            val back = storage.get(read).getAll(row.getModelColumnsTypes()).single()
            // The property's name labels a failing assert. idKey checks that the id set on insert
            // is the one read back, and toList compares every column value.
            assertEquals(storage.name, row.idKey, back.idKey)
            assertEquals(storage.name, row.toList(), back.toList())
        }
    }

    @Test
    fun updateAndDeleteReachTheTable() {
        // insert gives the user its idKey, which the update below matches on.
        val users = Repository("users", db)
        val user = User(projectId = 1, userId = "a").also(users::insert)
        user.level = 9
        user.lastBackgroundTime = 42
        users.update(listOf(byId(user.idKey)), user)
        // The reread row equals the changed user with isNew set to false, so level and
        // lastBackgroundTime were written by the update.
        assertEquals(user.copy(isNew = false), reread("users", User.columnsTypes).single())

        // As a report packs events: several rows deleted by _id at once.
        val events = Repository("events", db)
        // Three events with distinct JSON, so the remaining row can be told apart from the deleted
        // ones.
        val stored = (1..3).map { EventObject(userId = user.idKey, code = "ce", eventJson = "{\"n\":$it}").also(events::insert) }
        val packed = stored.take(2)
        // With ConditionOperator.JEST_ONE, the two _id conditions remove both packed rows in one
        // call, which returns 2.
        assertEquals(2, events.delete(packed, packed.map { byId(it.idKey) }, ConditionOperator.JEST_ONE))
        // Both the writing repository and a new one see only the third event, so the delete
        // reached the table as well as the writer's own view.
        assertEquals(listOf(stored[2]), events.getAll(EventObject.columnsTypes))
        assertEquals(listOf(stored[2]), reread("events", EventObject.columnsTypes))
    }

    @Test
    fun resourceSumsAndDeleteByUser() {
        // Four rows for user 1 and one for user 2, covering two sources, two currencies and two
        // accrual types.
        val accruals = ResourceRepository("currencyAccrualResources", db)
        listOf(
            CurrencyAccrualEvent(-1, 1, DTDAccrualType.Bought, "gold", 10, "shop", 1),
            CurrencyAccrualEvent(-1, 1, DTDAccrualType.Bought, "gems", 2, "offer", 2),
            CurrencyAccrualEvent(-1, 1, DTDAccrualType.Bought, "gold", 5, "shop", 3),
            CurrencyAccrualEvent(-1, 1, DTDAccrualType.Earned, "gold", 7, "quest", 4),
            CurrencyAccrualEvent(-1, 2, DTDAccrualType.Bought, "gold", 100, "shop", 5)
        ).forEach(accruals::insert)
        // User 1's Bought rows grouped by source and then by currency give shop gold 10+5=15 and
        // offer gems 2; the Earned 7 and user 2's 100 are left out.
        assertEquals(mapOf("shop" to mapOf("gold" to 15L), "offer" to mapOf("gems" to 2L)),
            accruals.sumAmounts(1, DTDAccrualType.Bought.value))

        val levels = ResourceRepository("levelResource", db)
        levels.insert(LevelResourceEntry(-1, 1, ResourceType.Spent, "wood", 3))
        levels.insert(LevelResourceEntry(-1, 1, ResourceType.Spent, "wood", 4))
        levels.insert(LevelResourceEntry(-1, 1, ResourceType.Earned, "wood", 1))
        // A new instance sums the level rows, so the sums come from the table. Spent wood adds up
        // to 3+4=7, the Earned 1 is left out, and all of it falls under one outer key.
        assertEquals(mapOf("" to mapOf("wood" to 7L)),
            ResourceRepository("levelResource", db).sumAmounts(1, ResourceType.Spent.value))

        // User 1 has four accrual rows, so deleting by the list [1] returns 4.
        assertEquals(4, accruals.deleteByUserId(listOf(1)))
        val columns = CurrencyAccrualEvent.columns.columns()
        // Only user 2's row is left, both for the writing instance and, on the next line, for a
        // new one.
        assertEquals(listOf(2L), accruals.getAll(columns).map { (it as CurrencyAccrualEvent).userId })
        assertEquals(listOf(2L), reread("currencyAccrualResources", columns).map { (it as CurrencyAccrualEvent).userId })
    }

    @Test
    fun anEventTooLargeToReadIsDroppedAndTheRestStillRead() {
        val events = Repository("events", db)
        // A 3 MiB event is inserted first, ahead of the small one.
        events.insert(EventObject(userId = 1, code = "ce", eventJson = "x".repeat(3 * 1024 * 1024)))
        val small = EventObject(userId = 1, code = "ce", eventJson = "{}").also(events::insert)
        // The first select fails on the large row, before any row is read.
        assertEquals(emptyList<Any>(), reread("events", EventObject.columnsTypes))
        // The failed read dropped the large row, so the next new read returns just the small
        // event, equal to what was inserted.
        assertEquals(listOf(small), reread("events", EventObject.columnsTypes))
    }
}
