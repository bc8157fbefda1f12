/*
 * Verifies a purchase receipt when invoked as a no-argument function, reading the holder's service
 * only at call time. With no service set, it logs an error and passes ReceiptInternalError with
 * null to the callback. Otherwise it wraps the receipt, signature and public key in ReceiptData
 * and passes the service's status to the callback.
 */
package payment.verify

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger

internal class VerifyPaymentTask(
    private val holder: AntiCheatHolder,
    private val callback: (DTDVerifyResponse) -> Unit,
    private val receipt: String,
    private val signature: String,
    private val publicKey: String
) : Function0<Unit> {

    override fun invoke() {
        if (holder.antiCheatService == null) {
            Logger.error("In the verifyPayment method an error has occurred: The SDK is not initialized yet!", null)
            callback(DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null))
        } else {
            val data = ReceiptData(
                receipt = receipt,
                signature = signature,
                publicKey = publicKey
            )
            holder.antiCheatService?.let {
                callback(it.receiveReceiptStatus(data))
            }
        }
    }
}
