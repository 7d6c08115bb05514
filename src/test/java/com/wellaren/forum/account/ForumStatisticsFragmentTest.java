/*
 * Robolectric tests for the forum statistics screen, run against a local ForumServer that is
 * started before each test and stopped after it. Each test first edits the server's data, then
 * starts ForumStatisticsActivity through the harness. It then compares the texts on screen, the
 * server's log of paths and the latest toast with what it expects. In this way the tests check
 * which figures show and in what order, the empty view, the forum's error message, taps on rows,
 * the cutting of long values and the ways a reload starts.
 */
package com.wellaren.forum.account;

import static com.wellaren.forum.ForumHarness.finishTasks;
import static com.wellaren.forum.ForumHarness.tap;
import static com.wellaren.forum.ForumHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.jaiden.animations.sara.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.ForumHarness;
import com.wellaren.model.LabelValue;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {
    /**
     * A new server is made for each test. Tests change its data before start() and read its path
     * log afterwards, which works because the server reads its data again on each request.
     */
    private ForumServer server;

    @Before
    public void startForum() throws Exception {
        this.server = ForumHarness.startForum();
    }

    @After
    public void stopForum() {
        this.server.stop();
    }

    /** Starts the statistics screen as the account screen does. */
    private static ForumStatisticsActivity start(Consumer<ForumStatisticsActivity> whileLoading) throws InterruptedException {
        // Module id 1 is the session that showsTheFiguresThatTheForumComputed later reads through
        // getSession(1).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L);
        return ForumHarness.start(ForumStatisticsActivity.class, intent, whileLoading);
    }

    private static ForumStatisticsActivity start() throws InterruptedException {
        // Nothing needs to happen while the first load runs.
        return start(activity -> { });
    }

    private static List<String> screen(ForumStatisticsActivity activity) {
        // The fragment sits in the content view, so one list holds the title, the labels, the
        // values and the empty view.
        return texts(activity.findViewById(android.R.id.content));
    }

    @Test
    public void showsTheFiguresThatTheForumComputed() throws Exception {
        for (int i = 0; i < 1000; i++) {
            // The data already holds two thread keys, so these 1000 make 1,002 threads, which the
            // screen shows with a grouping comma.
            this.server.data.setProperty("thread.x" + i, "More");
        }
        ForumStatisticsActivity activity = start();
        assertEquals(Arrays.asList("Statistics", "Threads", "1,002", "Posts", "3", "Members", "3", "Active members", "2",
                "Online", "1", "Guests online", "1"), screen(activity));
        // The screen asks for the forum info before the statistics, and asks for each only once.
        assertEquals(Arrays.asList("/info", "/statistics"), this.server.paths);
        // The info fetched on the way is kept on session 1.
        assertNotNull(((ApplicationContext) activity.getApplication()).forumManager.getSession(1).forumInfo);
        assertEquals(View.GONE, activity.findViewById(R.id.card_header_ico).getVisibility());
    }

    @Test
    public void figuresLeftOutAreSkippedAndTheRestKeepTheirOrder() throws Exception {
        // The server writes figures in its own fixed order, whatever the order of this list, so
        // Posts still comes before Guests online and unlisted figures are left out.
        this.server.data.setProperty("statisticsShown", "guestOnline,totalPosts");
        assertEquals(Arrays.asList("Statistics", "Posts", "3", "Guests online", "1"), screen(start()));
    }

    @Test
    public void noFiguresShowTheEmptyView() throws Exception {
        // An empty list matches no figure, so the forum answers with success and no data. The
        // whole card, title included, gives way to the empty view, and nothing is toasted.
        this.server.data.setProperty("statisticsShown", "");
        assertEquals(Collections.singletonList("No statistics"), screen(start()));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedAnswerShowsTheEmptyViewAndTheForumsMessage() throws Exception {
        // start() does not sign in, so the request counts as a guest's and gets success false with
        // this message, which the screen toasts.
        this.server.data.setProperty("statisticsMembersOnly", "1");
        assertEquals(Collections.singletonList("No statistics"), screen(start()));
        assertEquals("Statistics are for members only.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableForumShowsTheEmptyViewAlone() throws Exception {
        // With the server down the request fails outright, so the empty view shows and nothing is
        // toasted.
        this.server.stop();
        assertEquals(Collections.singletonList("No statistics"), screen(start()));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnARowToastsItsValue() throws Exception {
        ForumStatisticsActivity activity = start();
        // The default data holds two threads, so the Threads row carries the value 2.
        tap(activity.findViewById(R.id.card_statistics_stats), "Threads");
        assertEquals("2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void valuesOverTwentyCharactersAreCutButToastWhole() throws Exception {
        ForumStatisticsActivity activity = start();
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // StatisticsCard is an inner class, so it needs the fragment as its enclosing instance.
        ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(activity);
        // The rows are set before init(), which builds the header first and then the children.
        card.statistics = Arrays.asList(figure("Twenty", "12345678901234567890"), figure("Longer", "1234567890123456789012345"));
        card.init();
        CardViewNative view = (CardViewNative) activity.findViewById(R.id.card_statistics_stats);
        view.replaceCard(card);
        // A value of exactly 20 characters stays whole. The 25-character one keeps its first 19
        // characters and gains "...", 22 characters in all.
        assertEquals(Arrays.asList("Statistics", "Twenty", "12345678901234567890", "Longer", "1234567890123456789..."), texts(view));
        // The toast carries the full value, not the cut text.
        tap(view, "Longer");
        assertEquals("1234567890123456789012345", ShadowToast.getTextOfLatestToast());
    }

    private static LabelValue figure(String label, String value) {
        LabelValue figure = new LabelValue();
        figure.label = label;
        figure.value = value;
        return figure;
    }

    @Test
    public void refreshAndResult111ReloadButNotWhileALoadRuns() throws Exception {
        // This refresh is clicked while the first load is still running and is ignored, so only
        // one statistics request is logged.
        ForumStatisticsActivity activity = start(loading -> shadowOf(loading).clickMenuItem(R.id.menu_refresh));
        assertEquals(1, Collections.frequency(this.server.paths, "/statistics"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        finishTasks();
        assertEquals(2, Collections.frequency(this.server.paths, "/statistics"));
        // Request code 111, here with result code 0 and no data, also starts a reload.
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
        finishTasks();
        assertEquals(3, Collections.frequency(this.server.paths, "/statistics"));
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The refresh item uses the white refresh icon.
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(bar.getMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
    }
}
