package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import payment.verify.ReceiptData

/**
 * Checks purchase receipts with the backend and keeps the server time.
 */
internal interface IAntiCheatService {
    fun receiveReceiptStatus(receipt: ReceiptData): DTDVerifyResponse

    fun receiveServerTime(): Long

    fun receiveSavedTime(): Long

    fun saveTime(time: Long)
}
