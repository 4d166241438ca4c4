/*
 * Stand-in for the host app's per-account user config: the selected account and its logged-in
 * user id. An account is valid when it is in range and has a logged-in user.
 */
package org.telegram.messenger;

public class UserConfig extends BaseController {

    public static final int MAX_ACCOUNT_COUNT = 4;
    public static int selectedAccount;
    private static final UserConfig[] Instance = new UserConfig[MAX_ACCOUNT_COUNT];

    public long clientUserId;

    private UserConfig(int num) {
        super(num);
    }

    public static synchronized UserConfig getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new UserConfig(num);
        }
        return Instance[num];
    }

    public static boolean isValidAccount(int num) {
        return num >= 0 && num < MAX_ACCOUNT_COUNT && getInstance(num).clientUserId != 0;
    }

    public long getClientUserId() {
        return clientUserId;
    }
}
