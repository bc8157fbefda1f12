/*
 * Entry point through which the game reports events to an analytics back end: it creates a single
 * SdkCore at initialize and turns each public call into a runnable on one EventQueue. The queue is
 * started in initialize when tracking is off, or else once the network storage arrives in
 * networkCallback. Queued work records metrics in the core's UsersStorages and either sends at
 * once, sends when the pending count reaches the core's limit, or waits for a main-looper timer.
 * Two self-rearming Handler tasks drive delivery: one flushes pending metrics on each request
 * interval, and one sends an AliveMetric after the alive timeout.
 */
package com.eltenix.core.logic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import android.preference.PreferenceManager;

import identifiers.DeviceIdHelper;
import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionState;
import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;
import com.eltenix.core.data.metrics.simple.AliveMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TrackingStatus;
import com.eltenix.core.data.metrics.simple.TutorialMetric;
import com.eltenix.core.logic.referrer.ReferrerClient;
import com.eltenix.core.logic.referrer.InstallReferrerImpl;
import com.eltenix.core.logic.referrer.InstallReferrerListener;
import com.eltenix.core.logic.init.ActivityCallbacks;
import com.eltenix.core.logic.init.EventQueue;
import com.eltenix.core.logic.init.InitValidator;
import com.eltenix.core.logic.init.SdkCore;
import com.eltenix.core.logic.people.People;
import com.eltenix.core.network.NetworkManager;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.util.HashMap;
import java.util.Map;

public final class SDKClient {
    public static final String TAG = "SDKClient";

    private static SDKClient instance;
    private ReferrerClient referrerClient;
    private ActivityCallbacks activityCallbacks;

    private SdkCore core;
    private Handler handler;
    private EventQueue eventQueue;
    private People activePlayer;

    /**
     * User id given before initialize; initialize passes it to the builder. Later calls to
     * setUserId before init overwrite it, so the last one wins.
     */
    private String pendingUserId;
    /**
     * Written at once by setCurrentLevel so that a level set before initialize also reaches the
     * builder.
     */
    private int currentLevel = 0;

    /**
     * Periodic send loop: it flushes only once the core reports initialized, but always re-arms
     * itself, so the loop keeps running until endSession removes it.
     */
    private Runnable bufferCheckTask  = new Runnable() {
        @Override
        public void run() {
            if (core != null && core.isInitialized()) {
                flushEventBuffer();
            }
            scheduleBufferCheck();
        }
    };

    /**
     * Sends what is pending, adds an AliveMetric, sends again and re-arms. Each of these calls
     * only enqueues work on eventQueue.
     */
    private Runnable aliveTask  = new Runnable() {
        @Override
        public void run() {
            sendBufferedEvents();
            AliveMetric metric = new AliveMetric();
            SDKClient.this.addMetric(metric);
            sendBufferedEvents();
            scheduleAliveCheck();
        }
    };

    private void scheduleBufferCheck() {
        // The timer is armed from inside the queue, so core.getNetworkStorage() is read only when
        // queued work runs. removeCallbacks first means at most one bufferCheckTask is ever
        // waiting on the handler, however often this is called.
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.removeCallbacks(bufferCheckTask);
                    handler.postDelayed(bufferCheckTask, core.getNetworkStorage().getTimeForRequestMillis());
                }
            }
        });
    }

    private void scheduleAliveCheck() {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    // Removing before posting restarts the countdown. flushEventBuffer calls this
                    // on every send, so the alive ping fires only after a full alive timeout
                    // passes with no send.
                    handler.removeCallbacks(aliveTask);
                    handler.postDelayed(aliveTask, core.getNetworkStorage().getAliveTimeout());
                }
            }
        });
    }

    private SDKClient() {
        eventQueue = new EventQueue();
        activePlayer = new People();
    }

    /**
     * Lazily creates the single instance and its ActivityCallbacks on first use; the same
     * ActivityCallbacks object is later registered by networkCallback.
     */
    public static SDKClient getInstance() {
        if (instance == null) {
            instance = new SDKClient();
            instance.activityCallbacks = new ActivityCallbacks();
        }

        return instance;
    }

    private void checkInstallReferrer(Context context) {
        // The "Referral" flag in default SharedPreferences is shared with the manual referrer()
        // path, so whichever path sends first blocks the other.
        if (isReferralSent()) {
            return;
        }

        if (referrerClient == null) {
            try {
                referrerClient = new ReferrerClient(context, new InstallReferrerImpl());
            } catch (NoClassDefFoundError e) {
                CoreLog.e("ElteNix", "Could not create InstallReferrerClient");
                return;
            }
        }

        referrerClient.startConnection(new InstallReferrerListener() {
            @Override
            public void onConnectionResult(boolean connected) {
                if (connected) {
                    try {
                        CoreLog.i("ElteNix", "Referrer client connected");
                        handleAutoReferral(referrerClient.getReferrerParams());
                    } catch (Exception e) {
                        CoreLog.e("ElteNix", "Could not receive install referrer");
                    }
                } else {
                    try {
                        CoreLog.i("ElteNix", "Could not connect referrer client");
                    } catch (Exception e) {
                        CoreLog.e("ElteNix", "Could not receive install referrer");
                    }
                }
                // The connection is closed whatever the outcome
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                CoreLog.i("ElteNix", "Referrer client disconnected");
            }
        });
    }

    /**
     * The data map must be non-null. An empty map is rejected before anything is queued.
     */
    private void handleAutoReferral(final HashMap<ReferralProperty, String> data) {
        if(data.isEmpty()) {
            CoreLog.i("ElteNix", "Referral data received automatically is empty");
            return;
        }

        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task because a manual referrer() call may have set the
                // flag between queueing and running.
                if(isReferralSent()) {
                    CoreLog.i("ElteNix", "Referral data is already automatically sent");
                    return;
                }

                sendReferralMetric(data);
            }
        });
    }

    private void sendReferralMetric(HashMap<ReferralProperty, String> map) {
        // Needs an initialized core, since both getUsersStorages and getContext go through it.
        DataStorage storage = core.getUsersStorages().getDataStorage();

        ReferralMetric metric = new ReferralMetric(map);
        addMetric(metric);
        storage.handleReferral(metric);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The flag is set right after the metric is queued; apply() updates the in-memory
        // preferences at once and writes to disk in the background.
        preferences.edit().putBoolean("Referral", true).apply();
    }

    private boolean isReferralSent() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        return preferences.getBoolean("Referral", false);
    }

    /**
     * Clears UsersStorages.sessionNotWasRun, queues the session close, switches the active user
     * id, then queues a new session start.
     */
    private void switchUser(String userId) {
        UsersStorages.sessionNotWasRun = false;
        endSession();
        core.getUsersStorages().setActiveUserId(userId);
        startSession();
    }

    private void checkBufferLimit() {
        if (!core.isInitialized()) {
            return;
        }

        // Example: with a limit of 20, a pending count of 20 sends now, while 19 waits for
        // bufferCheckTask or the next metric.
        int limit = core.getMetricsLimit();
        int count = core.getUsersStorages().getPendingMetricsCount();
        if (count >= limit) {
            flushEventBuffer();
        }
    }

    /**
     * Does nothing with no pending metrics. Otherwise it restarts the alive countdown before
     * sending, so no alive ping follows right after real traffic.
     */
    private void flushEventBuffer() {
        if (!core.isInitialized()) {
            return;
        }

        int count = core.getUsersStorages().getPendingMetricsCount();
        if (count > 0) {
            scheduleAliveCheck();
            core.sendMetrics();
        }
    }

    private void addTrackingStatus(boolean isTrackingEnabled) {
        addMetric(new TrackingStatus(isTrackingEnabled));
    }

    public void initialize(Context context, String appKey, String secretKey) {
        InitValidator validator = new InitValidator();
        // The current core, which is null on the first call, is handed to the validator along with
        // the keys; a failed check leaves the client untouched.
        if(!validator.isConfigValid(context, appKey, secretKey, core)) {
            return;
        }

        // The pending user id and level captured before init are folded into the new core here.
        core = new SdkCore.StorageHolderBuilder(context)
                .withAppKey(appKey)
                .withSecretKey(secretKey)
                .withPendingUserId(pendingUserId)
                .withPendingLevel(currentLevel)
                .build();

        core.init();

        // The timers post to the main looper, so bufferCheckTask and aliveTask run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());

        // Runs only after core exists, because the referral flag is read through getContext(),
        // which returns null while core is null.
        checkInstallReferrer(context);

        if (core.isTrackingAvailable()) {
            // With tracking on, the queue stays stopped until the server URL and network storage
            // are fetched and onStorageReady calls start().
            ServerClient.fetchServerUrlWithAdId(context, networkCallback);
        } else {
            eventQueue.start();
            CoreLog.i("ElteNix", "Tracking was disabled for this device");
        }
    }

    /**
     * Synchronized so that concurrent callers do not save the storages at the same time.
     */
    public synchronized void flush() {
        core.saveStorages();
    }

    public void obtainPushMetrics() {
        if (core != null) {
            core.getContext();
        }
    }

    public void startSession() {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                // Arms both timers for the new session before the session is updated in storage.
                scheduleAliveCheck();
                scheduleBufferCheck();
                core.getUsersStorages().updateSession();
            }
        });
    }

    public void endSession() {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                core.getUsersStorages().closeSession();
                flush();

                // Removing both tasks stops alive pings and periodic sends between sessions, until
                // startSession arms them again.
                if (handler != null) {
                    handler.removeCallbacks(aliveTask);
                    handler.removeCallbacks(bufferCheckTask);
                }
            }
        });
    }

    /**
     * The event is dropped silently when eventName is null; params may be null and are passed
     * through unchanged.
     */
    public void customEvent(final String eventName, final CustomEventParams params) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (eventName == null) {
                    return;
                }

                CustomEvent metric = new CustomEvent(eventName, params);
                addMetric(metric);
            }
        });
    }

    public void startProgressionEvent(final String eventId, final ProgressionEventParams params) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (eventId == null || params == null) {
                    CoreLog.i("ElteNix", "Event id and parameters can't be null");
                    return;
                }

                ProgressionEventMetric metric = new ProgressionEventMetric(eventId, params,
                        ProgressionState.Opened);
                // Tracked straight into storage rather than through addMetric, so it neither sends
                // at once nor triggers the buffer-limit check.
                core.getUsersStorages().track(metric);

                CoreLog.i("ElteNix", "Progression event  '" + eventId + "' is started");
            }
        });
    }

    public void endProgressionEvent(final String eventId, final ProgressionEventParams params) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (eventId == null || params == null) {
                    CoreLog.i("ElteNix", "Event id and parameters can't be null");
                    return;
                }

                ProgressionEventMetric metric = new ProgressionEventMetric(eventId, params,
                        ProgressionState.Closing);
                core.getUsersStorages().track(metric);
            }
        });
    }

    public void levelUp(final int level, final HashMap<String, Integer> levelSettings) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                CoreLog.i("ElteNix", "LevelUp: " + level);
                // Applying level settings does not go through addMetric, so the buffer-limit check
                // is run here by hand.
                core.getUsersStorages().applyLevelSettings(level, levelSettings, true);
                checkBufferLimit();
            }
        });
    }

    public void realPayment(
            final String transactionId,
            final float price,
            final String currency,
            final String productName) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (transactionId == null || currency == null || productName == null) {
                    return;
                }

                UsersStorages storages = core.getUsersStorages();
                // The metric is added only when storages exists and addPayingId returns false; any
                // other result logs the duplicate or cheater message and records nothing.
                if (storages != null && !storages.getDataStorage().addPayingId(transactionId)) {
                    RealPaymentMetric metric = new RealPaymentMetric(
                            productName,
                            transactionId,
                            price,
                            currency);
                    addMetric(metric);
                } else {
                    CoreLog.i("ElteNix", "Transaction ID is duplicate or player has been marked as cheater");
                }
            }
        });
    }

    public void inGamePurchase(final String itemType,
                             final String itemName,
                             final int itemPrice,
                             final int itemAmount,
                             final String currency) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (currency == null) {
                    return;
                }
                if (itemType == null) {
                    return;
                }
                if (itemName == null) {
                    return;
                }

                UsersStorages storages = core.getUsersStorages();
                // The spent amount is itemAmount in the given currency, booked against the
                // player's current level; itemPrice goes only into the metric.
                storages.trackResourceSpent(storages.getLevel(), itemAmount, currency);

                InGamePurchaseMetric metric = new InGamePurchaseMetric(
                        itemName,
                        itemType,
                        itemAmount,
                        itemPrice,
                        currency);
                addMetric(metric);
            }
        });
    }

    /**
     * costs must be non-null, and an empty map records nothing. Example: price 100 with costs
     * {gold=50, gems=2} makes two purchases, one with price 100 and one with price 0, amounts 50
     * and 2. Which currency gets the price follows HashMap iteration order.
     */
    public void inGamePurchase(final String itemType,
                              final String itemId,
                              final int itemPrice,
                              final HashMap<String, Integer> costs) {
        // Only the first currency entry carries the item price
        boolean first = true;
        for (Map.Entry<String, Integer> entry : costs.entrySet()) {
            inGamePurchase(itemType,
                    itemId,
                    first ? itemPrice : 0,
                    entry.getValue(),
                    entry.getKey());
            first = false;
        }
    }

    /**
     * The CurrencyAccrualMetric(0, "") only asks whether this metric type is allowed; it is never
     * added. Purchased accruals count as bought, and every other type counts as earned.
     */
    public void currencyAccrual(final int amount,
                               final String currency,
                               final AccrualType type) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if (currency == null) {
                    return;
                }

                NetworkStorage networkStorage = core.getNetworkStorage();
                UsersStorages  storages       = core.getUsersStorages();
                // When the network storage is null or disallows the type, the accrual is dropped
                // silently. Nothing here goes through addMetric, so no send is triggered.
                if (networkStorage != null && networkStorage.isMetricAllowed(new CurrencyAccrualMetric(0, ""))) {
                    if (type == AccrualType.Purchased) {
                        storages.trackResourceEarned(storages.getLevel(), amount, currency);
                    } else {
                        storages.trackResourceGained(storages.getLevel(), amount, currency);
                    }
                    CoreLog.i("ElteNix", "Metric Add: Currency accrual");
                }
            }
        });
    }

    public void tutorialCompleted(final int completedStep) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                UsersStorages storages = core.getUsersStorages();

                // A step that storages already reports as completed is skipped. Otherwise the
                // metric is queued and the step is passed to setSessionCount.
                if (storages.isLevelCompleted(completedStep)) {
                    CoreLog.i("ElteNix", "This tutorial step already sent. Skipped...");
                } else {
                    TutorialMetric metric = new TutorialMetric(completedStep);
                    addMetric(metric);
                    storages.setSessionCount(completedStep);
                }
            }
        });
    }

    public void socialNetworkPost(final SocialNetwork network, final String postId) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                // Neither network nor postId is checked for null before the metric is built.
                SocialPostMetric metric = new SocialPostMetric(network, postId);
                addMetric(metric);
            }
        });
    }

    public void socialNetworkConnect(final SocialNetwork network) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                SocialConnectMetric metric = new SocialConnectMetric(network);
                UsersStorages storages = core.getUsersStorages();
                storages.track(metric);
            }
        });
    }

    public void referrer(final HashMap<ReferralProperty, String> data) {
        // The check runs before queueing, so a null map throws in the caller's thread, and an
        // empty map is rejected there too.
        if(data.isEmpty()) {
            CoreLog.i("ElteNix", "Referral data is empty");
            return;
        }

        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                if(isReferralSent())  {
                    CoreLog.i("ElteNix", "Referral data of the current user is already sent");
                    return;
                }

                sendReferralMetric(data);
            }
        });
    }

    public void sendBufferedEvents() {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                UsersStorages storages = core.getUsersStorages();
                if (storages != null && storages.getPendingMetricsCount() > 0) {
                    flushEventBuffer();
                }
            }
        });
    }

    public void replaceUserId(final String oldId, final String newId) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                // Rejects null or empty ids and a rename to the same id. Example: ("a", "a") logs
                // and returns.
                if (oldId == null || oldId.length() == 0 || newId == null || newId.length() == 0 || oldId.equals(newId)) {
                    CoreLog.i("ElteNix", "Parameters null or empty");
                    return;
                }

                // A new id equal to the current advertising id, compared without case, is ignored
                // without logging.
                if (newId.equalsIgnoreCase(DeviceUtils.CurrentAdId)){
                    return;
                }

                core.getUsersStorages().renameUser(oldId, newId);
            }
        });
    }

    public People getActivePlayer() {
        return activePlayer;
    }

    public String getUserUdid() {
        if (core != null && core.isInitialized()) {
            return core.getUdid();
        }
        // Returns an empty string, not null, until the core is initialized.
        return "";
    }

    public String getUUID() {
        // Reads the context from core without a null check, so it needs initialize to have run.
        return DeviceIdHelper.getUuid(core.getContext());
    }

    public String getApplicationKey() {
        return core == null ? null : core.getAppKey();
    }

    public String getSecretKey() {
        return core == null ? null : core.getSecretKey();
    }

    public Context getContext() {
        return core == null ? null : core.getContext();
    }

    public UsersStorages getUsersStorages() {
        return core == null ? null : core.getUsersStorages();
    }

    public NetworkStorage getNetworkStorage() {
        // Before initialize, callers get a fresh default NetworkStorage instead of null.
        return core == null ? new NetworkStorage() : core.getNetworkStorage();
    }

    public boolean isFirstLaunch() {
        // Reads core directly, so it needs initialize to have run; storages that are null count as
        // not a first launch.
        UsersStorages storages = core.getUsersStorages();

        return storages != null && storages.isNewInstall();
    }

    public boolean isInitialized() {
        return core != null && core.isInitialized();
    }

    public void setCurrentLevel(final int level) {
        currentLevel = level;
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                core.getUsersStorages().changeLevel(level);
            }
        });
    }

    public void setUserId(final String userId) {
        // After init, the switch is queued. Before init, the id is only stored, with no null or
        // advertising-id filter, and the builder takes it.
        if (core != null && core.isInitialized()) {
            eventQueue.add(new Runnable() {
                @Override
                public void run() {
                    if (userId == null || userId.equalsIgnoreCase(DeviceUtils.CurrentAdId)) {
                        return;
                    }
                    switchUser(userId);
                }
            });
        } else {
            pendingUserId = userId;
        }
    }

    public void addMetric(final Metric metric) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                // Fast-send metrics flush at once. All others send only when the pending count
                // reaches the limit, or when a timer fires.
                core.getUsersStorages().track(metric);

                if (metric.isFastSend()) {
                    flushEventBuffer();
                } else {
                    checkBufferLimit();
                }
            }
        });
    }

    /**
     * Lets other classes run work in the same queue as SDK calls, behind the calls already queued.
     */
    public void addToEventQueue(Runnable run) {
        eventQueue.add(run);
    }

    public void setTrackingAvailability(final boolean trackingAvailability) {
        eventQueue.add(new Runnable() {
            @Override
            public void run() {
                // Does nothing when the value is unchanged. Turning tracking on fetches the server
                // URL again, which leads back to onStorageReady and restarts the timers.
                if (trackingAvailability != core.isTrackingAvailable()) {
                    if (trackingAvailability) {
                        core.setTrackingAvailable(true);

                        addTrackingStatus(true);

                        ServerClient.fetchServerUrlWithAdId(core.getContext(),
                                                                 networkCallback);
                    } else {
                        addTrackingStatus(false);

                        sendBufferedEvents();
                        core.setTrackingAvailable(false);
                    }
                }
            }
        });
    }

    public void setTestProxyUrl(String url) {
        ServerClient.setBaseUrl(url);
    }

    public void setTestCustomUrl(String url) {
        ServerClient.setUrlSuffix(url);
    }

    /**
     * Order matters: the storage is stored first, CurrentAdId is restored from the first saved
     * advertising id if it is unset, then the queue starts and the timers are armed. The lifecycle
     * callbacks are registered once, however often the storage loads.
     */
    private final NetworkManager networkCallback = new NetworkManager() {
        @Override
        public void onStorageReady(NetworkStorage networkStorage) {
            core.setNetworkStorage(networkStorage);
            core.onNetworkStorageUpdated();

            if (DeviceUtils.CurrentAdId == null) {
                UsersStorages storages = core.getUsersStorages();
                // Element 0 of the saved advertising ids is taken without a length check.
                String adid = DeviceUtils.getSavedAdvertisingIds(storages)[0];
                DeviceUtils.CurrentAdId = adid;
            }

            eventQueue.start();

            scheduleBufferCheck();
            scheduleAliveCheck();

            obtainPushMetrics();

            Application application = (Application) core.getContext().getApplicationContext();
            application.unregisterActivityLifecycleCallbacks(activityCallbacks);
            application.registerActivityLifecycleCallbacks(activityCallbacks);
        }
    };
}
