/*
 * Creates the shared managers once per process, each after the ones it depends on, and sends every
 * startActivity made through this context into a new task.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.manager.ConfigManager;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumManager;

/**
 * The app's Application: holds the managers that the screens share.
 */
public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public CredentialStore credentialStore;
    public ForumManager forumManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so Fresco is ready before a screen loads
        // images.
        Fresco.initialize(this);
        this.configManager = new ConfigManager(this);
        this.credentialStore = new CredentialStore(this);
        // This must come after configManager is set, because ForumManager reads the forum URL from
        // it on every request.
        this.forumManager = new ForumManager(this.configManager);
    }

    /**
     * The screens start activities from this context, which is not an activity, so each one
     * starts in a new task.
     */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
