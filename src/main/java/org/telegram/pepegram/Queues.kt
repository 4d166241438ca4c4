/*
 * Wraps existing messenger handler threads as coroutine dispatchers, so coroutines resume on those
 * threads. The shared queues are built lazily on first use, while storageQueue builds a new
 * dispatcher for the given account's storage queue on every call.
 */
package org.telegram.pepegram

import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

import org.telegram.messenger.MessagesStorage
import org.telegram.messenger.Utilities

object Queues {

  private val globalQueue by lazy {
    Utilities.globalQueue.handlerAwait.asCoroutineDispatcher("globalQueue")
  }

  val stageQueue by lazy {
    Utilities.stageQueue.handlerAwait.asCoroutineDispatcher("stageQueue")
  }

  private val externalNetworkQueue by lazy {
    Utilities.externalNetworkQueue.handlerAwait.asCoroutineDispatcher("externalNetworkQueue")
  }

  fun storageQueue(account: Int) : HandlerDispatcher {
    return MessagesStorage.getInstance(account).storageQueue.handlerAwait.asCoroutineDispatcher("storageQueue-$account")
  }
}
