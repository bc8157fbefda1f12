/*
 * Routes blocks of work to five fixed single-threaded executors, shared across the process through
 * the companion object. Blocks sent to the same queue run in the order they were submitted and
 * never overlap. Blocks on different queues may run at the same time as each other.
 */
package com.eltenix.analytics.internal.queue

import java.util.concurrent.Executors

internal class QueueManager {
    companion object {
        // Each queue runs its tasks one after another on its own thread.
        private val incomingExecutor = Executors.newSingleThreadExecutor()
        private val networkExecutor = Executors.newSingleThreadExecutor()
        private val configExecutor = Executors.newSingleThreadExecutor()
        private val flashExecutor = Executors.newSingleThreadExecutor()
        private val antiCheatExecutor = Executors.newSingleThreadExecutor()

        fun runIncoming(block: () -> Unit) {
            // execute returns immediately, without waiting for the block to finish.
            incomingExecutor.execute { block() }
        }

        fun runNetwork(block: () -> Unit) {
            networkExecutor.execute { block() }
        }

        fun runConfigQueue(block: () -> Unit) {
            configExecutor.execute { block() }
        }

        fun runFlashQueue(block: () -> Unit) {
            flashExecutor.execute { block() }
        }

        fun runAntiCheatQueue(block: () -> Unit) {
            antiCheatExecutor.execute { block() }
        }
    }
}
