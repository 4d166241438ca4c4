/*
 * Tests how a BusinessCase hands the result of its suspending onExecute to the consumer given to
 * execute. The small Case class takes its body as a lambda, so each test controls timing. The
 * first test expects both the body and the consumer to run on Utilities.stageQueue. The second
 * test holds the body on a deferred, destroys the case while it waits, and then lets it finish.
 */
package org.telegram.pepegram

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.Utilities

@RunWith(RobolectricTestRunner::class)
class BusinessCaseTest {

    private class Case(private val block: suspend () -> Any?) : BusinessCase() {
        override suspend fun onExecute(): Any? = block()
    }

    @Test
    fun resultIsHandedToTheConsumerOnTheStageQueue() {
        val done = CountDownLatch(1)
        var result: Any? = null
        var consumerThread: Thread? = null

        Case { "ran on " + Thread.currentThread().name }.execute {
            result = it
            consumerThread = Thread.currentThread()
            done.countDown()
        }

        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals("ran on stageQueue", result)
        assertEquals(Utilities.stageQueue, consumerThread)
    }

    @Test
    fun destroyedCaseNeverCallsItsConsumer() {
        val started = CountDownLatch(1)
        val gate = CompletableDeferred<Unit>()
        var called = false
        val case = Case {
            started.countDown()
            gate.await()
            "late"
        }
        case.execute { called = true }
        assertTrue(started.await(5, TimeUnit.SECONDS))

        case.destroy()
        gate.complete(Unit)
        // Waiting for a marker posted to stageQueue lets any consumer call queued ahead of it run
        // first, so the false check below is not made too early.
        val drained = CountDownLatch(1)
        Utilities.stageQueue.postRunnable { drained.countDown() }
        assertTrue(drained.await(5, TimeUnit.SECONDS))
        assertFalse(called)
    }
}
