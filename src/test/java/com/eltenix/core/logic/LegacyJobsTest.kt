package com.eltenix.core.logic

import android.app.Activity
import com.android.installreferrer.api.InstallReferrerClient
import com.eltenix.core.data.consts.AccrualType
import com.eltenix.core.data.consts.Gender
import com.eltenix.core.data.consts.ReferralProperty
import com.eltenix.core.data.consts.SocialNetwork
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams
import com.eltenix.core.data.metrics.aggregated.progression.params.LocationEventParams
import com.eltenix.core.utils.IOUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.ObjectInputStream

/** The jobs of the older SDK, each from SDKClient against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LegacyJobsTest : LegacyHarness() {

    @Test
    fun startLooksUpTheWorkerStoresTheConfigAndSendsTheInfoMetrics() {
        // The server config sets countForRequest to 50, which shows up below as the stored
        // sendCount.
        start(SECRET, "countForRequest" to 50)
        // The info metrics go out with no call to send, so the test polls for them.
        await { sent("ai").isNotEmpty() }
        assertEquals(standIn.url(), sdk.networkStorage.worker)
        assertEquals(50, sdk.networkStorage.sendCount)
        // The network storage file under the app key's folder exists and is not empty.
        assertTrue(File(app.filesDir, "$KEY/NetworkStorage1").length() > 0)
        // ai, di, ui and ss each arrive exactly once; the code doubles as the assert message.
        listOf("ai", "di", "ui", "ss").forEach { assertEquals(it, 1, sent(it).size) }
    }

    @Test
    fun sessionEndSendsEngagementInMillisecondsAndSavesTheStorages() {
        start()
        // setup() brings the activity up to resumed, and pause().stop() below ends the session.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val data = sdk.usersStorages.dataStorage
        // Sets the engagement start five seconds back, in seconds, so the ue length, in
        // milliseconds, falls between 5000 and 6000.
        data.lastEngagementTime = System.currentTimeMillis() / 1000 - 5
        activity.pause().stop()
        // Stopping the activity wrote UsersStorages to disk; the saved engagement time equals the
        // live one.
        val saved = ObjectInputStream(File(app.filesDir, "$KEY/UsersStorages1").inputStream())
            .use { it.readObject() as UsersStorages }
        assertEquals(data.lastEngagementTime, saved.dataStorage.lastEngagementTime)
        assertTrue(send("ue").single().getLong("length") in 5000L..6000L)
    }

    @Test
    fun eventsAndLevelsReachTheBackend() {
        start()
        sdk.customEvent("boss", CustomEventParams().apply { putInteger("hp", 3) })
        sdk.startProgressionEvent("cave", LocationEventParams().apply { setDifficulty(2) })
        sdk.endProgressionEvent("cave", LocationEventParams().apply { setSuccess(true) })
        sdk.levelUp(2, hashMapOf("gold" to 10))
        // The integer hp is read back from entries[0].p.t1.double of the single ce metric.
        assertEquals(3, send("ce").single().getJSONArray("entries").getJSONObject(0)
            .getJSONObject("p").getJSONObject("t1").getJSONObject("double").getInt("hp"))
        assertEquals(true, sent("pe").single().getJSONObject("params").getBoolean("success"))
        // The post for level 2 carries the balance of 10 gold given to levelUp.
        assertEquals(10, level("2").getJSONObject("balance").getInt("gold"))
        sdk.setCurrentLevel(3)
        sdk.tutorialCompleted(1)
        // setCurrentLevel(3) files the tutorial step under level "3", which sent adds as "level";
        // its sessionId is the current session start.
        val step = send("tr").single()
        assertEquals("3", step.getString("level"))
        assertEquals(sdk.usersStorages.dataStorage.sessionStart, step.getLong("sessionId"))
    }

    @Test
    fun paymentsPurchasesAndAccrualsGoToTheirBuckets() {
        start()
        // Level 1 starts with 100 gold, and levelUp at the end closes it with 57.
        sdk.levelUp(1, hashMapOf("gold" to 100))
        sdk.realPayment("order-1", 4.99f, "USD", "gems_pack")
        sdk.inGamePurchase("weapon", "sword", 1, 30, "gold")
        sdk.inGamePurchase("armor", "shield", 5, hashMapOf("gold" to 20))
        sdk.currencyAccrual(7, "gold", AccrualType.Earned)
        sdk.currencyAccrual(9, "gems", AccrualType.Purchased)
        sdk.levelUp(2, hashMapOf("gold" to 57))
        // The first ip metric is the sword purchase, with amount 30 and price 1.0.
        val purchase = send("ip")[0]
        assertEquals(listOf("sword", "weapon", 30, 1.0), listOf(purchase["purchaseId"], purchase["purchaseType"],
            purchase["purchaseAmount"], purchase.getDouble("purchasePrice")))
        val payment = sent("rp").single()
        assertEquals("gems_pack", payment.getString("name"))
        assertEquals("USD", payment.getJSONArray("entries").getJSONObject(0).getString("currencyCode"))
        val level2 = level("2")
        // The 30 and 20 gold of the two purchases add up to 50 spent; the Earned 7 gold and
        // Purchased 9 gems land in earned and bought, all in level 2.
        assertEquals(50, level2.getJSONObject("spent").getInt("gold"))
        assertEquals(7, level2.getJSONObject("earned").getInt("gold"))
        assertEquals(9, level2.getJSONObject("bought").getInt("gems"))
    }

    @Test
    fun socialMetricsAndTheReferralSentOnce() {
        // The store referrer is set before start, so the SDK can find it while starting; the
        // harness clears it after the test.
        InstallReferrerClient.setStoreReferrer("utm_source=store&utm_medium=cpc", 1, 2)
        start()
        sdk.referrer(hashMapOf(ReferralProperty.RFSource to "manual"))
        sdk.socialNetworkConnect(SocialNetwork.Facebook)
        sdk.socialNetworkPost(SocialNetwork.Twitter, "boss beaten")
        assertEquals("boss beaten", send("sp").single().getString("postReason"))
        assertEquals("facebook", sent("sc").single().getString("socialNetwork"))
        // The single rf carries the store's source, not the manual "manual" one passed to
        // referrer.
        assertEquals("store", sent("rf").single().getString("source"))
    }

    @Test
    fun userSwitchRenameTrackingAndGetters() {
        // useCustomUDID in the config turns on custom user ids for this test.
        start(SECRET, "useCustomUDID" to true)
        sdk.setUserId("player-1")
        sdk.replaceUserId("player-1", "player-2")
        // The rename shows up in an accepted post's query as cuid=player-2 with pcuid=player-1.
        await { routes.accepted().any { "cuid=player-2" in it.query && "pcuid=player-1" in it.query } }
        assertEquals(KEY, sdk.applicationKey)
        // The SDK's uuid equals what it stored in the store_for_udid file.
        assertEquals(IOUtils.loadString(app.getFileStreamPath("store_for_udid")), sdk.uuid)
        assertTrue(sdk.isInitialized && sdk.userUdid.isNotEmpty())
        // flush writes UsersStorages, so the saved file names the renamed user as active.
        sdk.flush()
        val saved = ObjectInputStream(File(app.filesDir, "$KEY/UsersStorages1").inputStream())
            .use { it.readObject() as UsersStorages }
        assertEquals("player-2", saved.activeUserId)
        // With tracking off, the event passed to customEvent next adds no pending metric, but a ts
        // metric with isTrackingAllowed false is still sent.
        sdk.setTrackingAvailability(false)
        sdk.customEvent("dropped", null)
        assertEquals(0, sdk.usersStorages.pendingMetricsCount)
        await { sent("ts").isNotEmpty() }
        assertEquals(false, sent("ts").single().getBoolean("isTrackingAllowed"))
    }

    @Test
    fun profileChangesGoOutWithTheNextSend() {
        start()
        val player = sdk.activePlayer
        // clearUserData makes the first pl entry, whose data is null; the changes after it make up
        // the second entry.
        player.clearUserData()
        player.name = "Ann"
        player.setGender(Gender.Female)
        player.increment("coins", 5)
        player.append("items", "sword")
        player.union("tags", "a")
        player.setUserData("custom", 1)
        player.unsetUserData("custom")
        val entries = send("pl")
        assertTrue(entries[0].isNull("data"))
        val data = entries[1].getJSONObject("data")
        // Gender.Female goes out as 2, and the unset key goes out as a JSON null.
        assertEquals(listOf("Ann", 2, 5, "sword", "a", true), listOf(data["name"], data["gender"], data["coins"],
            data.getJSONArray("items")[0], data.getJSONArray("tags")[0], data.isNull("custom")))
        assertEquals(Gender.Female, player.gender)
    }
}
