/*
 * Stand-in for the host app's theme: the colour keys that the feature set names, and one colour
 * for each.
 */
package org.telegram.ui.ActionBar;

public class Theme {

    public static final int key_chats_archivePullDownBackground = 0;
    public static final int key_pepePullChatActions_readChats = 1;
    public static final int key_pepePullChatActions_appUpdate = 2;

    private static final int[] colors = {
        0xff8e99a4, // grey
        0xff3f8ae0, // blue
        0xff4fae4e, // green
    };

    public static int getColor(int key) {
        return colors[key];
    }
}
