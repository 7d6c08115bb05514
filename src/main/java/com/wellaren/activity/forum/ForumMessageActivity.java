/*
 * A plain Activity with no code; the account screen's Messages row opens it.
 */
package com.wellaren.activity.forum;

import android.app.Activity;

public class ForumMessageActivity extends Activity {
}
