/*
 * Creates a single StorageManager when constructed and returns that same instance from every
 * getStorageManager call.
 */
package org.telegram.pepegram;

public final class EnvironmentImpl implements Environment {

    private final StorageManager storageManager;

    public EnvironmentImpl() {
        storageManager = new StorageManager();
    }

    @Override
    public StorageManager getStorageManager() {
        return storageManager;
    }
}
