/*
 * Turns the messenger's callback-based storage and network APIs into suspend functions for a
 * single account. Cache reads move onto that account's storage queue with withContext. Network and
 * resolver calls are wrapped in suspendCancellableCoroutine, which resumes with the response or
 * throws, and cancels the pending request if the coroutine is cancelled. Emoji and channel lookups
 * try local sources first and go further only on a miss.
 */
package org.telegram.pepegram.repo

import java.util.Optional

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

import org.telegram.messenger.FileLog
import org.telegram.messenger.MessagesController
import org.telegram.messenger.MessagesStorage
import org.telegram.pepegram.Queues
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.Vector

/**
 * Account index handed to every getInstance call, so all lookups and requests go to the same
 * account.
 */
class MessagesRepositoryImpl(
    private val account: Int
) : MessagesRepository {

    /**
     * Uses only the id and access hash; callers run isValidChannel on the chat first.
     */
    private fun createInputPeerChannel(chat: TLRPC.Chat): TLRPC.TL_inputPeerChannel {
        return TLRPC.TL_inputPeerChannel().apply {
            channel_id = chat.id
            access_hash = chat.access_hash
        }
    }

    private suspend fun getChatFromCache(chatId: Long): TLRPC.Chat? {
        return withContext(Queues.storageQueue(account)) { MessagesStorage.getInstance(account).getChat(chatId) }
    }

    private suspend fun getEmojiFromCache(emojiId: Long): TLRPC.Document? {
        return withContext(Queues.storageQueue(account)) {
            // getAnimatedEmoji fills the list passed in rather than returning one; only the first
            // match is kept, and the result is null when nothing is stored.
            ArrayList<TLRPC.Document>().also {
                MessagesStorage.getInstance(account).getAnimatedEmoji(emojiId.toString(), it)
            }.firstOrNull()
        }
    }

    private suspend fun getEmojiFromNetwork(emojiId: Long): TLRPC.Document {
        return suspendCancellableCoroutine {
            val req = TLRPC.TL_messages_getCustomEmojiDocuments().apply {
                document_id = arrayListOf(emojiId)
            }
            // Each branch resumes the continuation once: a Vector whose first object is a Document
            // succeeds, while an empty Vector, a non-document entry or any other response fails
            // with IllegalStateException.
            val reqId = ConnectionsManager.getInstance(account).sendRequest(req) { response, error ->
                if (response is Vector) {
                    if (response.objects.isNotEmpty() && response.objects[0] is TLRPC.Document) {
                        it.resume(response.objects[0] as TLRPC.Document)
                    } else {
                        it.resumeWithException(IllegalStateException("Error while resolving emoji document: Response doesn't contains document"))
                    }
                } else {
                    it.resumeWithException(IllegalStateException("Error while resolving emoji document: ${error?.text}"))
                }
            }
            // If the coroutine is cancelled, the pending request is cancelled using the id that
            // sendRequest returned.
            it.invokeOnCancellation { throwable ->
                FileLog.d("MessagesRepositoryImpl.getEmojiFromNetwork: continuation.invokeOnCancellation ${throwable?.message}")
                ConnectionsManager.getInstance(account).cancelRequest(reqId, true)
            }
        }
    }

    private fun isValidChannel(chat: TLRPC.Chat?): Boolean {
        // Any other chat type, or a channel whose access hash is zero, is rejected.
        return chat is TLRPC.TL_channel && chat.access_hash != 0L
    }

    override suspend fun getEmojiDocument(documentId: Long): TLRPC.Document? {
        // The network is asked only when the cache returns null, and a network failure throws
        // instead of returning null.
        return getEmojiFromCache(documentId) ?: getEmojiFromNetwork(documentId)
    }

    override suspend fun getInputPeerChannel(channelId: Long): Optional<TLRPC.TL_inputPeerChannel> {
        // The in-memory chat map is read without changing context. A chat found there that fails
        // validation falls through to the storage lookup, so a cached channel with access_hash 0
        // is looked up again from storage.
        MessagesController.getInstance(account).getChats().get(channelId)?.let { chat ->
            if (isValidChannel(chat))
                return Optional.of(createInputPeerChannel(chat))
        }
        return getChatFromCache(channelId)?.let {
            if (isValidChannel(it)) {
                Optional.of(createInputPeerChannel(it))
            } else Optional.empty()
        } ?: Optional.empty()
    }

    override suspend fun resolveChat(username: String): TLRPC.Chat {
        return suspendCancellableCoroutine { continuation ->
            val messagesController = MessagesController.getInstance(account)
            val requestId = messagesController.userNameResolver.resolve(username) { chatId ->
                if (chatId == null || chatId == Long.MAX_VALUE) {
                    continuation.resumeWithException(IllegalStateException("Some error while resolve chat api request"))
                } else {
                    // The resolved id is negated before the lookup, so -100 looks up chat 100.
                    val chat = messagesController.getChat(-chatId)
                    if (chat == null) {
                        continuation.resumeWithException(IllegalStateException("Cant load chat with id $chatId"))
                    } else {
                        continuation.resume(chat)
                    }
                }
            }
            continuation.invokeOnCancellation { throwable ->
                FileLog.d("MessagesRepositoryImpl.resolveChat: continuation.invokeOnCancellation ${throwable?.message}")
                // The resolver's returned handle is run to abort resolution; nothing is done when
                // it is null.
                requestId?.run()
            }
        }
    }

    override suspend fun searchMessages(args: MessagesRepository.SearchMessagesArgs): TLRPC.messages_Messages {
        return suspendCancellableCoroutine { continuation ->
            val req = TLRPC.TL_messages_search().apply {
                this.peer = args.peer
                this.q = args.query
                this.limit = args.limit
                this.filter = args.messagesFilter
            }
            // Any response that is not messages_Messages fails with a plain Throwable that
            // includes the error text.
            val reqId = ConnectionsManager.getInstance(account).sendRequest(req) { response, errorDesc ->
                if (response is TLRPC.messages_Messages) {
                    continuation.resume(response)
                } else {
                    continuation.resumeWithException(Throwable("Error while searching msg: ${errorDesc?.text}"))
                }
            }
            continuation.invokeOnCancellation { throwable ->
                FileLog.d("MessagesRepositoryImpl.searchMessages: continuation.invokeOnCancellation ${throwable?.message}")
                ConnectionsManager.getInstance(account).cancelRequest(reqId, true)
            }
        }
    }
}
