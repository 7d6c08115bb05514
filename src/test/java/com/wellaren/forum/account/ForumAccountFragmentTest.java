/*
 * Runs ForumAccountFragment inside MainActivity against a fresh ForumServer for each test. It
 * checks which rows and menu items appear for guests and members, which screens the rows open and
 * with which extras, and how sign-out, refresh and theme settings change the screen. Each test
 * edits server.data or the app's config before starting the activity, because the screen reads
 * both during its first load. The configured module is 1, as every ARG_MODULE_ID check expects.
 */
package com.wellaren.forum.account;

import static com.wellaren.forum.ForumHarness.find;
import static com.wellaren.forum.ForumHarness.finishTasks;
import static com.wellaren.forum.ForumHarness.idleUntil;
import static com.wellaren.forum.ForumHarness.tap;
import static com.wellaren.forum.ForumHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jaiden.animations.sara.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.forum.ForumHarness;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    /**
     * The screen's texts for a guest when the server has its default data.
     */
    private static final List<String> GUEST = Arrays.asList("Account", "Sign in", "Sign up", "Forum", "People", "Statistics");

    private ForumServer server;
    private ApplicationContext app;

    @Before
    public void startForum() throws Exception {
        // A new server on a new port for every test, so data, paths and signedIn start from their
        // defaults.
        this.server = ForumHarness.startForum();
        this.app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopForum() {
        this.server.stop();
    }

    private void storeLogin(String userName, String password) {
        // Stored under module 1's session before start, so the first load signs in with this
        // login.
        ForumSession session = this.app.forumManager.getSession(1);
        this.app.credentialStore.setUserName(session, userName);
        this.app.credentialStore.setPassword(session, password);
    }

    private static MainActivity start() throws InterruptedException {
        return ForumHarness.start(MainActivity.class, null, activity -> { });
    }

    private static List<String> screen(MainActivity activity) {
        return texts(activity.findViewById(android.R.id.content));
    }

    private static Menu menu(MainActivity activity) {
        // The bar is the appcompat toolbar, so its menu holds the fragment's items.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static int iconOf(MenuItem item) {
        // Icons are compared by the drawable resource they were created from.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void guestLoadShowsSignInAndForumRows() throws Exception {
        MainActivity activity = start();
        // Without a stored login the load asks only for /info and makes no /signin request.
        assertEquals(GUEST, screen(activity));
        assertEquals(Arrays.asList("/info"), this.server.paths);
        assertEquals(activity.getColor(R.color.theme_light_title), find(activity.findViewById(R.id.card_account), "Account").getCurrentTextColor());
        // Advances the clock by one second, then checks that the progress view has been hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void darkThemePicksDarkLayoutsAndTitleColour() throws Exception {
        // Set before start, because the layouts and the title colour are chosen when the screen is
        // built.
        this.app.configManager.config.PrimaryBgColor = "DARK";
        MainActivity activity = start();
        int dark = activity.getColor(R.color.theme_dark_title);
        assertEquals(dark, find(activity.findViewById(R.id.card_account), "Account").getCurrentTextColor());
        assertEquals(dark, find(activity.findViewById(R.id.card_forum), "Statistics").getCurrentTextColor());
    }

    @Test
    public void storedLoginSignsInMemberWithNameAvatarAndRowsTheForumSupports() throws Exception {
        // Turning conversations off and making the people list private removes Conversations, yet
        // a member still sees People.
        this.server.data.setProperty("conversations", "0");
        this.server.data.setProperty("peoplePublic", "0");
        storeLogin("alice", "wonderland");
        MainActivity activity = start();
        assertEquals(Arrays.asList("alice", "Messages", "Profile", "Sign out", "Forum", "People", "Statistics"), screen(activity));
        assertTrue(this.server.signedIn.contains("alice"));
        // Making the window visible lets the avatar load, which shows up as a request for
        // /avatar/alice.png.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idleUntil(() -> this.server.paths.contains("/avatar/alice.png"));
    }

    @Test
    public void guestRowsFollowSignUpAndPeopleFlags() throws Exception {
        // With both flags at 0, a guest loses Sign up and People but keeps Sign in and Statistics.
        this.server.data.setProperty("signUp", "0");
        this.server.data.setProperty("peoplePublic", "0");
        assertEquals(Arrays.asList("Account", "Sign in", "Forum", "Statistics"), screen(start()));
    }

    @Test
    public void memberDoesNotSeeHiddenPeopleAndRefusedLoginStaysGuest() throws Exception {
        // peopleHidden removes People for members too, unlike peoplePublic.
        this.server.data.setProperty("peopleHidden", "1");
        storeLogin("bob", "builder");
        assertEquals(Arrays.asList("bob", "Messages", "Conversations", "Profile", "Sign out", "Forum", "Statistics"), screen(start()));
        // Clears both the session's user and the manager's login, so the next start reloads from
        // the store, now with a password the forum refuses.
        this.app.forumManager.getSession(1).user = null;
        this.app.forumManager.setLogin(null, null);
        storeLogin("bob", "wrong");
        // The refused member sees the guest rows, with People still hidden.
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up", "Forum", "Statistics"), screen(start()));
    }

    @Test
    public void unreachableForumStillShowsSignInAndStatistics() throws Exception {
        // With no server the info load fails and every flag reads as off: Sign up and People
        // disappear, while Sign in and Statistics stay.
        this.server.stop();
        assertEquals(Arrays.asList("Account", "Sign in", "Forum", "Statistics"), screen(start()));
    }

    @Test
    public void guestRowTapsOpenTheirScreens() throws Exception {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        tap(activity.findViewById(R.id.card_account), "Sign in");
        // Sign in and Sign up are started for a result from the activity, with request codes 3 and
        // 7.
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(3, signIn.requestCode);
        assertEquals(1, signIn.intent.getLongExtra("ARG_MODULE_ID", 0));
        tap(activity.findViewById(R.id.card_account), "Sign up");
        ShadowActivity.IntentForResult signUp = shadow.getNextStartedActivityForResult();
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertEquals(7, signUp.requestCode);
        assertEquals(1, signUp.intent.getLongExtra("ARG_MODULE_ID", 0));
        tap(activity.findViewById(R.id.card_forum), "People");
        // People and Statistics go through the application context instead, so assertOpened reads
        // them from the application's shadow.
        assertOpened(ForumPeopleActivity.class);
        tap(activity.findViewById(R.id.card_forum), "Statistics");
        assertOpened(ForumStatisticsActivity.class);
    }

    @Test
    public void memberRowTapsOpenTheirScreens() throws Exception {
        storeLogin("alice", "wonderland");
        MainActivity activity = start();
        tap(activity.findViewById(R.id.card_account), "Messages");
        assertOpened(ForumMessageActivity.class);
        tap(activity.findViewById(R.id.card_account), "Conversations");
        assertOpened(ForumConversationActivity.class);
        tap(activity.findViewById(R.id.card_account), "Profile");
        Intent profile = assertOpened(ForumProfileActivity.class);
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        // The profile extras carry the signed-in user's name and the id the server returned for
        // alice.
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
    }

    private Intent assertOpened(Class<?> screen) {
        // Takes the next intent started through the application and fails on a wrong screen or
        // module id.
        Intent intent = shadowOf(this.app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    @Test
    public void signOutAsksThenClearsTheLoginAndShowsTheGuest() throws Exception {
        storeLogin("alice", "wonderland");
        MainActivity activity = start();
        List<String> member = screen(activity);
        tap(activity.findViewById(R.id.card_account), "Sign out");
        // Cancelling the dialog changes nothing: the rows stay the same and alice stays signed in
        // on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        finishTasks();
        assertEquals(member, screen(activity));
        assertTrue(this.server.signedIn.contains("alice"));

        tap(activity.findViewById(R.id.card_account), "Sign out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming signs out on the server, clears the login in both the manager and the store,
        // and leaves the guest rows.
        idleUntil(() -> screen(activity).equals(GUEST));
        assertFalse(this.server.signedIn.contains("alice"));
        assertNull(this.app.forumManager.userName);
        assertNull(this.app.credentialStore.getUserName(this.app.forumManager.getSession(1)));
        assertNull(this.app.credentialStore.getPassword(this.app.forumManager.getSession(1)));
    }

    @Test
    public void refreshAndResult111ReloadButNotWhileALoadRuns() throws Exception {
        // Refresh is tapped while the first load is held. After all work ends, the card from that
        // load is still the one shown, so the early tap rebuilt nothing.
        MainActivity activity = ForumHarness.start(MainActivity.class, null, loading -> shadowOf(loading).clickMenuItem(R.id.menu_refresh));
        CardViewNative cards = (CardViewNative) activity.findViewById(R.id.card_account);
        Card first = cards.getCard();
        finishTasks();
        assertSame(first, cards.getCard());

        // Once the load has finished, refresh builds a new card, and so does a result with request
        // code 111.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        finishTasks();
        Card second = cards.getCard();
        assertNotEquals(first, second);
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
        finishTasks();
        assertNotEquals(second, cards.getCard());
        assertEquals(GUEST, screen(activity));
        // Across all of these loads the server saw a single request, /info.
        assertEquals(Arrays.asList("/info"), this.server.paths);
    }

    @Test
    public void searchShowsForGuestsWhenAllowedAndOpensTheSearchScreen() throws Exception {
        MainActivity activity = start();
        MenuItem search = menu(activity).findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        // With the default bar colour, both icons are the white ones.
        assertEquals(R.drawable.ic_search_white_24dp, iconOf(search));
        assertEquals(R.drawable.ic_refresh_white_24dp, iconOf(menu(activity).findItem(R.id.menu_refresh)));
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("easing", true);
        Intent intent = shadowOf(this.app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("easing", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void searchNeedsGuestSearchOrASignedInUserAndIconsFollowTheBar() throws Exception {
        // With guest search off, the search item stays hidden until a member is signed in.
        this.server.data.setProperty("guestSearch", "0");
        // The expected black icons match ColorUtils.getContrastColor, which returns black for
        // white's brightness of 255.
        this.app.configManager.config.ActionBarBgColor = "#FFFFFF";
        assertFalse(menu(start()).findItem(R.id.menu_search).isVisible());
        storeLogin("alice", "wonderland");
        Menu menu = menu(start());
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        assertEquals(R.drawable.ic_search_black_24dp, iconOf(menu.findItem(R.id.menu_search)));
        assertEquals(R.drawable.ic_refresh_black_24dp, iconOf(menu.findItem(R.id.menu_refresh)));
    }
}
