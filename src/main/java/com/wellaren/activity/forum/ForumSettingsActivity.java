/*
 * A plain Activity subclass with no members, so it behaves exactly as Activity.
 */
package com.wellaren.activity.forum;

import android.app.Activity;

public class ForumSettingsActivity extends Activity {
}
