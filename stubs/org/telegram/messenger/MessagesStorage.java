/*
 * Stand-in for the host app's per-account local storage: its storage queue, and the chats and
 * animated emoji documents it holds.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.tgnet.TLRPC;

public class MessagesStorage extends BaseController {

    private static final MessagesStorage[] Instance = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    public final DispatchQueue storageQueue;
    public final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.Document> animatedEmoji = new ConcurrentHashMap<>();

    private MessagesStorage(int num) {
        super(num);
        storageQueue = new DispatchQueue("storageQueue_" + num);
    }

    public static synchronized MessagesStorage getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new MessagesStorage(num);
        }
        return Instance[num];
    }

    public TLRPC.Chat getChat(long chatId) {
        return chats.get(chatId);
    }

    // Adds the stored documents whose ids are in the comma-separated list.
    public void getAnimatedEmoji(String ids, ArrayList<TLRPC.Document> documents) {
        for (String id : ids.split(",")) {
            TLRPC.Document document = animatedEmoji.get(Long.parseLong(id.trim()));
            if (document != null) {
                documents.add(document);
            }
        }
    }
}
