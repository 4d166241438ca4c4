/*
 * Stand-in for the host app's build flags.
 */
package org.telegram.messenger;

public class BuildVars {

    public static boolean DEBUG_VERSION = false;
}
