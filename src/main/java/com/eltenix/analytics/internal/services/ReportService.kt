/*
 * Turns analytics events into report packages and delivers them to the backend. A single event can
 * go straight out on the flash queue. Buffered events are read per user, enriched by the event
 * controller, split into packages of up to the configured count and stored as one record per user.
 * Those events are then deleted from the event store, and sendSavedReports posts the stored
 * records on the network queue. Success posts a delete task and fires onReportSendAction, a
 * failure stops the batch, and savedReportsScheduled keeps a second batch from starting while one
 * is in flight.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import event.Event
import java.util.Collections
import analytics.model.Outcome
import analytics.payload.ReportPackage
import analytics.payload.PackagesRecord
import app.event.query.NullableTextType
import app.event.query.ConditionOperator
import app.event.query.EventValue
import app.event.query.TextType
import app.event.query.LongType
import app.event.query.SelectParameter
import app.servicetasks.DeleteReportTask
import app.servicetasks.FlushPendingReportTask
import app.servicetasks.ResetReportFlagsTask

internal class ReportService(
    val stateManager: IStateManager,
    private val eventController: IEventController,
    internal val reportsRepository: IRepository,
    private val eventRepository: IRepository,
    val backend: IBackend
) : IReportService {

    /**
     * Invoked on the network queue after each report the backend accepts, so once per report
     * rather than once per batch.
     */
    override var onReportSendAction: (() -> Unit)? = null

    private var pendingUserKeys: MutableList<Long> = Collections.synchronizedList(mutableListOf())
    /**
     * Set to true when a batch is handed to the network queue and never cleared inside this class.
     */
    internal var savedReportsScheduled = false
    /**
     * Records that a send was requested while savedReportsScheduled was true.
     */
    internal var pendingResend = false

    /**
     * Sends one event as its own single-package record without storing it first; project,
     * identifiers and package are built on the caller's thread, and only the request runs on the
     * flash queue.
     */
    override fun sendFlashEvent(event: Event) {
        val project = stateManager.activeProject
        val user = stateManager.activeUser
        val identifiers = stateManager.getIdentifiers(user)

        val packageInfo = createReport(listOf(event.json))
        val record = PackagesRecord(packages = listOf(packageInfo))

        QueueManager.runFlashQueue {
            Logger.info("Trying to send the Report [${record.uuid}]")
            val outcome = backend.sendAnalytic(project.applicationKey, identifiers, record)
            // A failure is ignored, so an event sent this way is not kept for a later retry.
            when (outcome) {
                is Outcome.Success -> {
                    Logger.info("The report [${record.uuid}] has been sent successfully")
                }

                is Outcome.Failure -> Unit
            }
        }
    }

    /**
     * Moves every user's buffered events into stored report records, then tries to send all stored
     * records; nothing happens while the event controller reports sending as disabled.
     */
    override fun sendBufferedEvents() {
        if (!eventController.isReportSendingEnable())
            return

        // Users without a sessionId map to Long.MAX_VALUE and so come last; sendSavedReports uses
        // the same order.
        val users = stateManager.allUsers.sortedBy { it.sessionId ?: Long.MAX_VALUE }
        for (user in users) {
            // The whole event table is read again for each user and narrowed to rows whose userId
            // matches that user's idKey.
            val rawEvents = eventRepository.getAll(EventObject.columnsTypes).toTypedArray()
                .map { it as EventObject }
                .filter { it.userId == user.idKey }

            val events = eventController.richEventObjects(rawEvents)

            // A user with no enriched events gets no record and no delete.
            if (events.isEmpty()) continue

            val reports = mutableListOf<ReportPackage>()
            var count = 0
            val project = stateManager.activeProject
            var reportEventsJson = mutableListOf<String>()

            for (info in events) {
                count++
                reportEventsJson.add(info.eventJson)

                // A package is closed when it reaches countForRequest events or at the last event,
                // so 5 events with countForRequest 2 give packages of 2, 2 and 1.
                if ((reportEventsJson.size >= project.configuration.countForRequest) || count == events.size) {
                    val packageInfo = this.createReport(reportEventsJson)
                    reports.add(packageInfo)
                    reportEventsJson = mutableListOf()
                }
            }

            val packages = PackagesRecord(userId = user.idKey, packages = reports)
            // packagesJson is one of the columns read back by removeInactiveUsers and
            // sendSavedReports.
            packages.packagesJson = packages.json
            reportsRepository.insert(packages)
            val eventObjectParams = events.map {
                EventParam("_id", EventValue.LongValue(it.idKey))
            }
            // Only the enriched events are deleted, matched by _id, and only after their record
            // has been inserted.
            eventRepository.delete(events, eventObjectParams, ConditionOperator.JEST_ONE)
        }

        // Runs even when no new record was made, so records left from an earlier failed send are
        // tried again.
        sendSavedReports()
    }

    /**
     * Deletes every stored report record whose userId belongs to the given users; their buffered
     * events in the event store are not touched here.
     */
    override fun removeInactiveUsers(users: List<User>) {
        val userIds = users.map { it.idKey }
        val packages = reportsRepository.getAll(listOf(
            SelectParameter("_id", LongType.instance),
            SelectParameter("userId", LongType.instance),
            SelectParameter("packagesJson", NullableTextType.instance),
            SelectParameter("uuid", TextType.instance)
        )).toList().map { it as PackagesRecord }.filter { it.userId in userIds }
        val criteria = packages.map { EventParam("_id", EventValue.LongValue(it.idKey)) }

        // No delete call is made when no record matches.
        if (criteria.isNotEmpty()) {
            reportsRepository.delete(packages, criteria, ConditionOperator.JEST_ONE)
        }
    }

    override fun removeAllReports() {
        reportsRepository.deleteAll()
    }

    /**
     * Collects stored records for all users in session order, attaches each user's identifiers and
     * the active project's application key, and sends them one by one on the network queue.
     */
    internal fun sendSavedReports() {
        // A send is already in progress; remember to run again once it finishes
        if (savedReportsScheduled) {
            pendingResend = true
            return
        }

        val users = stateManager.allUsers.sortedBy { it.sessionId ?: Long.MAX_VALUE }
        val activeUserKey = stateManager.activeUser.idKey
        // Every record is sent with the currently active project's key, whichever project was
        // active when it was stored.
        val storedProjectKey = stateManager.activeProject.applicationKey
        val reportsToSend = mutableListOf<PackagesRecord>()

        for (user in users) {
            val identifiers = stateManager.getIdentifiers(user)
            // Only the active user keeps its eltenix ids; reports stored for other users are sent
            // with those ids cleared.
            if (user.idKey != activeUserKey) {
                identifiers.eltenixId = null
                identifiers.crossPlatformEltenixId = null
                identifiers.eltenixIdTimestamp = null
            }

            val reports = reportsRepository.getAll(listOf(
                SelectParameter("_id", LongType.instance),
                SelectParameter("userId", LongType.instance),
                SelectParameter("packagesJson", NullableTextType.instance),
                SelectParameter("uuid", TextType.instance)
            )).toList().map { it as PackagesRecord }.filter { it.userId == user.idKey }
            if (reports.isNotEmpty()) {
                reports.forEach {
                    // Both fields are set on the in-memory records only and carry the key and ids
                    // into the queued block.
                    it.storedJson = storedProjectKey
                    it.identifiers = identifiers
                }
                reportsToSend.addAll(reports)
                Logger.info("Send buffered events for user [${user.userId ?: ""}]")
            }
        }
        if (reportsToSend.isNotEmpty()) {
            // Set before posting, so a call arriving while the queue runs only sets pendingResend.
            savedReportsScheduled = true
            QueueManager.runNetwork {
                for (report in reportsToSend) {
                    Logger.info("Trying to send the Report [${report.uuid}]")
                    val identifiers = report.identifiers
                    val applicationKey = report.storedJson
                    // Both fields were filled above for every collected record, so this check
                    // passes for them; a record failing it would be neither sent nor deleted.
                    if (identifiers != null && applicationKey != null) {
                        val outcome = backend.sendAnalytic(applicationKey, identifiers, report)
                        val result = when (outcome) {
                            is Outcome.Success -> {
                                Logger.info("The report [${report.uuid}] has been sent successfully")
                                // Deletion is posted to the incoming queue instead of running on
                                // the network thread.
                                QueueManager.runIncoming(DeleteReportTask(this, report))
                                onReportSendAction?.invoke()
                                true
                            }

                            is Outcome.Failure -> {
                                Logger.debug("The network queue is stopped")
                                pendingUserKeys.clear()
                                false
                            }
                        }
                        // On the first failure the remaining reports are left stored and the loop
                        // stops; ResetReportFlagsTask is posted instead of FlushPendingReportTask.
                        if (!result) {
                            QueueManager.runIncoming(ResetReportFlagsTask(this))
                            return@runNetwork
                        }
                    }
                }
                // Reached only when no send in the batch failed.
                QueueManager.runIncoming(FlushPendingReportTask(this))
            }
        }
    }

    /**
     * Wraps the event JSON strings with the current device language and application data;
     * codeVersion is turned into a string for appBuildVersion.
     */
    private fun createReport(events: List<String>): ReportPackage {
        val applicationData = stateManager.applicationData
        val deviceConstants = stateManager.deviceConstants

        return ReportPackage(
            language = deviceConstants.language,
            appVersion = applicationData.appVersion,
            appBuildVersion = applicationData.codeVersion.toString(),
            sdkVersion = applicationData.sdkVersionName,
            sdkCodeVersion = applicationData.sdkVersionCode,
            bundle = applicationData.bundleId,
            engine = applicationData.platformEngine,
            installationSource = applicationData.installSource,
            events = events
        )
    }
}
