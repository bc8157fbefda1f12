/*
 * Receipt payload for verification; platform defaults to android, the other fields to empty
 * strings.
 */
package payment.verify

internal data class ReceiptData(
    val platform: String = "android",
    val receipt: String = "",
    val signature: String = "",
    val publicKey: String = ""
) {
    override fun toString(): String =
        "Receipt(platform=$platform, receipt=$receipt, signature=$signature, publicKey=$publicKey)"
}
