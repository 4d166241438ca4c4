/*
 * Stand-in for the host app's file loader: attach paths and names, and a download that fetches
 * the document's bytes from the server stand-in (ConnectionsManager.files) into the attach path,
 * then posts fileLoaded, or fileLoadFailed when the server holds none.
 */
package org.telegram.messenger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

public class FileLoader extends BaseController {

    private static final FileLoader[] Instance = new FileLoader[UserConfig.MAX_ACCOUNT_COUNT];
    private static final DispatchQueue fileLoaderQueue = new DispatchQueue("fileLoaderQueue");

    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<>());

    private FileLoader(int num) {
        super(num);
    }

    public static synchronized FileLoader getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new FileLoader(num);
        }
        return Instance[num];
    }

    public static String getDocumentFileName(TLRPC.Document document) {
        return document.file_name == null ? "" : document.file_name;
    }

    public static String getAttachFileName(TLRPC.Document document) {
        String name = getDocumentFileName(document);
        int dot = name.lastIndexOf('.');
        return document.dc_id + "_" + document.id + (dot >= 0 ? name.substring(dot) : "");
    }

    /**
     * The stub ignores saveAsFile and puts every document in the cache folder, whereas the host's
     * loader uses that flag when choosing a folder.
     */
    public File getPathToAttach(TLRPC.Document document, boolean saveAsFile) {
        return new File(ApplicationLoader.applicationContext.getCacheDir(), getAttachFileName(document));
    }

    /**
     * The stub ignores priority, cacheType and parentObject and writes the bytes in one piece,
     * whereas the host's loader downloads in parts over the network.
     */
    public void loadFile(TLRPC.Document document, Object parentObject, int priority, int cacheType) {
        String name = getAttachFileName(document);
        cancelled.remove(name);
        fileLoaderQueue.postRunnable(() -> {
            File file = getPathToAttach(document, true);
            byte[] bytes = ConnectionsManager.files.get(document.id);
            boolean loaded = false;
            if (bytes != null) {
                try (var output = new FileOutputStream(file)) {
                    output.write(bytes);
                    loaded = true;
                } catch (IOException e) {
                    FileLog.e(e);
                }
            }
            final boolean success = loaded;
            AndroidUtilities.runOnUIThread(() -> {
                if (cancelled.remove(name)) {
                    return;
                }
                if (success) {
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoaded, name, file);
                } else {
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoadFailed, name, 0);
                }
            });
        });
    }

    /**
     * Cancelling in the stub only suppresses the notification and the file is still written,
     * whereas the host's loader stops the download.
     */
    public void cancelLoadFile(TLRPC.Document document) {
        cancelled.add(getAttachFileName(document));
    }
}
