/*
 * Hands out repositories: each call builds a new global repository, or a new messages repository
 * bound to the given account index; nothing is cached.
 */
package org.telegram.pepegram;

import org.telegram.pepegram.repo.GlobalRepository;
import org.telegram.pepegram.repo.GlobalRepositoryImpl;
import org.telegram.pepegram.repo.MessagesRepository;
import org.telegram.pepegram.repo.MessagesRepositoryImpl;

public final class StorageManager {

    public final GlobalRepository globalRepository() {
        return new GlobalRepositoryImpl();
    }

    public final MessagesRepository messagesRepository(int account) {
        return new MessagesRepositoryImpl(account);
    }

}
