/*
 * Stand-in for the host app's main activity, which the install notification opens.
 */
package org.telegram.ui;

import android.app.Activity;

public class LaunchActivity extends Activity {
}
