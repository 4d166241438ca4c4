/*
 * Runs commands against one shared environment, logging each command's class name and its elapsed
 * milliseconds, and exposes a coroutine scope on the stage queue. submitCmd wraps submitCmdSticky
 * in NonCancellable, so a command that has started runs to completion even if its caller is
 * cancelled.
 */
package org.telegram.pepegram

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import org.telegram.messenger.FileLog
import org.telegram.pepegram.cmd.Cmd

object CmdExecutor {
  private val environment: Environment = EnvironmentImpl()

  val stageScope = CoroutineScope(Queues.stageQueue)

  suspend fun submitCmd(cmd: Cmd): Any?  {
    return withContext(NonCancellable) { submitCmdSticky(cmd) }
  }

  /**
   * Executes the [cmd]. For most of the cases, use [submitCmd], which is an un-breakable version.
   */
  suspend fun submitCmdSticky(cmd: Cmd): Any? {
    try {
      val start = System.currentTimeMillis()
      FileLog.d("CmdExecutor: Executing command ${cmd::class.simpleName}")
      val result = cmd.onExecute(environment)
      FileLog.d("CmdExecutor: ${cmd::class.simpleName} finished in ${System.currentTimeMillis() - start}ms")
      return result

    } catch (e: CancellationException) {
      // Cancellation is rethrown ahead of the generic catch, so it is not logged as a command
      // error.
      throw e
    } catch (e: Throwable) {
      FileLog.e("CmdExecutor: Error while launching the command ${cmd::class.simpleName}: ${e.message}", e)
      throw e
    }
  }
}
