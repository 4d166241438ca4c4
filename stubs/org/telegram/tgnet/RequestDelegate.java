/*
 * Stand-in for the host app's request callback: the answer, or the error.
 */
package org.telegram.tgnet;

public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}
