/*
 * Builds the app's single visible screen: each create puts a new ForumAccountFragment for the
 * configured module into the content view, and showForumAccount can be called later to rebuild
 * that screen from scratch.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/**
 * The launcher: shows the account screen of the forum module that the app's settings name.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs even when the activity is recreated, so a restored fragment is replaced by a
        // fresh one rather than kept.
        showForumAccount();
    }

    /**
     * Refreshes the screen: a new account fragment for the same module replaces the shown one.
     */
    public void showForumAccount() {
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplicationContext()).configManager.config.forumModuleId);
        ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
