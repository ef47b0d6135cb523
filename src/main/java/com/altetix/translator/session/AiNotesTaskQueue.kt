/*
 * Lets only one task per owner and record id run at a time: each key maps to a latch while its
 * task runs, and other callers either wait on it or are refused.
 */
package com.altetix.translator.session

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

class AiNotesTaskQueue(private val executor: Executor) {
    private val inFlight = ConcurrentHashMap<String, CountDownLatch>()

    // Runs the task unless one for the same key is already running; in that case waits for it instead.
    @Throws(InterruptedException::class)
    fun runOrJoin(owner: String, recordId: Long, task: () -> Unit) {
        val key = "$owner:$recordId"
        val ownedLatch = CountDownLatch(1)
        // putIfAbsent makes the claim atomic; a non-null result means another caller owns the key.
        val activeLatch = inFlight.putIfAbsent(key, ownedLatch)
        if (activeLatch != null) {
            activeLatch.await()
            return
        }
        try {
            task()
        } finally {
            ownedLatch.countDown()
            // The two-argument remove deletes the entry only if it still holds this call's latch;
            // countDown comes first, so a caller arriving in between waits on a released latch and
            // returns at once.
            inFlight.remove(key, ownedLatch)
        }
    }

    fun submit(owner: String, recordId: Long, task: () -> Unit): Boolean {
        val key = "$owner:$recordId"
        val ownedLatch = CountDownLatch(1)
        // A duplicate submit returns false without running the task.
        if (inFlight.putIfAbsent(key, ownedLatch) != null) return false

        try {
            executor.execute {
                try {
                    task()
                } finally {
                    ownedLatch.countDown()
                    inFlight.remove(key, ownedLatch)
                }
            }
            return true
        } catch (error: Throwable) {
            ownedLatch.countDown()
            inFlight.remove(key, ownedLatch)
            throw error
        }
    }
}
