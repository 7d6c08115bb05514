/*
 * Boots the launcher activity through its whole start-up, waits for the account screen to load,
 * and dumps the screen's texts to standard output instead of asserting on them.
 */
package com.wellaren;

import android.view.View;

import com.jaiden.animations.sara.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.forum.ForumHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the account screen shows once
 * loaded. Run it alone: mvn -q test -Dtest=AppLauncher (the forum server of the settings running).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // setup() drives create, start and resume before returning the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The forum card becoming visible marks the end of loading. After about five seconds
        // idleUntil fails instead.
        ForumHarness.idleUntil(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        System.out.println("Account screen:");
        for (String text : ForumHarness.texts(activity.findViewById(android.R.id.content))) {
            System.out.println("  " + text);
        }
    }
}
