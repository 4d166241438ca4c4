/*
 * Stand-in for the host app's per-account controller base class.
 */
package org.telegram.messenger;

public class BaseController {

    protected final int currentAccount;

    public BaseController(int num) {
        currentAccount = num;
    }
}
