/*
 * Keeps one user name and password per module in private shared preferences, keyed by the
 * session's module id, so module 1 uses userName_1 and password_1.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.data.forum.ForumSession;

/**
 * The stored forum login, one per forum module, kept across restarts.
 */
public class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        this.preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumSession session) {
        // Returns null when nothing was stored for this module.
        return this.preferences.getString("userName_" + session.moduleId, null);
    }

    public String getPassword(ForumSession session) {
        return this.preferences.getString("password_" + session.moduleId, null);
    }

    public void setUserName(ForumSession session, String userName) {
        // apply() writes to disk in the background, but the next get sees the new value at once.
        // Putting null removes the entry, so get returns null again.
        this.preferences.edit().putString("userName_" + session.moduleId, userName).apply();
    }

    public void setPassword(ForumSession session, String password) {
        this.preferences.edit().putString("password_" + session.moduleId, password).apply();
    }
}
