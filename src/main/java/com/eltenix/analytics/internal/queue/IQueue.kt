/*
 * Contract for submitting a block of work to run.
 */
package com.eltenix.analytics.internal.queue

interface IQueue{
    fun run(block: () -> Unit)
}
