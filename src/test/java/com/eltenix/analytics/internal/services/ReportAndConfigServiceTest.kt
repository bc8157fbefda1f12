package com.eltenix.analytics.internal.services

import analytics.dispatch.ElteNixEventController
import analytics.dispatch.SdkConfigUpdateAction
import analytics.model.BackendDispatcher
import analytics.payload.PackagesRecord
import app.version.ConfigHolder
import app.version.DeviceMetrics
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
import com.eltenix.analytics.internal.validator.Validator
import event.TrackingStatusEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AnalyticsRoutes
import standin.BackendStandIn
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReportAndConfigServiceTest {

    private val standIn = BackendStandIn(0)
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val coreFactory by lazy { CoreFactory(app) }
    /**
     * The device manager, the core manager and a migration that does nothing make up the state;
     * the app key given here is the one the first test expects in the sent report.
     */
    private val state by lazy {
        StateManager(
            DeviceManager(coreFactory.platform, coreFactory.identifiersStorage, coreFactory.elteNixUuidStorage, coreFactory.toolsStorage, false),
            CoreManager("servicesAppKey", coreFactory.projectStorage, coreFactory.userStorage),
            null,
            object : IMigration {
                // Left empty, so building the state moves no data.
                override fun migrateData(activeProject: Project) {}
            }
        )
    }
    /**
     * Built on first use, after state, from the state, the factory and fresh managers and holders.
     */
    private val services by lazy {
        ServicesFactory.getInstance(
            state, coreFactory, AbTestManager(), EventController(), DeviceMetrics(0.0, 10.0, false), ConfigHolder()
        )
    }

    @After
    fun stop() {
        standIn.stop()
    }

    /** Runs the block on a queue and waits for it, so everything queued before it has run. */
    private fun <T> on(queue: (() -> Unit) -> Unit, block: () -> T): T {
        // The one-slot queue carries the block's result, or what it threw, back to the test
        // thread.
        val result = ArrayBlockingQueue<Result<T>>(1)
        // runCatching keeps an exception inside the queue from being lost; getOrThrow below
        // rethrows it on the test thread.
        queue { result.put(runCatching(block)) }
        // poll gives up after ten seconds, and the !! then fails the test if the queue never ran
        // the block.
        return result.poll(10, TimeUnit.SECONDS)!!.getOrThrow()
    }

    /** Packs the stored events into a report and waits until its send and what follows have run. */
    private fun sendBufferedEvents() {
        // Packing and the send start on the incoming queue.
        on(QueueManager::runIncoming) { services.reportService.sendBufferedEvents() }
        // An empty block on the network queue waits for the send. The empty block after it on the
        // incoming queue waits for whatever the send queued back, such as deleting the sent
        // report. Reversing the order could let the asserts run before that.
        on(QueueManager::runNetwork) {}
        on(QueueManager::runIncoming) {}
    }

    /** What the database holds, read as at the next start. */
    private fun storedReports() = CoreFactory(app).reportStorage.getAll(
        PackagesRecord(packages = listOf()).getModelColumnsTypes()
    )

    /**
     * Like storedReports, reads the events table through a new factory with EventObject's column
     * types.
     */
    private fun storedEvents() = CoreFactory(app).eventStorage.getAll(EventObject.columnsTypes)

    @Test
    fun reportPackedFromStoredEventsReachesBackendAndIsDeletedAfterItIsTaken() {
        BackendDispatcher.baseUrl = standIn.url()
        // The event is added on the incoming queue, the same queue that sendBufferedEvents later
        // packs on.
        on(QueueManager::runIncoming) { services.eventsService.addEvent(TrackingStatusEvent(true)) }

        sendBufferedEvents()

        val report = AnalyticsRoutes.of(standIn).reports().single()
        assertEquals("servicesAppKey", report.app)
        assertEquals(listOf("ts"), report.events().map { it.get("code").asString })
        assertEquals(state.activeDeviceIdentifiers.deviceIdentifier, report.ids["DeviceId"])
        assertTrue(storedReports().isEmpty())
        assertTrue(storedEvents().isEmpty())
    }

    @Test
    fun failedSendKeepsTheReportForTheNextSend() {
        // The send to this address fails, which is the case this test needs.
        BackendDispatcher.baseUrl = "http://127.0.0.1:1"
        on(QueueManager::runIncoming) { services.eventsService.addEvent(TrackingStatusEvent(true)) }

        sendBufferedEvents()

        // Packing already moved the event into the report, so after the failed send only the
        // report row remains.
        assertEquals(1, storedReports().size)
        assertTrue(storedEvents().isEmpty())

        // The failure cleared the sending flags, so the next call sends the kept report.
        BackendDispatcher.baseUrl = standIn.url()
        sendBufferedEvents()

        assertEquals(listOf("ts"), AnalyticsRoutes.of(standIn).reports().single().events().map { it.get("code").asString })
        assertTrue(storedReports().isEmpty())
    }

    /**
     * The config answer has to reach three places: the live project, the Validator's exclusions
     * and the stored project row, and it has to restart the timers with the new period.
     */
    @Test
    fun configAnswerIsStoredInTheProjectAndRestartsTheTimers() {
        BackendDispatcher.baseUrl = standIn.url()
        AnalyticsRoutes.of(standIn).config("timeForRequest", 100)
            .config("exclude", """{"version":2,"events":{"ce":["cheat"]}}""")
        val requestTick = CountDownLatch(1)
        // Counts live threads whose names start with "Timer-", the name java.util.Timer gives its
        // threads.
        val timerThreads = { Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") } }
        // Each of these holds its own timer thread from the start.
        services.timerService
        services.analyticsConfigService
        // Taken after both services exist, so their own timer threads are already counted.
        val threadsBefore = timerThreads()
        val logic = ElteNixEventController(services, app)
        // The update action and the tick callback are set before anything starts. The timers are
        // started before the config is requested, so there are running timers for the answer to
        // restart.
        on(QueueManager::runIncoming) {
            services.analyticsConfigService.onSdkConfigUpdate = SdkConfigUpdateAction(logic)
            services.timerService.onRequestTimerTick = { requestTick.countDown() }
            services.activityService.startActivity()
            services.timerService.startTimers()
            services.analyticsConfigService.receiveAnalyticsConfig()
        }
        // The config request runs on the config queue and its answer is handled on the incoming
        // queue; waiting on each in turn lets the asserts see the updated project.
        on(QueueManager::runConfigQueue) {}
        on(QueueManager::runIncoming) {}

        assertEquals(100L, state.activeProject.configuration.timeForRequest)
        // The exclude rule is read through the static Validator, so the answer also changes state
        // outside the project.
        assertTrue(Validator.isExcluded("ce", "cheat"))
        // The request timer now ticks with the received period instead of the default two minutes.
        assertTrue(requestTick.await(5, TimeUnit.SECONDS))
        // Starting and restarting the four timers takes no thread beyond the service's own.
        assertEquals(threadsBefore, timerThreads())
        // The single project row, read back through a new factory, holds the received period and
        // exclude list, so both survive a restart.
        val stored = CoreFactory(app).projectStorage.getAll(Project.columnsTypes).single() as Project
        assertEquals(100L, stored.configuration.timeForRequest)
        assertEquals(listOf("cheat"), stored.configuration.exclude!!.eventsList!!["ce"])
    }
}
