/*
 * Stand-in for the host app's utilities: its shared queues and the hashing helpers.
 */
package org.telegram.messenger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities {

    public static final DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    public static final DispatchQueue globalQueue = new DispatchQueue("globalQueue");
    public static final DispatchQueue externalNetworkQueue = new DispatchQueue("externalNetworkQueue");

    public static byte[] computeSHA256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
