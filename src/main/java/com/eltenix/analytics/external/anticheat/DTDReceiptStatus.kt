package com.eltenix.analytics.external.anticheat

/**
 * Result of a payment check. The backend's answer names the status; no answer or an answer that
 * cannot be read gives [ReceiptInternalError].
 */
enum class DTDReceiptStatus {
    ReceiptValid,
    ReceiptNotValid,
    ReceiptInternalError
}
