/*
 * Stand-in for the remote config SDK's value: holds the fetched string and converts it.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {

    private final String value;

    public FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }

    // Throws IllegalArgumentException (NumberFormatException) when the value is not a number.
    public long asLong() {
        return Long.parseLong(value.trim());
    }
}
