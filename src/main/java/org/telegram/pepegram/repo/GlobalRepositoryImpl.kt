/*
 * Implements GlobalRepository by passing each call on to shared static state in PepeController,
 * UserConfig, SharedConfig and PepeAppUpdateUtils, with no state of its own.
 */
package org.telegram.pepegram.repo

import org.telegram.messenger.SharedConfig
import org.telegram.messenger.UserConfig
import org.telegram.pepegram.PepeAppUpdateUtils
import org.telegram.pepegram.PepeController
import org.telegram.tgnet.TLRPC

class GlobalRepositoryImpl : GlobalRepository {

    override fun getReleaseChannelName(): String = PepeController.releaseChannelName

    override fun getReleaseChannelId(): Long = PepeController.releaseChannelId

    override fun isValidAccount(account: Int): Boolean = UserConfig.isValidAccount(account)

    override fun getAppUpdatePackageUrl(): String = PepeController.appUpdatePackageUrl

    override fun getAppUpdate(): TLRPC.TL_help_appUpdate? = SharedConfig.pendingAppUpdate

    override fun checkCannotSkipVersion(version: Int): Boolean = PepeAppUpdateUtils.checkCannotSkipVersion(version)

    /**
     * Stores the check time before caching, so it is recorded whether or not the update is
     * accepted; the result is whatever setNewAppVersionAvailable returns.
     */
    override fun checkCanUpdateAppAndMaybeCache(update: TLRPC.TL_help_appUpdate): Boolean {
        SharedConfig.lastUpdateCheckTime = System.currentTimeMillis()
        return SharedConfig.setNewAppVersionAvailable(update)
    }
}
