/*
 * Declares release-channel and update-package lookups, account checks, and checks on skipping a
 * version or applying and caching an app update.
 */
package org.telegram.pepegram.repo

import org.telegram.tgnet.TLRPC

interface GlobalRepository {

    fun getReleaseChannelName(): String

    fun getReleaseChannelId(): Long

    fun isValidAccount(account: Int): Boolean

    fun getAppUpdatePackageUrl(): String

    fun getAppUpdate(): TLRPC.TL_help_appUpdate?

    fun checkCannotSkipVersion(version: Int): Boolean

    fun checkCanUpdateAppAndMaybeCache(update: TLRPC.TL_help_appUpdate): Boolean
}
