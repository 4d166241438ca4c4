/*
 * Exposes one StorageManager to callers that only know this interface.
 */
package org.telegram.pepegram;

public interface Environment {

    StorageManager getStorageManager();
}
