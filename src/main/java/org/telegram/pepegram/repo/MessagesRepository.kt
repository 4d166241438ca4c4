/*
 * Declares suspend lookups for messages: search in a peer, resolve a chat by username, build a
 * channel input peer, and fetch an emoji document by id.
 */
package org.telegram.pepegram.repo

import java.util.Optional

import org.telegram.tgnet.TLRPC

interface MessagesRepository {

    /**
     * The filter defaults to an empty message filter, and fromId and offsetId default to null.
     */
    class SearchMessagesArgs(
        val query: String,
        val peer: TLRPC.InputPeer,
        val limit: Int,
        val messagesFilter: TLRPC.MessagesFilter = TLRPC.TL_inputMessagesFilterEmpty(),
        private val fromId: Long? = null,
        private val offsetId: Long? = null,
    )

    suspend fun searchMessages(args: SearchMessagesArgs): TLRPC.messages_Messages

    suspend fun resolveChat(username: String): TLRPC.Chat

    suspend fun getInputPeerChannel(channelId: Long): Optional<TLRPC.TL_inputPeerChannel>

    suspend fun getEmojiDocument(documentId: Long): TLRPC.Document?
}
