/*
 * Stand-in for the host app's TL vector answer.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

public class Vector extends TLObject {

    public final ArrayList<Object> objects = new ArrayList<>();
}
