/*
 * Serves receipt verification and time checks for the active project and user, which are read from
 * the state manager on each call. Receipt checks go to the backend with the project's application
 * key and the user's identifiers. A saved time is kept on the project and persisted, keyed by its
 * application key.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import payment.verify.ReceiptData
import app.event.query.EventValue

internal class AntiCheatService(private val stateManager: IStateManager,
                                private val projectRepository: IRepository,
                                private val backend: IBackend) : IAntiCheatService {

    override fun receiveReceiptStatus(receipt: ReceiptData): DTDVerifyResponse {
        val project: Project = stateManager.activeProject
        val user: User = stateManager.activeUser
        val identifiers: Identifiers = stateManager.getIdentifiers(user)

        return backend.sendVerifyReceipt(project.applicationKey, receipt, identifiers)
    }

    override fun receiveServerTime(): Long {
        // Server time comes from the active project's configuration.
        return stateManager.activeProject.configuration.serverTime
    }

    override fun receiveSavedTime(): Long {
        val project: Project = stateManager.activeProject
        // Without a saved time, the current device clock is returned instead.
        return project.savedTime ?: System.currentTimeMillis()
    }

    override fun saveTime(time: Long) {
        val project: Project = stateManager.activeProject
        project.savedTime = time
        // The application key selects which stored project record is updated.
        projectRepository.update(listOf(EventParam("applicationKey", EventValue.StringValue(project.applicationKey))), project)
    }

}
