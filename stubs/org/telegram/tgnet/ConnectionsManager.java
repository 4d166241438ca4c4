/*
 * Stand-in for the host app's server connection: a small working replacement of the server. It
 * holds channels, their messages, documents and the documents' bytes in plain public fields, and
 * answers TL_messages_search and TL_messages_getCustomEmojiDocuments from them on the network
 * queue, as a server would; any other request, or a peer it doesn't know, is answered an error.
 */
package org.telegram.tgnet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

public class ConnectionsManager {

    public static final List<TLRPC.Chat> chats = new CopyOnWriteArrayList<>();
    // Messages by the id of the channel they are posted in.
    public static final Map<Long, List<TLRPC.Message>> messages = new ConcurrentHashMap<>();
    public static final Map<Long, TLRPC.Document> documents = new ConcurrentHashMap<>();
    public static final Map<Long, byte[]> files = new ConcurrentHashMap<>();

    private static final ConnectionsManager[] Instance = new ConnectionsManager[UserConfig.MAX_ACCOUNT_COUNT];
    private static final AtomicInteger lastRequestToken = new AtomicInteger();
    private static final Set<Integer> cancelledRequests = Collections.synchronizedSet(new HashSet<>());

    public static synchronized ConnectionsManager getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new ConnectionsManager();
        }
        return Instance[num];
    }

    public int sendRequest(TLObject request, RequestDelegate completionBlock) {
        int token = lastRequestToken.incrementAndGet();
        Utilities.externalNetworkQueue.postRunnable(() -> {
            TLObject response = null;
            TLRPC.TL_error error = null;
            try {
                response = answer(request);
            } catch (IllegalArgumentException e) {
                error = new TLRPC.TL_error();
                error.code = 400;
                error.text = e.getMessage();
            }
            if (!cancelledRequests.remove(token)) {
                completionBlock.run(response, error);
            }
        });
        return token;
    }

    public void cancelRequest(int token, boolean notifyServer) {
        cancelledRequests.add(token);
    }

    private static TLObject answer(TLObject request) {
        if (request instanceof TLRPC.TL_messages_search) {
            return search((TLRPC.TL_messages_search) request);
        }
        if (request instanceof TLRPC.TL_messages_getCustomEmojiDocuments) {
            var vector = new Vector();
            for (Long id : ((TLRPC.TL_messages_getCustomEmojiDocuments) request).document_id) {
                TLRPC.Document document = documents.get(id);
                if (document != null) {
                    vector.objects.add(document);
                }
            }
            return vector;
        }
        throw new IllegalArgumentException("METHOD_NOT_SUPPORTED");
    }

    // The channel's messages whose text holds the query, documents only with the document filter,
    // newest first, at most limit of them.
    private static TLRPC.messages_Messages search(TLRPC.TL_messages_search request) {
        if (!(request.peer instanceof TLRPC.TL_inputPeerChannel)) {
            throw new IllegalArgumentException("PEER_ID_INVALID");
        }
        var peer = (TLRPC.TL_inputPeerChannel) request.peer;
        TLRPC.Chat channel = null;
        for (TLRPC.Chat chat : chats) {
            if (chat instanceof TLRPC.TL_channel && chat.id == peer.channel_id && chat.access_hash == peer.access_hash) {
                channel = chat;
            }
        }
        if (channel == null) {
            throw new IllegalArgumentException("CHANNEL_INVALID");
        }
        var found = new ArrayList<TLRPC.Message>();
        String query = request.q == null ? "" : request.q.toLowerCase(Locale.ROOT);
        for (TLRPC.Message message : messages.getOrDefault(channel.id, List.of())) {
            boolean matches = message.message != null && message.message.toLowerCase(Locale.ROOT).contains(query);
            boolean isDocument = message.media != null && message.media.document != null;
            if (matches && (isDocument || !(request.filter instanceof TLRPC.TL_inputMessagesFilterDocument))) {
                found.add(message);
            }
        }
        found.sort((a, b) -> Integer.compare(b.id, a.id));
        var result = new TLRPC.messages_Messages();
        result.messages.addAll(found.subList(0, Math.min(request.limit, found.size())));
        return result;
    }
}
