/*
 * A suspending command run against an Environment, returning any result.
 */
package org.telegram.pepegram.cmd

import org.telegram.pepegram.Environment

interface Cmd {

    suspend fun onExecute(environment: Environment): Any?

}
