package com.eltenix.analytics.external.anticheat

/**
 * Answer of a payment check: its status and, when the backend gives one, its verification text.
 */
data class DTDVerifyResponse(
    val receiptStatus: DTDReceiptStatus,
    val verificationResult: String?
)
