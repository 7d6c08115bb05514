/*
 * A plain Activity with no code; the Sign in row starts it for a result.
 */
package com.wellaren.activity.forum;

import android.app.Activity;

public class ForumSignInActivity extends Activity {
}
