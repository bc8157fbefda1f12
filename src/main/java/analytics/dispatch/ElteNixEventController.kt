/*
 * Turns the game's analytics calls into queued events for the internal services. Most senders read
 * the current session id and level from activityService and userService, build one event, and pass
 * it to eventsService. Several senders then flush through sendPeopleData and
 * reportService.sendBufferedEvents. startSdk must run first: it flushes leftover accruals of
 * stored users, sends device info, opens the session, and requests the referrer, config and
 * backend ids. Most senders return silently without a session id. User switches, level changes and
 * tracking changes send pending accruals and people data under the old state before changing it.
 */
package analytics.dispatch

import android.content.Context
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IAnalyticsConfigService
import com.eltenix.analytics.internal.services.ICurrencyAccrualService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.ILevelResourceService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.ISubscriptionService
import com.eltenix.analytics.internal.services.ITimerService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.utils.Services
import com.eltenix.analytics.internal.validator.PaymentData
import com.eltenix.analytics.internal.validator.SocialNetworkPostData
import com.eltenix.analytics.internal.validator.ValidateAdImpressionData
import com.eltenix.analytics.internal.validator.Validator
import callbacks.SdkCallbacks
import event.Attribution
import event.AdRevenueEvent
import event.BalanceEvent
import event.DeviceInfo
import event.Event
import event.LevelUp
import event.Resources
import event.TrackingStatusEvent
import app.economy.CurrencyAccrualEvent
import app.economy.LevelResourceEntry
import app.economy.ResourceBoughtEvent
import app.economy.ResourceType
import report.CustomEvent
import people.PeopleEvent
import app.progress.Location
import app.progress.ProgressionEvent
import app.progress.ProgressionParameter
import analytics.message.SessionStartMessage
import analytics.message.UserEngagementMessage
import app.events.PaymentEvent
import app.events.PaymentType
import app.events.PurchaseEvent
import app.events.RestoredSubscriptionsEvent
import app.events.SubscriptionPaymentEvent
import app.social.SocialPostEvent
import app.social.SocialShareEvent
import app.tutorial.TutorialStepEvent
import org.json.JSONObject

/** EventSink implementation backed by the existing analytics services. */
internal class ElteNixEventController(
    val servicesFactory: ServicesFactory,
    context: Context,
) : EventSink, SdkCallbacks {

    /**
     * Each service is read from servicesFactory once, when the controller is built, and every
     * method below works through these references.
     */
    val projectService: IProjectService = servicesFactory.projectService
    val userService: IUserService = servicesFactory.userService
    val activityService: IActivityService = servicesFactory.activityService
    val analyticsConfigService: IAnalyticsConfigService = servicesFactory.analyticsConfigService
    val currencyAccrualService: ICurrencyAccrualService = servicesFactory.currencyAccrualService
    val eventsService: IEventsService = servicesFactory.eventsService
    val reportService: IReportService = servicesFactory.reportService
    val levelResourceService: ILevelResourceService = servicesFactory.levelResourceService
    val timerService: ITimerService = servicesFactory.timerService
    val peopleService: IPeopleService = servicesFactory.peopleService
    val subscriptionService: ISubscriptionService = servicesFactory.subscriptionService

    /**
     * Built from the application context rather than the given context; startActivity and
     * stopActivity start and stop its session service.
     */
    var services: Services = Services(context.applicationContext)
    /**
     * Set only at the very end of startSdk and never cleared here; setTrackingAvailability uses it
     * to choose between a full startSdk and just restarting the session.
     */
    var started = false
    /**
     * Kept so notifyIdentifiersUpdated can call it; setIdentifiersUpdateHandler also gives the
     * same handler to analyticsConfigService.
     */
    private var identifiersUpdateHandler: ((Long?) -> Unit)? = null

    /**
     * Refuses a second start and refuses to start while activityService already reports an active
     * session, logging an error in both cases and changing nothing.
     */
    fun startSdk() {
        if (started) {
            Logger.error("The SDK is already running!")
            return
        }
        if (activityService.isActive) {
            Logger.error("Activity cannot be launched before the SDK starts!")
            return
        }

        // Stored users are ordered with UserOrderComparator, and their events are added in that
        // order. For each user that has a session id and a last accrual time, the leftover
        // accruals are sent with that user's level and stamped with that time, then removed.
        val sortedUsers = userService.getAllUsers().sortedWith(UserOrderComparator())
        for (user in sortedUsers) {
            val userSessionId = user.sessionId
            if (userSessionId != null) {
                val time = currencyAccrualService.getLastCreatedTime(user)
                if (time != null) {
                    sendResourcesEvent(userSessionId, user.level, time, user)
                }
            }
        }

        // Device info is queued before startActivity adds the session start message.
        sendDeviceInfo()

        startActivity()

        // The referrer is requested only when Validator does not exclude the "rf" key and none was
        // sent yet. The callback runs on QueueManager's incoming queue and checks isRefererSent
        // again, because sendReferralProperties may have set it meanwhile.
        if (!Validator.isExcluded("rf", null) && !projectService.isRefererSent) {
            val referrerSent = ReferrerSentAction(this)
            projectService.getReferrerData {
                // A referrer the game sent meanwhile is the one attribution.
                QueueManager.runIncoming { if (!projectService.isRefererSent) referrerSent(it) }
            }
        }

        // Passing true sends people data even when peopleService reports nothing pending, though
        // tracking and a session id are still required.
        sendPeopleData(true)
        reportService.sendBufferedEvents()

        // After the flushes, the validator and analytics config are refreshed. Backend ids are
        // requested when none are stored or when userService says a request is always needed.
        projectService.updateValidator()
        analyticsConfigService.receiveAnalyticsConfig()

        if (!userService.hasBackendIds() || userService.alwaysNeedRequest()) {
            analyticsConfigService.receiveUserBackendIds()
        }

        // Any early return above leaves started false, so a later call runs the whole start again.
        started = true
    }

    /**
     * Builds one DeviceInfo from projectService's device constants, screen info, advertising id
     * and identifiers, and queues it. Nothing is sent when Validator excludes the "di" key.
     */
    fun sendDeviceInfo() {
        if (Validator.isExcluded("di", null)) {
            return
        }

        val deviceConstants = projectService.deviceConstants
        val screenInfo = projectService.deviceResolution
        val advertisingId = projectService.advertisingId
        val deviceIdentifiers = projectService.deviceIdentifiers

        // Limited tracking defaults to true and the token to null; only an
        // AdvertisingIdResult.AdvertisingId overrides them. There a null isLimitAdTrackingEnabled
        // counts as false, because null == true is false.
        var isLimitedTracking = true
        var advertisingIdToken: String? = null
        if (advertisingId is AdvertisingIdResult.AdvertisingId) {
            isLimitedTracking = advertisingId.isLimitAdTrackingEnabled == true
            advertisingIdToken = advertisingId.token
        }

        val deviceInfo = DeviceInfo(
            osVersion = deviceConstants.deviceVersionKey,
            os = deviceConstants.osKey,
            displayPpi = screenInfo.screenDPI,
            displayResolution = screenInfo.screenResolution,
            displayDiagonal = screenInfo.screenInches,
            manufacturer = deviceConstants.manufacturer,
            model = deviceConstants.model,
            timeZoneOffset = deviceConstants.timezoneOffset,
            apiLevel = deviceConstants.apiLevel,
            limitAdTracking = isLimitedTracking,
            userAgent = deviceConstants.userAgent,
            androidId = null,
            advertisingId = advertisingIdToken,
            uuid = deviceIdentifiers.uuid,
            instanceId = null,
        )

        // androidId and instanceId start as null in the constructor and are filled only when
        // deviseOwner is anything other than DTDPlatformOwner.Other.
        if (projectService.deviseOwner != DTDPlatformOwner.Other) {
            deviceInfo.androidId = deviceConstants.androidId
            deviceInfo.instanceId = deviceConstants.odin
        }

        eventsService.addEvent(deviceInfo)
    }

    /**
     * Gives a one-item list holding the name of the location started by sendStartProgressionEvent,
     * or null when no location or name is set; most events attach this as inProgress.
     */
    fun getLocationList(): List<String>? {
        return userService.location?.name?.let { listOf(it) }
    }

    /**
     * Queues a PeopleEvent for the current session and level, then resets peopleService's
     * bookkeeping. Nothing happens when tracking is off or no session exists.
     */
    fun sendPeopleData(isStartSession: Boolean) {
        if (!projectService.trackingAvailable) {
            return
        }

        // Outside session start, data goes out only when peopleService reports pending changes.
        if (!peopleService.isNeedToSend && !isStartSession) {
            return
        }

        val sessionId = activityService.sessionId ?: return
        val userLevel = userService.userLevel
        // When peopleService is flagged for clearing, the event carries null params. Otherwise
        // parameters are read and the changed keys reset. An empty result then ends the call with
        // no event, after the changed keys were already cleared.
        val params = if (!peopleService.isNeedToClear) {
            val data = peopleService.getParameters(isStartSession)
            peopleService.clearChangedKeys()
            if (data.isEmpty()) {
                return
            }
            data
        } else {
            null
        }

        val event = PeopleEvent(userLevel, sessionId, params, getLocationList())
        eventsService.addEvent(event)
        // These resets run only on the path that actually queued an event.
        peopleService.removeNulls()
        peopleService.unmarkUpdated()
        peopleService.unmarkCleared()
    }

    /**
     * Flushes the active user's accruals under the current session and level. The null createdTime
     * keeps the event's own timestamp; nothing happens without a session or stored accruals.
     */
    fun sendPendingCurrencyAccruals() {
        val sessionId = activityService.sessionId ?: return
        if (currencyAccrualService.isContainsCurrencyAccrual()) {
            sendResourcesEvent(sessionId, userService.userLevel, null, null)
        }
    }

    /**
     * Reads earned and bought totals for numberOfCurrencies currencies from the given user, or
     * from the active user when user is null. It queues one ResourceBoughtEvent for that same
     * user, then removes that user's accruals so they are not counted twice.
     */
    fun sendResourcesEvent(sessionId: Long, level: Int, createdTime: Long?, user: User?) {
        val currencyCount = projectService.numberOfCurrencies
        val earnedResources = currencyAccrualService.getEarnedResources(currencyCount, user)
        val boughtResources = currencyAccrualService.getBoughtResources(currencyCount, user)
        val event = ResourceBoughtEvent(level, boughtResources, earnedResources, sessionId)

        // startSdk passes the last accrual time here, so old accruals are dated when they were
        // created rather than when the SDK started.
        if (createdTime != null) {
            event.timestamp = createdTime
        }

        if (user != null) {
            eventsService.addEvent(event, user)
            currencyAccrualService.removeResources(user)
        } else {
            eventsService.addEvent(event)
            currencyAccrualService.removeResourcesForActiveUser()
        }
    }

    /**
     * Deletes stored data for the given users from the user, events, currency, level resource,
     * report and people services. An empty list does nothing, and null user ids are logged as
     * empty strings.
     */
    fun removeInactiveUsersData(users: List<User>) {
        if (users.isEmpty()) {
            return
        }

        Logger.debug("Remove inactive users ${users.map { it.userId ?: "" }}", null)
        userService.removeInactiveUsersData(users)
        eventsService.removeInactiveUsers(users)
        currencyAccrualService.removeInactiveUsers(users)
        levelResourceService.removeInactiveUsers(users)
        reportService.removeInactiveUsers(users)
        peopleService.removeInactiveUsers(users)
    }

    /**
     * Stores the handler for notifyIdentifiersUpdated and passes the same one to
     * analyticsConfigService; null clears both.
     */
    fun setIdentifiersUpdateHandler(handler: ((elteNixId: Long?) -> Unit)?) {
        identifiersUpdateHandler = handler
        analyticsConfigService.onIdentifiersUpdate = handler
    }

    /**
     * Calls the stored handler with the current eltenixId from projectService; with no handler
     * set, nothing runs.
     */
    override fun notifyIdentifiersUpdated() {
        val deviceIdentifiers = projectService.deviceIdentifiers
        identifiersUpdateHandler?.invoke(deviceIdentifiers.eltenixId)
    }

    /**
     * The session service is started before the active check, so it starts even when a session is
     * already running; everything after runs only for an inactive session.
     */
    override fun startActivity() {
        services.startSessionService()
        if (activityService.isActive) {
            return
        }

        // With tracking off only an info line is logged: no session, message or timers.
        if (projectService.trackingAvailable) {
            Logger.debug("Start activity")
            // A session start message is queued and flushed only when
            // activityService.startActivity returns true and yields a session id. Timers start
            // whenever tracking is on, even if that start returned false.
            if (activityService.startActivity()) {
                activityService.sessionId?.let { sessionId ->
                    // The session id is passed both as the session id and as the session start time.
                    val sessionStart = SessionStartMessage(
                        sessionId,
                        sessionId,
                        userService.userLevel,
                        getLocationList(),
                    )
                    eventsService.addEvent(sessionStart)
                    reportService.sendBufferedEvents()
                }
            }
            timerService.startTimers()
        } else {
            Logger.info("SDK not active!\n\t Tracking status is Disable!")
        }
    }

    /**
     * Acts only during an active session. Pending accruals and people data are sent first because
     * both need a session id, so they must run before activityService.stopActivity.
     */
    override fun stopActivity() {
        if (activityService.isActive) {
            Logger.debug("Stop activity")
            sendPendingCurrencyAccruals()
            sendPeopleData(false)

            // The id is read before stopping, so the engagement event is tagged with the session
            // that just ended.
            val sessionId = activityService.sessionId
            val sessionDuration = activityService.stopActivity()
            if (sessionId != null && sessionDuration != null) {
                // Only a positive duration produces an engagement event. For example, 0 logs a
                // debug line, and a null duration or id produces nothing.
                if (sessionDuration > 0) {
                    val event = UserEngagementMessage(
                        sessionId = sessionId,
                        level = userService.userLevel,
                        length = sessionDuration,
                        inProgress = getLocationList(),
                    )
                    eventsService.addEvent(event)
                } else {
                    Logger.debug("The user engagement event was not generated, session length is zero")
                }
            }

            // The flush, stopping the timers, and stopping the session service happen only inside
            // the active branch.
            reportService.sendBufferedEvents()
            timerService.stopTimers()
            services.stopSessionService()
        }
    }

    /**
     * Each getter calls its completion handler at once, on the calling thread, with the current
     * value.
     */
    override fun getDeviceId(completionHandler: (String) -> Unit) {
        completionHandler(projectService.deviceIdentifiers.deviceIdentifier)
    }

    override fun getSdkVersion(completionHandler: (String) -> Unit) {
        completionHandler(projectService.getSDKVersion())
    }

    override fun getUserId(completionHandler: (String) -> Unit) {
        // A missing active user id is reported as an empty string.
        val activeUserId = userService.activeUserId
        if (activeUserId != null) {
            completionHandler(activeUserId)
        } else {
            completionHandler("")
        }
    }

    override fun getCurrentLevel(completionHandler: (Int) -> Unit) {
        completionHandler(userService.userLevel)
    }

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) {
        completionHandler(projectService.obfuscatedAccountId)
    }

    override fun getTrackingEnabled(completionHandler: (Boolean) -> Unit) {
        completionHandler(projectService.trackingAvailable)
    }

    /**
     * Switches the active user. Nothing changes without an active user, when the id is unchanged,
     * or when it equals the device identifier.
     */
    override fun setUserId(newUserId: String) {
        val activeUserId = userService.activeUserId ?: return
        if (activeUserId == newUserId) {
            Logger.warning("The current userId is equal to the new userId [$newUserId]!", null)
            return
        }

        val deviceId = projectService.deviceIdentifiers.deviceIdentifier
        if (newUserId == deviceId) {
            Logger.warning("The userId matches the deviceId [$newUserId]!\n\tSetting up a userId is not possible", null)
            return
        }

        // An empty new id while the default user is active is refused.
        if (userService.isDefaultUser() && newUserId == "") {
            Logger.warning("The current user is already a default user", null)
            return
        }

        // For a counted non-default user, the current-balance mark is reset so sendCurrentBalance
        // can queue a balance again.
        if (!userService.isDefaultUser() && projectService.isUserCounting) {
            userService.changeCurBalanceSentMark(false)
        }

        // A counted non-default user switches inside a full session cycle: accruals flush under
        // the old user, the session stops, and the new user is activated with its location
        // cleared. Device info and a new session then go out for it. Otherwise only the active
        // user changes and the session stays open.
        if (!userService.isDefaultUser() && projectService.isUserCounting) {
            sendPendingCurrencyAccruals()
            stopActivity()
            userService.activateUser(newUserId)
            userService.clearLocation(true)
            sendDeviceInfo()
            startActivity()
            reportService.sendBufferedEvents()
        } else {
            userService.activateUser(newUserId)
        }

        Logger.info("The userId [$activeUserId] changed to [${userService.activeUserId ?: ""}]!", null)
        if (userService.isDefaultUser()) {
            Logger.debug("Default user activated!")
        }

        // Backend ids are requested when the new user has none and tracking is on, or whenever
        // userService says a request is always needed.
        if ((!userService.hasBackendIds() && projectService.trackingAvailable) || userService.alwaysNeedRequest()) {
            analyticsConfigService.receiveUserBackendIds()
        }
    }

    /**
     * Renames a stored user. Refuses an unknown fromUserId, a toUserId equal to the device id, or
     * equal ids, logging a warning each time.
     */
    override fun replaceUserId(fromUserId: String, toUserId: String) {
        val users = userService.getAllUsers()
        val user = users.firstOrNull { it.userId == fromUserId }
        if (user == null) {
            Logger.warning("The userId: [$fromUserId] not found!\n\tReplace not possible!", null)
            return
        }

        val deviceId = projectService.deviceIdentifiers.deviceIdentifier
        if (toUserId == deviceId) {
            Logger.warning("The toUserId matches the device ID [$deviceId]!\n\tReplace not possible!", null)
            return
        }

        if (fromUserId == toUserId) {
            Logger.warning("The fromUserId is equal to the toUserId [$toUserId]!\n\tReplace not possible!", null)
            return
        }

        val activeUserId = userService.activeUserId
        // A stored user already named toUserId has its data deleted first, leaving one user with
        // that id after the rename. If that user was active, fromUserId is activated before the
        // deletion.
        val oldUser = users.firstOrNull { it.userId == toUserId }
        if (oldUser != null) {
            if (activeUserId == toUserId) {
                userService.activateUser(fromUserId)
            }
            removeInactiveUsersData(listOf(oldUser))
        }

        userService.replaceUserId(user, toUserId)

        if ((!userService.hasBackendIds() && projectService.trackingAvailable) || userService.alwaysNeedRequest()) {
            analyticsConfigService.receiveUserBackendIds()
        }

        // The location is cleared only when the active user id differs from before. For example,
        // this happens when the active toUserId user was replaced by activating fromUserId above.
        if (!userService.isDefaultUser() && projectService.isUserCounting && activeUserId != userService.activeUserId) {
            userService.clearLocation(true)
        }

        sendDeviceInfo()
        sendBufferedEvents()
        Logger.info("User: [$fromUserId] renamed to [$toUserId]")
    }

    /**
     * A new level first sends pending accruals and buffers under the old level, drops level
     * resources and turns aggregation off. Only then is it stored. The same level is just stored
     * again and logged; no LevelUp event is sent here.
     */
    override fun setLevel(level: Int) {
        val activeUserId = userService.activeUserId
        val currentLevel = userService.userLevel
        if (level != currentLevel) {
            sendPendingCurrencyAccruals()
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            userService.resourceAggregation(false)
        }

        userService.userLevel = level
        Logger.info("Set level [$level] for user [${activeUserId ?: ""}]")
    }

    /**
     * An unchanged state only logs, but enabling again still queues TrackingStatusEvent(true).
     */
    override fun setTrackingAvailability(enabled: Boolean) {
        if (projectService.trackingAvailable == enabled) {
            Logger.info("Tracking status is already ${if (enabled) "Enable" else "Disable"}")
            if (enabled) {
                eventsService.addEvent(TrackingStatusEvent(true))
            }
            return
        }

        // The flag is set first so startActivity and startSdk see tracking on; an SDK not yet
        // started gets the full startSdk.
        if (enabled) {
            projectService.trackingAvailable = enabled
            eventsService.addEvent(TrackingStatusEvent(true))
            if (started) {
                reportService.sendBufferedEvents()
                startActivity()
                analyticsConfigService.receiveAnalyticsConfig()
                analyticsConfigService.receiveUserBackendIds()
            } else {
                startSdk()
            }
        } else {
            // Queued events, reports and resources are wiped before the final status event. The
            // flag is turned off only after the flush, because sendPeopleData inside stopActivity
            // and sendBufferedEvents returns early once trackingAvailable is false.
            eventsService.removeAllEvents()
            reportService.removeAllReports()
            levelResourceService.removeAllResources()
            currencyAccrualService.removeAllResources()
            stopActivity()
            eventsService.addEvent(TrackingStatusEvent(false))
            sendBufferedEvents()
            projectService.trackingAvailable = enabled
            analyticsConfigService.resetUserBackendIds()
        }
    }

    /**
     * Needs a session; without one the event is silently dropped.
     */
    override fun sendCustomEvent(eventName: String, parameters: Map<String, Any>) {
        val sessionId = activityService.sessionId ?: return
        val event = CustomEvent(
            level = userService.userLevel,
            sessionId = sessionId,
            name = eventName,
            parameters = parameters,
            inProgress = getLocationList(),
        )
        eventsService.addEvent(event)
    }

    /**
     * Records one accrual in two stores: level resources, read by sendBalanceForLevel, and
     * currency accruals, read by sendResourcesEvent. No session is needed. first throws
     * NoSuchElementException when no ResourceType has accrualType's value.
     */
    override fun sendCurrencyAccrual(currencyName: String, amount: Long, source: String, accrualType: DTDAccrualType) {
        val resourceType = ResourceType.values().first { it.value == accrualType.value }
        // The entries use -1 for the row id and the user, which the services fill in; they are
        // aggregated by type and currency and attached to later events.
        levelResourceService.addLevelResource(LevelResourceEntry(-1, -1, resourceType, currencyName, amount))
        // getAccrualType maps the same value to the accrual's stored type, and the timestamp is
        // the current wall-clock time in milliseconds.
        currencyAccrualService.addCurrencyAccrual(
            CurrencyAccrualEvent(
                idKey = -1,
                userId = -1,
                type = getAccrualType(accrualType.value),
                name = currencyName,
                amount = amount,
                source = source,
                timestamp = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * The session check comes first, so without a session neither the spent resources nor the
     * purchase are recorded.
     */
    override fun sendVirtualCurrencyPayment(purchaseId: String, purchaseType: String, price: Long, resources: Resources) {
        val sessionId = activityService.sessionId ?: return
        val level = userService.userLevel
        // Each spent currency becomes a Spent level resource, with its value converted by toLong,
        // counted in the next LevelUp totals.
        for ((currencyName, value) in resources.resource) {
            levelResourceService.addLevelResource(
                LevelResourceEntry(-1, -1, ResourceType.Spent, currencyName, value.toLong()),
            )
        }

        val event = PurchaseEvent(
            level = level,
            sessionId = sessionId,
            purchaseAmount = price,
            purchasePrice = resources,
            purchaseType = purchaseType,
            purchaseId = purchaseId,
            inProgress = getLocationList(),
        )
        eventsService.addEvent(event)
    }

    /**
     * Accruals are flushed under the old level before the level changes.
     */
    override fun sendBalanceForLevel(level: Int, balances: Resources) {
        val sessionId = activityService.sessionId ?: return
        sendPendingCurrencyAccruals()
        val currencyCount = projectService.numberOfCurrencies
        val curLevel = userService.userLevel
        val levelUpEvent = LevelUp(
            level = level,
            sessionId = sessionId,
            balance = balances,
            spent = null,
            earned = null,
            bought = null,
            inProgress = getLocationList(),
        )
        // Spent, earned and bought totals are attached only for a step of exactly one. For
        // example, with current level 4, level 5 gets totals, while level 7 carries only the
        // balance.
        if (level == curLevel + 1) {
            levelUpEvent.spent = levelResourceService.getSpendResources(currencyCount)
            levelUpEvent.earned = levelResourceService.getEarnedResources(currencyCount)
            levelUpEvent.bought = levelResourceService.getBoughtResources(currencyCount)
        }

        // After the event is queued and flushed, per-level resources and accruals of the active
        // user are removed so the next level starts from zero.
        userService.resourceAggregation(true)
        userService.userLevel = level
        eventsService.addEvent(levelUpEvent)
        sendPeopleData(false)
        reportService.sendBufferedEvents()
        levelResourceService.removeResourcesForActiveUser()
        currencyAccrualService.removeResourcesForActiveUser()
    }

    /**
     * Sent at most once while the mark is set; setUserId clears the mark for counted users.
     */
    override fun sendCurrentBalance(balances: Resources) {
        val sessionId = activityService.sessionId ?: return
        if (userService.isBalanceSentForActiveUser()) {
            Logger.warning("The CurrentBalance event is already sent, in this game session", null)
            return
        }

        val level = userService.userLevel
        val event = BalanceEvent(sessionId, balances, level)
        eventsService.addEvent(event)
        userService.changeCurBalanceSentMark(true)
    }

    /**
     * Only stores the location with its source and difficulty; nothing is queued until the
     * matching finish call.
     */
    override fun sendStartProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) {
        val location = Location(eventName, parameters.source, parameters.difficulty)
        userService.activateLocation(location)
    }

    /**
     * Finishing needs a started location with the same name; otherwise a warning is logged and the
     * location is kept.
     */
    override fun sendFinishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) {
        val location = userService.location
        if (location == null) {
            Logger.warning("Progression event can't be finished!\n\tDoesn't have any started progression events", null)
            return
        }

        if (location.name != eventName) {
            Logger.warning("Progression event can't be finished!\n\tStarted progression event name is [${location.name}]\n\tCurrent event name is [$eventName]", null)
            return
        }

        val sessionId = activityService.sessionId ?: return
        val currentTime = System.currentTimeMillis()
        // A positive passed duration is used as is. Otherwise it is the seconds since
        // location.timestamp rounded up: 2300 ms gives 3.
        val duration = if (parameters.duration > 0) {
            parameters.duration
        } else {
            Math.ceil((currentTime - location.timestamp).toDouble() / 1000).toInt()
        }

        // A zero duration, for example 0 ms elapsed, is sent as null.
        val progressionParameter = ProgressionParameter(
            success = parameters.successfulCompletion,
            duration = if (duration == 0) null else duration,
            difficulty = location.difficulty,
            source = location.source,
        )

        val level = userService.userLevel
        val spent = Resources(parameters.spent)
        val earned = Resources(parameters.earned)
        val event = ProgressionEvent(
            sessionId = sessionId,
            level = level,
            name = eventName,
            parameters = progressionParameter,
            spent = spent,
            earned = earned,
        )
        eventsService.addEvent(event)
        sendPeopleData(false)
        reportService.sendBufferedEvents()
        // The location is cleared after the flush, so later events no longer carry it as
        // inProgress.
        userService.clearLocation(false)
        Logger.info("The ProgressionEvent: [$eventName] is finished")
    }

    /**
     * Queues a payment once per orderId: the id is marked after queueing, and a marked id is
     * skipped. Both payment types share that check.
     */
    override fun sendPayment(paymentData: PaymentData, paymentType: PaymentType) {
        val sessionId = activityService.sessionId
        if (sessionId != null && !projectService.isCurrencyPaymentMarked(paymentData.orderId)) {
            val level = userService.userLevel
            val event: Event = when (paymentType) {
                PaymentType.RealCurrencyPayment -> PaymentEvent(
                    sessionId = sessionId,
                    level = level,
                    price = paymentData.price,
                    orderId = paymentData.orderId,
                    productId = paymentData.productId,
                    currencyCode = paymentData.currencyCode,
                    inProgress = getLocationList(),
                )
                PaymentType.SubscriptionPayment -> SubscriptionPaymentEvent(
                    sessionId = sessionId,
                    level = level,
                    price = paymentData.price,
                    orderId = paymentData.orderId,
                    productId = paymentData.productId,
                    currencyCode = paymentData.currencyCode,
                    inProgress = getLocationList(),
                )
            }

            eventsService.addEvent(event)
            projectService.markCurrencyPayment(paymentData.orderId)
            sendPeopleData(false)
            reportService.sendBufferedEvents()
        } else {
            // This branch also runs when no session exists.
            val message = when (paymentType) {
                PaymentType.RealCurrencyPayment -> "Real payment with orderId [${paymentData.orderId}] is already used"
                PaymentType.SubscriptionPayment -> "Subscription payment with orderId [${paymentData.orderId}] is renewal"
            }
            Logger.debug(message)
        }
    }

    /**
     * Answers synchronously from subscriptionService.
     */
    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        block(subscriptionService.isNeedRestoreHistory())
    }

    /**
     * Runs only while history still needs restoring and a session exists. It is marked as sent
     * before filtering, so an empty filtered list is also never retried.
     */
    override fun sendSubscriptionHistory(list: List<JSONObject>) {
        if (!subscriptionService.isNeedRestoreHistory()) {
            return
        }

        val sessionId = activityService.sessionId
        if (sessionId == null) {
            Logger.error("Start subscription service is failed, sessionId is lost")
            return
        }

        subscriptionService.markAsSendRestoredHistory()
        val filteredHistory = projectService.gerActualPurchaseList(list)
        if (filteredHistory.isNotEmpty()) {
            eventsService.addEvent(RestoredSubscriptionsEvent(filteredHistory, sessionId))
            sendBufferedEvents()
        }
    }

    /**
     * A step is marked after queueing, so a repeated step is skipped; a missing session takes the
     * same early return.
     */
    override fun sendTutorialStep(step: Int) {
        val sessionId = activityService.sessionId
        if (sessionId == null || userService.isTutorialStepMarked(step)) {
            Logger.warning("Tutorial step [$step] is already used")
            return
        }

        val level = userService.userLevel
        val event = TutorialStepEvent(level, sessionId, step, getLocationList())
        eventsService.addEvent(event)
        userService.markTutorialStep(step)
    }

    /**
     * A network connection is queued as a SocialShareEvent with the current level and location.
     */
    override fun sendSocialNetworkConnect(socialNetwork: String) {
        val sessionId = activityService.sessionId ?: return
        val event = SocialShareEvent(
            level = userService.userLevel,
            sessionId = sessionId,
            socialNetwork = socialNetwork,
            inProgress = getLocationList(),
        )
        eventsService.addEvent(event)
    }

    /**
     * The post's name and reason become the event's network and post reason.
     */
    override fun sendSocialNetworkPost(socialNetworkPostData: SocialNetworkPostData) {
        val sessionId = activityService.sessionId ?: return
        val event = SocialPostEvent(
            level = userService.userLevel,
            sessionId = sessionId,
            socialNetwork = socialNetworkPostData.name,
            postReason = socialNetworkPostData.reason,
            inProgress = getLocationList(),
        )
        eventsService.addEvent(event)
    }

    /**
     * isRefererSent is set only after queueing, so a call without a session leaves it unset. The
     * referrer requested in startSdk can then still be sent.
     */
    override fun sendReferralProperties(utmData: Map<DTDReferralProperty, String>) {
        if (projectService.isRefererSent) {
            Logger.info("The referrer has been sent")
            return
        }

        val sessionId = activityService.sessionId ?: return
        val attribution = Attribution(
            sessionId = sessionId,
            source = utmData[DTDReferralProperty.Source],
            campaign = utmData[DTDReferralProperty.Campaign],
            content = utmData[DTDReferralProperty.Content],
            medium = utmData[DTDReferralProperty.Medium],
            term = utmData[DTDReferralProperty.Term],
        )
        eventsService.addEvent(attribution)
        sendPeopleData(false)
        reportService.sendBufferedEvents()
        projectService.isRefererSent = true
    }

    /**
     * Needs a session; the impression's network, revenue, placement and unit are copied in with
     * the current location.
     */
    override fun sendAdImpression(adImpression: ValidateAdImpressionData) {
        val sessionId = activityService.sessionId ?: return
        val event = AdRevenueEvent(
            sessionId,
            adImpression.network,
            adImpression.revenue,
            adImpression.placement,
            adImpression.unit,
            getLocationList(),
        )
        eventsService.addEvent(event)
    }

    /**
     * People data is queued before the report flush, so both go out together.
     */
    override fun sendBufferedEvents() {
        sendPeopleData(false)
        reportService.sendBufferedEvents()
    }

    /**
     * Reports projectService.paramsCount as the pending count.
     */
    override fun getPendingEventCount(): Int {
        return projectService.paramsCount()
    }
}
