/*
 * Reports whether the last update check, stored in SharedConfig.lastUpdateCheckTime, lies within a
 * window: one week for store builds, one day for standalone builds.
 */
package org.telegram.pepegram.feature.app_update

import java.util.function.Supplier

import kotlin.math.abs

import org.telegram.messenger.SharedConfig

object AppUpdateCheckNeedUseCase {

    fun execute(isStandalone: Boolean): Boolean {
        val supplier = if (isStandalone) {
            StandaloneCheckNeedUpdate()
        } else {
            StoreCheckNeedUpdate()
        }
        return supplier.get()
    }

    class StoreCheckNeedUpdate : Supplier<Boolean> {

        companion object {
            private const val DAY_IN_MILLIS = 1000L * 60 * 60 * 24
            private const val WEEK_IN_MILLIS = 7 * DAY_IN_MILLIS
        }

        override fun get(): Boolean {
            // abs makes a stored time in the future count as recent too; a check three days ago
            // gives true here but false in the standalone case.
            return abs(System.currentTimeMillis() - SharedConfig.lastUpdateCheckTime) < WEEK_IN_MILLIS
        }
    }

    class StandaloneCheckNeedUpdate : Supplier<Boolean> {

        companion object {
            private const val DAY_IN_MILLIS = 1000L * 60 * 60 * 24
        }

        override fun get(): Boolean {
            return abs(System.currentTimeMillis() - SharedConfig.lastUpdateCheckTime) < DAY_IN_MILLIS
        }

    }
}
