/*
 * Stand-in for the host app's per-account messages controller: the chats in memory, the cached
 * full users, and the user name resolver, which looks the name up among the server stand-in's
 * chats (ConnectionsManager.chats) and answers the peer id (-id for a chat) or null.
 */
package org.telegram.messenger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

public class MessagesController extends BaseController {

    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.UserFull> fullUsers = new ConcurrentHashMap<>();
    public final UserNameResolver userNameResolver = new UserNameResolver();

    private MessagesController(int num) {
        super(num);
    }

    public static synchronized MessagesController getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new MessagesController(num);
        }
        return Instance[num];
    }

    public ConcurrentHashMap<Long, TLRPC.Chat> getChats() {
        return chats;
    }

    public TLRPC.Chat getChat(Long id) {
        return chats.get(id);
    }

    public TLRPC.UserFull getUserFull(long userId) {
        return fullUsers.get(userId);
    }

    public class UserNameResolver {

        /**
         * Answers on the network queue; the returned runnable cancels the answer.
         */
        public Runnable resolve(String username, Consumer<Long> callback) {
            final boolean[] cancelled = new boolean[1];
            Utilities.externalNetworkQueue.postRunnable(() -> {
                Long peerId = null;
                for (TLRPC.Chat chat : ConnectionsManager.chats) {
                    if (chat.username != null && chat.username.equalsIgnoreCase(username)) {
                        chats.put(chat.id, chat);
                        peerId = -chat.id;
                        break;
                    }
                }
                if (!cancelled[0]) {
                    callback.accept(peerId);
                }
            });
            return () -> cancelled[0] = true;
        }
    }
}
