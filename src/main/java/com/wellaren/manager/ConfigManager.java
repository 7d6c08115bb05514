/*
 * Reads the settings file from the app's assets once, at construction, into a Config whose public
 * fields any code may read or overwrite afterwards.
 */
package com.wellaren.manager;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from assets/settings.properties.
 */
public class ConfigManager {
    public final Config config = new Config();

    public ConfigManager(Context context) {
        Properties settings = new Properties();
        try (InputStream in = context.getAssets().open("settings.properties")) {
            settings.load(in);
        } catch (IOException e) {
            // Unreadable settings stop the app at startup, because ApplicationContext builds this
            // in onCreate.
            throw new IllegalStateException("settings.properties can't be read", e);
        }
        this.config.PrimaryBgColor = settings.getProperty("PrimaryBgColor");
        this.config.ActionBarBgColor = settings.getProperty("ActionBarBgColor");
        // A missing or non-numeric forumModuleId throws NumberFormatException here; the other keys
        // just stay null when absent.
        this.config.forumModuleId = Long.parseLong(settings.getProperty("forumModuleId"));
        this.config.forumUrl = settings.getProperty("forumUrl");
    }

    public static class Config {
        /** "DARK" picks the dark layouts; any other value the light ones. */
        public String PrimaryBgColor;
        /** "#RRGGBB" */
        public String ActionBarBgColor;
        public long forumModuleId;
        public String forumUrl;
    }
}
