/*
 * A plain Activity with no code; the Sign up row starts it for a result.
 */
package com.wellaren.activity.forum;

import android.app.Activity;

public class ForumSignUpActivity extends Activity {
}
