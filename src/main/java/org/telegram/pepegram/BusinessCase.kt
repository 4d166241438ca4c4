package org.telegram.pepegram

import androidx.core.util.Consumer
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs [onExecute] on the stage scope and hands its result to a consumer.
 * Only the most recently launched job is kept, and [destroy] cancels it.
 */
abstract class BusinessCase {
  private var job: Job? = null

  fun destroy() {
    job?.cancel()
  }

  /**
   * The consumer is called on the stage queue's thread, not on the caller's thread.
   */
  fun execute(consumer: Consumer<Any?>) {
    job = CmdExecutor.stageScope.launch {
      val result: Any? = onExecute()
      consumer.accept(result)
    }
  }

  protected abstract suspend fun onExecute(): Any?
}
