package org.telegram.pepegram

import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

import org.telegram.messenger.MessagesStorage
import org.telegram.messenger.Utilities

object Queues {

  /**
   * Each lazy dispatcher is built on first access and then shared.
   */
  private val globalQueue by lazy {
    val handler = Utilities.globalQueue.handlerAwait
    handler.asCoroutineDispatcher("globalQueue")
  }

  val stageQueue by lazy {
    val handler = Utilities.stageQueue.handlerAwait
    handler.asCoroutineDispatcher("stageQueue")
  }

  private val externalNetworkQueue by lazy {
    val handler = Utilities.externalNetworkQueue.handlerAwait
    handler.asCoroutineDispatcher("externalNetworkQueue")
  }

  /**
   * This builds a new dispatcher on every call, one per account's storage queue.
   */
  fun storageQueue(account: Int) : HandlerDispatcher {
    val handler = MessagesStorage.getInstance(account).storageQueue.handlerAwait
    return handler.asCoroutineDispatcher("storageQueue-$account")
  }
}
