package com.eltenix.analytics.external.anticheat

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.queue.QueueManager
import payment.verify.VerifyPaymentTask

/**
 * Public class for checking payments with the backend.
 */
object DTDAntiCheat {

    /**
     * Check a purchase receipt and its signature with the app's public key. The completion runs
     * once on the anti-cheat queue's thread; before the SDK is initialized it gets
     * [DTDReceiptStatus.ReceiptInternalError].
     */
    fun verifyPayment(
        receipt: String,
        signature: String,
        publicKey: String,
        completionHandler: (DTDVerifyResponse) -> Unit
    ) = QueueManager.runAntiCheatQueue(
        VerifyPaymentTask(Core.antiCheatLogic, completionHandler, receipt, signature, publicKey)
    )
}
