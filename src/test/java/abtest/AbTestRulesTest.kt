/*
 * Checks the A/B test rules on the SDK's own services, which ServicesFactory wires over
 * Robolectric's SQLite storages. setUp builds a DeviceManager, a StateManager and an
 * AbTestLogicImpl with the defaults speed=1 and color=red. It records each listener callback as a
 * string in calls. Each test first saves experiments through store. It then either asks
 * searchSuitableExperiments which ids suit an AudienceState and an optional event, or feeds offers
 * to OffersReceivedCallback and checks the listener calls and the resulting config. Assertions
 * made after an offer first wait on drain, so that the blocks already queued on QueueManager's
 * incoming queue have run.
 */
package abtest

import analytics.model.ExperimentParameter
import analytics.model.SuitableExperiment
import app.dalromex.AudienceState
import app.dalromex.ExperimentMarker
import app.dalromex.ExperimentRecord
import app.dalromex.SuitableExperimentSet
import app.version.ConfigHolder
import app.version.DeviceMetrics
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.managers.AbTestManager
import com.eltenix.analytics.internal.managers.CoreManager
import com.eltenix.analytics.internal.managers.DeviceManager
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.migrator.IMigration
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.dalromex.InvolvedExperimentsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import people.PeopleEvent
import people.PeopleParameterBoolean
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The A/B rules on the SDK's own services over Robolectric's SQLite: which stored experiments
 * suit the user and an event, and what an offer does to the config.
 */
@RunWith(RobolectricTestRunner::class)
class AbTestRulesTest {
    /**
     * Kept as a field because stored() builds a second InvolvedExperimentsService over these same
     * storages to read back what applyConfig wrote.
     */
    private lateinit var factory: CoreFactory
    private lateinit var state: StateManager
    private lateinit var logic: AbTestLogicImpl
    /**
     * Callbacks in the order they arrive. anOfferSetsTheGroupsConfigUntilReset expects exactly one
     * "changed Success", so any extra received or prepare entry fails it.
     */
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        factory = CoreFactory(RuntimeEnvironment.getApplication())
        val deviceManager = DeviceManager(
            factory.platform, factory.identifiersStorage, factory.elteNixUuidStorage, factory.toolsStorage, false
        )
        // The migration does nothing, so this start has no older data to carry over into the
        // active project.
        state = StateManager(deviceManager, CoreManager("abAppKey", factory.projectStorage, factory.userStorage), null,
            object : IMigration {
                override fun migrateData(activeProject: Project) {}
            })
        // The config before any offer and after resetConfig. An experiment whose key is missing
        // here cannot be laid over it, which the offer of experiment 42 relies on.
        val defaults = ConfigHolder().apply { parameters = mapOf("speed" to "1", "color" to "red") }
        val controller = EventController()
        val services = ServicesFactory.getInstance(
            state, factory, AbTestManager(), controller, DeviceMetrics(0.0, 10.0, false), defaults
        )
        logic = AbTestLogicImpl(services, controller)
        // Set on the logic after it is built. Each callback only appends a line, and the tests
        // compare those lines with the full expected list.
        logic.remoteConfigListener = object : DTDRemoteConfigListener {
            override fun onReceived(result: DTDRemoteConfigReceiveResult) {
                calls += "received $result"
            }

            override fun onPrepareToChange() {
                calls += "prepare"
            }

            override fun onChanged(result: DTDRemoteConfigChangeResult, error: Exception?) {
                calls += "changed $result"
            }
        }
    }

    /** A condition as the backend sends it; path segments are separated by '/'. */
    private fun condition(type: String, code: String, path: String, operator: String, value: String) =
        """{"code":"$code","searchPath":["${path.replace("/", "\",\"")}"],"conditionsType":"$type",""" +
            """"comparison":{"key":"$operator","value":$value}}"""

    /**
     * Every experiment has one parameter with group a setting the key to 2 and group b setting it
     * to 3. The conditions are joined into a JSON array for parseConditions; with no conditions
     * that array is "[]".
     */
    private fun experiment(id: Long, vararg conditions: String, testing: Boolean = false, key: String = "speed") =
        ExperimentRecord(
            experimentId = id, isTesting = testing,
            parameters = listOf(ExperimentParameter(key, mapOf("a" to "2", "b" to "3"))),
            conditions = ExperimentRecord.parseConditions(conditions.joinToString(",", "[", "]"))
        )

    /**
     * Saves the experiments, then calls createExperimentState. Every test calls this before it
     * searches, refuses or offers.
     */
    private fun store(vararg experiments: ExperimentRecord) {
        logic.abTestRemoteConfigService.applyExperiments(experiments.toList())
        logic.abTestRemoteConfigService.createExperimentState()
    }

    /**
     * The values that the backend conditions read: country FR, the given level, vip=true among the
     * people parameters, payingUser true, paymentsCount 2 and channel 4. firstVersion stays null
     * unless it is given.
     */
    private fun audience(level: Int = 1, firstVersion: String? = null) = AudienceState(
        5.5, "FR", "fr", null, level,
        PeopleEvent(level, 0, mapOf("vip" to PeopleParameterBoolean(true)), null)
    ).apply {
        this.firstVersion = firstVersion
        isPayingUser = true
        paymentsCount = 2L
        channel = 4L
    }

    /**
     * The audience is set before the search, so conditions are checked against it. The ids are
     * sorted so that the comparison ignores the order of the search.
     */
    private fun search(audience: AudienceState, event: EventObject? = null): List<Long> {
        logic.suitableExperimentsService.updateActiveAudienceState(audience)
        return logic.suitableExperimentsService.searchSuitableExperiments(event).sorted()
    }

    /** Waits for the blocks queued on the incoming queue before this call. */
    private fun drain() {
        // The block goes onto the incoming queue behind everything queued so far, so the
        // count-down means those blocks have run; the wait fails after 10 s.
        val latch = CountDownLatch(1)
        QueueManager.runIncoming { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun backendConditionsMatchTheAudience() {
        // Traced at level 5: experiment 1 passes (5 >= 3); 2 passes (pCount 2 is in [1,2]); 3
        // fails (channel 4 is in [4,5]); 4 fails (FR is not DE); 5 passes (vip and payingUser are
        // both true). The path "parameters/vip" becomes searchPath ["parameters","vip"].
        // Experiment 6 is expected too although 5 is not above 10; it is the only one marked
        // testing.
        store(
            experiment(1, condition("backend", "user", "level", ">=", "3")),
            experiment(2, condition("backend", "user", "pCount", "IN", "[1,2]")),
            experiment(3, condition("backend", "user", "channel", "NOT IN", "[4,5]")),
            experiment(4, condition("backend", "user", "country", "==", "\"DE\"")),
            experiment(5, condition("backend", "pl", "parameters/vip", "boolean", "true"),
                condition("backend", "user", "payingUser", "boolean", "true")),
            experiment(6, condition("backend", "user", "level", ">", "10"), testing = true)
        )
        assertEquals(listOf(1L, 2L, 5L, 6L), search(audience(level = 5)))

        // A refused experiment is stored as such for the user; a processed one is left out for now.
        logic.abTestRemoteConfigService.markAsRefused(listOf(1))
        logic.suitableExperimentsService.markAsProcessed(listOf(2))
        assertEquals(listOf(5L, 6L), search(audience(level = 5)))
    }

    @Test
    fun firstVersionIsComparedAsAVersion() {
        // With firstVersion "1.10": 11 fails, because 1.10 is later than 1.9.5 as a version,
        // though as text "1.10" < "1.9.5". 12 passes because 1.10 < 1.10.1. 13 passes because 1.10
        // is taken as equal to 1.10.0. 14 fails because 1.10 is in its list.
        store(
            experiment(11, condition("backend", "user", "firstVersion", "<", "\"1.9.5\"")),
            experiment(12, condition("backend", "user", "firstVersion", "<", "\"1.10.1\"")),
            experiment(13, condition("backend", "user", "firstVersion", "IN", "[\"1.10.0\",\"3.0\"]")),
            experiment(14, condition("backend", "user", "firstVersion", "NOT IN", "[\"1.10\"]"))
        )
        assertEquals(listOf(12L, 13L), search(audience(firstVersion = "1.10")))
    }

    @Test
    fun localConditionsMatchTheEvent() {
        store(experiment(21, condition("local", "ce", "name", "==", "\"win\"")))
        // The event carries its code and name in eventJson and belongs to the state's active user,
        // which is the user the local condition is checked for.
        fun event(code: String, name: String) =
            EventObject(userId = state.activeUser.idKey, code = code, eventJson = """{"code":"$code","name":"$name"}""")

        // A local condition needs an event. Without one, experiment 21 does not suit even though
        // it has no backend condition.
        assertEquals(emptyList<Long>(), search(audience()))
        assertEquals(listOf(21L), search(audience(), event("ce", "win")))
        assertEquals(emptyList<Long>(), search(audience(), event("ce", "lose")))
        // The name matches but the code "lu" is not the condition's "ce", so nothing suits.
        assertEquals(emptyList<Long>(), search(audience(), event("lu", "win")))
    }

    @Test
    fun anOfferSetsTheGroupsConfigUntilReset() {
        // Experiment 31 has no conditions, so only the offer decides its group.
        store(experiment(31))
        // Offers are accepted only while the activation task runs. refusedLateOrUnfitOffersFail
        // stops it to show the late case.
        logic.taskService.activationTask.launchTask {}
        // Group b of experiment 31 sets speed to 3, and color keeps its default.
        OffersReceivedCallback(logic)(listOf(SuitableExperiment(31, "b")), SuitableExperimentSet(mutableListOf(31)))
        drain()
        // The offer reports only the change; no received or prepare entry comes from this path.
        assertEquals(listOf("changed Success"), calls)
        assertEquals(mapOf("speed" to "3", "color" to "red"), logic.getConfig())

        // Applied, the group is stored for the user and outlives this session's services.
        logic.applyConfig()
        // A fresh service over the same storages, so the marker it returns comes from storage and
        // not from this logic's memory.
        fun stored() = InvolvedExperimentsService(
            factory.abTestExperimentsStorage, factory.abTestExperimentsStateStorage, state, DeviceMetrics(0.0, 10.0, false)
        ).tryLoadExperimentMarker()
        assertEquals(ExperimentMarker(31, "b"), stored())

        // Reset brings back the defaults and deletes the stored marker, so stored() returns null.
        logic.resetConfig()
        assertEquals(mapOf("speed" to "1", "color" to "red"), logic.getConfig())
        assertNull(stored())
    }

    @Test
    fun refusedLateOrUnfitOffersFail() {
        // All three are testing experiments. 42 sets "size", which the defaults lack.
        store(experiment(41, testing = true), experiment(42, testing = true, key = "size"), experiment(43, testing = true))
        val set = { id: Long -> SuitableExperimentSet(mutableListOf(id)) }

        // Refused: the experiment is not suitable any more.
        logic.taskService.activationTask.launchTask {}
        // 41 is in the suitable set but not among the offers, so it counts as refused.
        OffersReceivedCallback(logic)(emptyList(), set(41))
        // A key that the defaults lack cannot be laid over them.
        logic.taskService.activationTask.launchTask {}
        OffersReceivedCallback(logic)(listOf(SuitableExperiment(42, "a")), set(42))
        // After the activation wait.
        logic.taskService.activationTask.stopTask()
        OffersReceivedCallback(logic)(listOf(SuitableExperiment(43, "a")), set(43))
        drain()

        // Each of the three offers ends in one changed Failure, and none of them reports a
        // received or a prepare.
        assertEquals(List(3) { "changed Failure" }, calls)
        assertEquals(mapOf("speed" to "1", "color" to "red"), logic.getConfig())
        // After their failures, none of the three experiments is returned by a search any more.
        assertEquals(emptyList<Long>(), logic.suitableExperimentsService.searchSuitableExperiments(null))
    }
}
