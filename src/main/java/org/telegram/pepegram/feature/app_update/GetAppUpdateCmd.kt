/*
 * Finds the newest release post in a release channel for one account, builds a TL_help_appUpdate
 * from it and reports whether that update is new. onExecute calls getAppUpdateResponse, which
 * checks the account and then runs loadAppUpdateFromChannel. That step resolves the channel peer,
 * searches for one tagged document message, parses it with ResolveAppUpdateInfoFromMessageUseCase,
 * may fetch a sticker, and fills the update fields and flags. isNewAppUpdateAvailable then
 * compares the result with the cached update on the main dispatcher. Any thrown error except
 * cancellation becomes a Failed response.
 */
package org.telegram.pepegram.feature.app_update

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.telegram.messenger.FileLog
import org.telegram.pepegram.Environment
import org.telegram.pepegram.StorageManager
import org.telegram.pepegram.cmd.Cmd
import org.telegram.pepegram.repo.GlobalRepository
import org.telegram.pepegram.repo.MessagesRepository
import org.telegram.tgnet.TLRPC

/**
 * releaseChannelTag is used twice: as the search query and as the tag given to the parsing use
 * case. shouldLoadSticker only decides whether the extra sticker request is made.
 */
class GetAppUpdateCmd(
    private val account: Int,
    private val releaseChannelTag: String,
    private val shouldLoadSticker: Boolean = true
) : Cmd {

    /**
     * Results are never null. An invalid account or a missing or stale release gives UpdateEmpty,
     * and any thrown error but a cancellation gives Failed.
     */
    sealed interface GetAppUpdateResponse {
        data class UpdateAvailable(val update: TLRPC.TL_help_appUpdate) : GetAppUpdateResponse
        data class UpdateEmpty(val existing: TLRPC.help_AppUpdate) : GetAppUpdateResponse
        data class Failed(val error: String) : GetAppUpdateResponse
    }

    /**
     * Each step only ORs, so bits already set are kept. For example, flags 0 with a sticker
     * becomes 2|4|8 = 14, and without a sticker it becomes 6.
     */
    private fun calculateFlags(update: TLRPC.TL_help_appUpdate) {
        update.flags = update.flags or 2
        update.flags = update.flags or 4

        if (update.sticker != null) update.flags = update.flags or 8
    }

    private suspend fun getAppUpdateResponse(manager: StorageManager): GetAppUpdateResponse {
        val globalRepository = manager.globalRepository()

        // An invalid account returns at once with TL_help_noAppUpdate, before any channel lookup
        // or search.
        if (!globalRepository.isValidAccount(account)) {
            FileLog.e("GetAppUpdateCmd.getAppUpdateResponse: account $account is invalid")
            return GetAppUpdateResponse.UpdateEmpty(TLRPC.TL_help_noAppUpdate())
        }

        val start = System.currentTimeMillis()
        val update = loadAppUpdateFromChannel(manager, globalRepository)
        FileLog.d("GetAppUpdateCmd:'loadAppUpdateFromChannel' time ${System.currentTimeMillis() - start}ms")

        // UpdateEmpty can carry a full TL_help_appUpdate that is not newer, or the
        // TL_help_noAppUpdate returned when the search finds nothing.
        return if (update is TLRPC.TL_help_appUpdate && isNewAppUpdateAvailable(update, globalRepository)) {
            GetAppUpdateResponse.UpdateAvailable(update)
        } else {
            GetAppUpdateResponse.UpdateEmpty(update)
        }
    }

    /**
     * The peer cached under the stored release channel id is preferred. Only when it is absent is
     * the channel resolved by name. A resolved chat that is not a TL_channel throws, and onExecute
     * reports that as Failed.
     */
    private suspend fun getReleaseInputPeer(
        messagesRepository: MessagesRepository,
        globalRepository: GlobalRepository
    ): TLRPC.InputPeer {
        val channelId = globalRepository.getReleaseChannelId()

        val inputPeerOptional = messagesRepository.getInputPeerChannel(channelId)

        if (inputPeerOptional.isPresent) {
            return inputPeerOptional.get()
        }

        val chat = messagesRepository.resolveChat(globalRepository.getReleaseChannelName())

        if (chat !is TLRPC.TL_channel) {
            throw IllegalArgumentException("${globalRepository.getReleaseChannelName()} is not channel")
        }

        val peer = TLRPC.TL_inputPeerChannel()
        peer.channel_id = chat.id
        peer.access_hash = chat.access_hash
        return peer
    }

    private fun isCannotSkipVersion(version: Int, repository: GlobalRepository): Boolean {
        return repository.checkCannotSkipVersion(version)
    }

    /**
     * Runs on Dispatchers.Main. An equal cached version string returns false before the repository
     * check is reached. Only when the versions differ does checkCanUpdateAppAndMaybeCache decide
     * the result.
     */
    private suspend fun isNewAppUpdateAvailable(
        update: TLRPC.TL_help_appUpdate,
        repository: GlobalRepository,
    ): Boolean = withContext(Dispatchers.Main) {
        val cachedAppUpdate = repository.getAppUpdate()
        if (cachedAppUpdate != null && cachedAppUpdate.version == update.version) {
            FileLog.d(
                "GetAppUpdateCmd.isNewAppUpdateAvailable: cached update ${cachedAppUpdate.version} " +
                        "is same as resolved ${update.version}"
            )
            return@withContext false
        }

        if (!repository.checkCanUpdateAppAndMaybeCache(update)) {
            FileLog.d("GetAppUpdateCmd.isNewAppUpdateAvailable: checkCanUpdateAppAndMaybeCache return false -> can't update cached version")
            return@withContext false
        }
        true
    }

    private suspend fun loadAppUpdateFromChannel(
        manager: StorageManager,
        repository: GlobalRepository,
    ): TLRPC.help_AppUpdate {
        val messagesRepository = manager.messagesRepository(account)

        val getReleaseInputPeerStart = System.currentTimeMillis()
        val chatPeer = getReleaseInputPeer(messagesRepository, repository)
        FileLog.d("GetAppUpdateCmd: 'getReleaseInputPeer' time ${System.currentTimeMillis() - getReleaseInputPeerStart}ms")

        // The search matches the tag text, is limited to document messages in the release channel,
        // and passes 1 as its third argument.
        val args = MessagesRepository.SearchMessagesArgs(
            releaseChannelTag,
            chatPeer,
            1,
            TLRPC.TL_inputMessagesFilterDocument(),
        )

        val searchMessagesStart = System.currentTimeMillis()
        val messages = messagesRepository.searchMessages(args).messages
        FileLog.d("GetAppUpdateCmd: 'searchMessages' time ${System.currentTimeMillis() - searchMessagesStart}ms")

        // Finding no message is not an error; it yields TL_help_noAppUpdate, which later becomes
        // UpdateEmpty.
        if (messages.isEmpty()) {
            FileLog.d("GetAppUpdateCmd.loadAppUpdateFromChannel: Can't find any updates")
            return TLRPC.TL_help_noAppUpdate()
        }

        // Only the first returned message is treated as the release post.
        val message = messages[0]
        val appUpdateResolveUseCase =
            ResolveAppUpdateInfoFromMessageUseCase(releaseChannelTag)

        val appUpdateResolveStart = System.currentTimeMillis()
        val appUpdateResult = appUpdateResolveUseCase.execute(message)
        FileLog.d("GetAppUpdateCmd: 'appUpdateResolveUseCase' time ${System.currentTimeMillis() - appUpdateResolveStart}ms")

        // A parse failure is rethrown with the message id and the cause's text, so onExecute turns
        // it into Failed rather than UpdateEmpty.
        if (appUpdateResult.isFailure) {
            throw IllegalStateException(
                "Can't resolve entities from release message ${message.id} - ${appUpdateResult.exceptionOrNull()?.message}"
            )
        }

        val updateInfo = appUpdateResult.getOrThrow()

        FileLog.d(
            "GetAppUpdateCmd.loadAppUpdateFromChannel: " +
                    "Got update info version=${updateInfo.versionName}, versionCode=${updateInfo.versionCode}, cannotSkipCode=${updateInfo.cannotSkipCode}"
        )

        var stickerDocument: TLRPC.Document? = null
        val stickerId = updateInfo.sticker
        // The sticker is fetched only when loading is enabled and the post names a sticker;
        // otherwise it stays null and calculateFlags leaves bit 8 unset.
        if (shouldLoadSticker && stickerId != null) {
            val getEmojiDocumentStart = System.currentTimeMillis()
            stickerDocument = messagesRepository.getEmojiDocument(stickerId)
            FileLog.d("GetAppUpdateCmd: 'getEmojiDocument' time ${System.currentTimeMillis() - getEmojiDocumentStart}ms")
        }

        val update = TLRPC.TL_help_appUpdate()
        update.document = updateInfo.document
        update.text = updateInfo.releaseNotes
        update.sticker = stickerDocument
        update.version = updateInfo.versionName
        // can_not_skip comes from the repository's check of cannotSkipCode, not from a value read
        // directly off the post.
        update.can_not_skip = isCannotSkipVersion(updateInfo.cannotSkipCode, repository)

        // The url comes from the repository, not from the release message.
        update.url = repository.getAppUpdatePackageUrl()
        calculateFlags(update)

        return update
    }

    /**
     * CancellationException is rethrown so coroutine cancellation still propagates. Every other
     * Throwable, Errors included, is logged and returned as Failed with its message text.
     */
    override suspend fun onExecute(environment: Environment): GetAppUpdateResponse {
        val manager = environment.storageManager
        return try {
            getAppUpdateResponse(manager)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            FileLog.e("Error in GetAppUpdateCmd: ${e.message}", e)
            GetAppUpdateResponse.Failed("Error in GetAppUpdateCmd: ${e.message}")
        }
    }
}
