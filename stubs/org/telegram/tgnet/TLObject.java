/*
 * Stand-in for the host app's base TL object.
 */
package org.telegram.tgnet;

public class TLObject {
}
