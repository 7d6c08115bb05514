/*
 * Shows a forum module's account screen as two cards: an account card whose rows depend on sign-in
 * state, and a forum card with People and Statistics rows. onActivityCreated hides both cards and
 * starts LoadAccountTask. That task fetches forum info and the user when the shared ForumSession
 * lacks them, restoring stored credentials first. It then builds fresh cards from that session,
 * rebuilds the options menu and fades out the progress bar. Row clicks start activities with
 * ARG_MODULE_ID, a submitted search opens the search activity, and the refresh item or request
 * code 111 reloads everything.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.forum.BaseFragment;
import com.wellaren.manager.ForumManager;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jaiden.animations.sara.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Card hosts taken from the activity's layout; both stay hidden until the first
     * LoadAccountTask.onPostExecute fills and shows them.
     */
    private CardViewNative accountCard, forumCard;

    /**
     * Session for moduleId, read by the menu, the cards and the row clicks; cards are rebuilt from
     * its current forumInfo and user on every load.
     */
    private ForumSession account;
    protected ApplicationContext context;
    /**
     * Most recently started load; the refresh item checks its status so two refresh loads do not
     * run at once.
     */
    private LoadAccountTask loadTask;
    /**
     * Passed as ARG_MODULE_ID to every activity this fragment starts.
     */
    protected long moduleId;
    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit collapses it after launching a
     * search.
     */
    protected MenuItem searchMenuItem = null;
    private SearchView searchView;

    /**
     * Uses getActivity().findViewById, so the card views must already be in the activity's view
     * hierarchy. A load starts here each time, without checking for an earlier task.
     */
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // A missing key makes Bundle.getLong return 0, so the fragment would then work with module
        // 0.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.account = this.context.forumManager.getSession(this.moduleId);
        this.accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Hidden until the load finishes, so the user never sees an empty card.
        this.accountCard.setVisibility(View.GONE);
        this.forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        this.forumCard.setVisibility(View.GONE);
        this.loadTask = new LoadAccountTask();
        this.loadTask.execute(new Void[0]);
    }

    /**
     * Unlike the refresh item, this starts a load whether or not one is running. Other codes,
     * including 3 and 7 used for sign-in and sign-up, do not reload here.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 111 asks for the account cards to be reloaded
        if (requestCode == 111) {
            this.loadTask = new LoadAccountTask();
            this.loadTask.execute(new Void[0]);
        }
    }

    /**
     * Returning false lets SearchView do its default close handling.
     */
    public final boolean onClose() {
        return false;
    }

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // Set here because onCreate runs before onCreateView and onActivityCreated, which both
        // read it for theme config and managers.
        this.context = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Only the exact value "DARK" picks the dark layout; any other value falls back to the light
     * one.
     */
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return this.context.configManager.config.PrimaryBgColor.equals("DARK") ? layoutInflater.inflate(R.layout.forum_account_dark, null) : layoutInflater.inflate(R.layout.forum_account_light, null);
    }

    /**
     * Search shows only when the session allows guest search or the user is signed in, and only
     * inside MainActivity. Any exception is logged, and the menu stays inflated as it was.
     */
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            this.searchMenuItem = menu.findItem(R.id.menu_search);
            // Example: guest search off and not signed in hides search; signed in but hosted
            // outside MainActivity also hides it.
            if ((!this.account.allowsGuestSearch() && !this.account.isSignedIn()) || !(getActivity() instanceof MainActivity)) {
                this.searchMenuItem.setVisible(false);
            } else {
                this.searchMenuItem.setVisible(true);
                this.searchView = (SearchView) this.searchMenuItem.getActionView();
                // A setup failure here is logged but still lets the icons below be themed.
                try {
                    this.searchView.setIconifiedByDefault(true);
                    this.searchView.setQueryHint(getString(R.string.search_hint));
                    SearchManager searchManager = (SearchManager) this.context.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        // Ties the SearchView to the searchable configuration of the host activity
                        // when the system service exists.
                        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                    }
                    // Routes a submitted query to onQueryTextSubmit and closes to onClose.
                    this.searchView.setOnQueryTextListener(this);
                    this.searchView.setOnCloseListener(this);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // White icons on dark action bars, black icons otherwise
                if (ColorUtils.getContrastColor(Color.parseColor(this.context.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    this.searchMenuItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    this.searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }
        } catch (Exception e2) {
            ErrorLogger.log(e2);
        }
    }

    /**
     * Only the refresh item is handled; every item still goes on to the superclass.
     */
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_refresh:
                // Only start a new load when none is running
                if (this.loadTask == null || this.loadTask.status == BackgroundTask.Status.FINISHED) {
                    this.loadTask = new LoadAccountTask();
                    this.loadTask.execute(new Void[0]);
                    break;
                }
            default:
                break;
        }
        // Returns the superclass result even when refresh was handled here.
        return super.onOptionsItemSelected(menuItem);
    }

    public final boolean onQueryTextChange(String newText) {
        // Typing does nothing; only a submit acts.
        return false;
    }

    /**
     * Starts the search through the application context with the module id and the raw query, then
     * reports the submit as consumed.
     */
    public final boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(this.context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        this.context.startActivity(intent);
        // searchMenuItem is non-null here because this listener is only attached after the item
        // was found.
        this.searchMenuItem.collapseActionView();
        return true;
    }

    /**
     * Header of the account card. setupInnerViewElements(View) fills the avatar and title from
     * avatarUrl and mTitle and picks colours by theme.
     */
    public final class AccountHeaderCard extends CardHeader {

        /**
         * Filled by AccountCard only for a signed-in user with a non-empty user name; otherwise
         * the theme's default avatar is shown.
         */
        public String avatarUrl;

        public AccountHeaderCard(Context context) {
            super(context, R.layout.forum_account_cardwithlist_header_main);
        }

        /**
         * A null view does nothing; a missing icon or title view skips only that part.
         */
        public final void setupInnerViewElements(View view) {
            if (view != null) {
                SimpleDraweeView simpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (simpleDraweeView != null) {
                    try {
                        // TextUtils.isEmpty covers both null and "", so either shows the default
                        // avatar.
                        if (TextUtils.isEmpty(this.avatarUrl)) {
                            // No avatar: show the default one for the theme
                            if (ForumAccountFragment.this.context.configManager.config.PrimaryBgColor.equals("DARK")) {
                                simpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false).setOldController(simpleDraweeView.getController()).build());
                            } else {
                                simpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false).setOldController(simpleDraweeView.getController()).build());
                            }
                        } else {
                            // Animated avatars are not started automatically. setOldController
                            // lets Fresco reuse the previous controller. A bad URL is logged and
                            // the previous image stays.
                            simpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(simpleDraweeView.getController()).build());
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
                TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
                if (titleView != null) {
                    // mTitle is set by AccountCard.initCardHeader before the header is drawn.
                    titleView.setText(this.mTitle);
                    if (ForumAccountFragment.this.context.configManager.config.PrimaryBgColor.equals("DARK")) {
                        titleView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        titleView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * One row of the account card. label, value and iconRes are drawn by
     * AccountCard.setupChildView, and actionKey decides what a click does.
     */
    public final class AccountRowItem extends CardWithList.DefaultListObject {

        public String actionKey;
        public int iconRes;
        public String label;
        /**
         * Shown in row_value; the rows built in AccountCard set only label, actionKey and iconRes.
         */
        public String value;

        public AccountRowItem(Card card) {
            super(card);
            // Compares actionKey with equals, so every row must get an actionKey before it can be
            // clicked, or the click throws NullPointerException.
            setOnItemClickListener(new CardWithList.OnItemClickListener() {
                public final void onItemClick(CardWithList.ListObject listObject) {
                    AccountRowItem accountRowItem = (AccountRowItem) listObject;
                    Intent intent;
                    if (accountRowItem.actionKey.equals("MESSAGE")) {
                        intent = new Intent(ForumAccountFragment.this.context, ForumMessageActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                        ForumAccountFragment.this.context.startActivity(intent);
                    } else if (accountRowItem.actionKey.equals("CONVERSATION")) {
                        intent = new Intent(ForumAccountFragment.this.context, ForumConversationActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                        ForumAccountFragment.this.context.startActivity(intent);
                    } else if (accountRowItem.actionKey.equals("SETTINGS")) {
                        intent = new Intent(ForumAccountFragment.this.context, ForumSettingsActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                        ForumAccountFragment.this.context.startActivity(intent);
                    } else if (accountRowItem.actionKey.equals("PEOPLE")) {
                        intent = new Intent(ForumAccountFragment.this.context, ForumPeopleActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                        ForumAccountFragment.this.context.startActivity(intent);
                    } else if (accountRowItem.actionKey.equals("PROFILE")) {
                        // Profile opens only while signed in, passing the session user's name and
                        // id.
                        if (ForumAccountFragment.this.account.isSignedIn()) {
                            intent = new Intent(ForumAccountFragment.this.context, ForumProfileActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            intent.putExtra("ARG_USER_NAME", ForumAccountFragment.this.account.user.userName);
                            intent.putExtra("ARG_USER_ID", ForumAccountFragment.this.account.user.userId);
                            ForumAccountFragment.this.context.startActivity(intent);
                        }
                    } else if (accountRowItem.actionKey.equals("SIGNIN")) {
                        intent = new Intent(ForumAccountFragment.this.context, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                        // Started from the host activity with request code 3, so the result goes
                        // to the activity, not to this fragment's onActivityResult.
                        ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
                    } else if (accountRowItem.actionKey.equals("SIGNUP")) {
                        intent = new Intent(ForumAccountFragment.this.context, ForumSignUpActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                        // Same as sign-in but with request code 7.
                        ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
                    } else if (accountRowItem.actionKey.equals("SIGNOUT")) {
                        // Asks for confirmation; the negative button has no listener, so "no" only
                        // dismisses the dialog.
                        new AlertDialog.Builder(ForumAccountFragment.this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt)).setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            // Clears the session user and stored credentials before the background
                            // sign-out starts, so they are gone even if the server call fails. The
                            // host must be MainActivity for the cast that follows.
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                ForumAccountFragment.this.account.user = null;
                                ForumAccountFragment.this.context.credentialStore.setUserName(ForumAccountFragment.this.account, null);
                                ForumAccountFragment.this.context.credentialStore.setPassword(ForumAccountFragment.this.account, null);
                                new SignOutTask().execute(new Void[0]);
                                ((MainActivity) ForumAccountFragment.this.getActivity()).showForumAccount();
                            }
                        }).setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null).show();
                    }
                }
            });
        }
    }

    /**
     * One row of the forum card. Only STATISTICS and PEOPLE clicks start an activity; any other
     * key does nothing.
     */
    public final class StatsRowItem extends CardWithList.DefaultListObject {

        public String actionKey;
        public int iconRes;
        public String label;
        public String value;

        public StatsRowItem(Card card) {
            super(card);
            setOnItemClickListener(new CardWithList.OnItemClickListener() {
                public final void onItemClick(CardWithList.ListObject listObject) {
                    StatsRowItem statsRowItem = (StatsRowItem) listObject;
                    Intent intent;
                    if (statsRowItem.actionKey.equals("STATISTICS")) {
                        intent = new Intent(ForumAccountFragment.this.context, ForumStatisticsActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                        ForumAccountFragment.this.context.startActivity(intent);
                    } else if (statsRowItem.actionKey.equals("PEOPLE")) {
                        intent = new Intent(ForumAccountFragment.this.context, ForumPeopleActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                        ForumAccountFragment.this.context.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Like AccountHeaderCard, but with no avatar the icon is hidden instead of showing a default.
     * StatsCard sets only mTitle, so its icon stays hidden.
     */
    public final class StatsHeaderCard extends CardHeader {

        public String avatarUrl;

        public StatsHeaderCard(Context context) {
            super(context, R.layout.forum_account_cardwithlist_header_main);
        }

        public final void setupInnerViewElements(View view) {
            if (view != null) {
                SimpleDraweeView simpleDraweeView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (simpleDraweeView != null) {
                    if (TextUtils.isEmpty(this.avatarUrl)) {
                        simpleDraweeView.setVisibility(View.GONE);
                    } else {
                        try {
                            // A failed image request is logged and leaves the icon as it was.
                            simpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(simpleDraweeView.getController()).build());
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
                TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
                if (titleView != null) {
                    titleView.setText(this.mTitle);
                    if (ForumAccountFragment.this.context.configManager.config.PrimaryBgColor.equals("DARK")) {
                        titleView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        titleView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * The forum card; the card library calls initCardHeader, initChildren and setupChildView while
     * init() builds it.
     */
    public final class StatsCard extends CardWithList {

        private List<CardWithList.ListObject> items;

        public StatsCard(Context context) {
            super(context);
        }

        protected final CardHeader initCardHeader() {
            StatsHeaderCard statsHeaderCard = new StatsHeaderCard(this.mContext);
            statsHeaderCard.mTitle = ForumAccountFragment.this.getString(R.string.forum);
            return statsHeaderCard;
        }

        public final View setupChildView(CardWithList.ListObject listObject, View view) {
            TextView labelView = (TextView) view.findViewById(R.id.row_label);
            TextView valueView = (TextView) view.findViewById(R.id.row_value);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            StatsRowItem statsRowItem = (StatsRowItem) listObject;
            labelView.setText(statsRowItem.label);
            valueView.setText(statsRowItem.value);
            imageView.setImageResource(statsRowItem.iconRes);
            // Every row icon gets the same fixed tint at alpha 200 of 255, in both themes.
            imageView.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        protected final List<CardWithList.ListObject> initChildren() {
            this.items = new ArrayList<>();
            // People shows only when forumInfo is loaded, people are not hidden, and either
            // peopleFlag is "1" or the user is signed in. Example: a guest with peopleFlag "0"
            // sees only Statistics; with forumInfo null, no People row.
            boolean showPeople = ForumAccountFragment.this.account.forumInfo != null && !ForumAccountFragment.this.account.isPeopleHidden() && ((ForumAccountFragment.this.account.forumInfo.peopleFlag != null && ForumAccountFragment.this.account.forumInfo.peopleFlag.equals("1")) || ForumAccountFragment.this.account.isSignedIn());
            if (showPeople) {
                StatsRowItem statsRowItem = new StatsRowItem(this);
                statsRowItem.label = ForumAccountFragment.this.getString(R.string.people);
                statsRowItem.actionKey = "PEOPLE";
                statsRowItem.iconRes = R.drawable.ic_group_grey600_48dp;
                this.items.add(statsRowItem);
            }
            // Statistics is always added, so this card has one or two rows and is never empty.
            StatsRowItem statsRowItem2 = new StatsRowItem(this);
            statsRowItem2.label = ForumAccountFragment.this.getString(R.string.statistics);
            statsRowItem2.actionKey = "STATISTICS";
            statsRowItem2.iconRes = R.drawable.ic_view_list_grey600_18dp;
            this.items.add(statsRowItem2);
            return this.items;
        }

        protected final void initCard() {
            // The library's empty view is turned off; initChildren never returns an empty list for
            // either card.
            setUseEmptyView(false);
        }

        /**
         * Same theme rule as onCreateView: only "DARK" selects the dark row layout.
         */
        public final int getChildLayoutId() {
            return ForumAccountFragment.this.context.configManager.config.PrimaryBgColor.equals("DARK") ? R.layout.forum_account_cardwithlist_item_dark : R.layout.forum_account_cardwithlist_item_light;
        }
    }

    public final class AccountCard extends CardWithList {

        private List<CardWithList.ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        /**
         * The && stops before reading user when not signed in. A guest, or a user with an empty
         * name, gets the generic title and no avatar.
         */
        protected final CardHeader initCardHeader() {
            AccountHeaderCard accountHeaderCard = new AccountHeaderCard(this.mContext);
            if (!ForumAccountFragment.this.account.isSignedIn() || TextUtils.isEmpty(ForumAccountFragment.this.account.user.userName)) {
                accountHeaderCard.mTitle = ForumAccountFragment.this.getString(R.string.account);
            } else {
                accountHeaderCard.mTitle = ForumAccountFragment.this.account.user.userName;
                accountHeaderCard.avatarUrl = ForumAccountFragment.this.account.user.avatarUrl;
            }
            return accountHeaderCard;
        }

        /**
         * Requires the row layout to contain row_label, row_value and icon, or the setText calls
         * throw.
         */
        public final View setupChildView(CardWithList.ListObject listObject, View view) {
            TextView labelView = (TextView) view.findViewById(R.id.row_label);
            TextView valueView = (TextView) view.findViewById(R.id.row_value);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            AccountRowItem accountRowItem = (AccountRowItem) listObject;
            labelView.setText(accountRowItem.label);
            valueView.setText(accountRowItem.value);
            imageView.setImageResource(accountRowItem.iconRes);
            imageView.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        /**
         * Rows are added in a fixed order: sign in, sign up, messages, conversations, profile,
         * sign out. Example: a signed-in user whose forum supports messages but not conversations
         * gets Messages, Profile, Sign out.
         */
        protected final List<CardWithList.ListObject> initChildren() {
            this.items = new ArrayList<>();
            AccountRowItem accountRowItem;
            if (!ForumAccountFragment.this.account.isSignedIn()) {
                accountRowItem = new AccountRowItem(this);
                accountRowItem.label = ForumAccountFragment.this.getString(R.string.sign_in);
                accountRowItem.actionKey = "SIGNIN";
                accountRowItem.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(accountRowItem);
            }
            // Sign-up needs loaded forum info with signUpFlag exactly "1"; a null forumInfo or
            // flag hides the row.
            boolean showSignUp = ForumAccountFragment.this.account.forumInfo != null && ForumAccountFragment.this.account.forumInfo.signUpFlag != null && ForumAccountFragment.this.account.forumInfo.signUpFlag.equals("1");
            if (!ForumAccountFragment.this.account.isSignedIn() && showSignUp) {
                accountRowItem = new AccountRowItem(this);
                accountRowItem.label = ForumAccountFragment.this.getString(R.string.sign_up);
                accountRowItem.actionKey = "SIGNUP";
                accountRowItem.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(accountRowItem);
            }
            if (ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.supportsMessages()) {
                accountRowItem = new AccountRowItem(this);
                accountRowItem.label = ForumAccountFragment.this.getString(R.string.messages);
                accountRowItem.actionKey = "MESSAGE";
                accountRowItem.iconRes = R.drawable.ic_message_grey600_18dp;
                this.items.add(accountRowItem);
            }
            if (ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.supportsConversations()) {
                accountRowItem = new AccountRowItem(this);
                accountRowItem.label = ForumAccountFragment.this.getString(R.string.conversations);
                accountRowItem.actionKey = "CONVERSATION";
                accountRowItem.iconRes = R.drawable.ic_message_grey600_18dp;
                this.items.add(accountRowItem);
            }
            // A signed-in user always gets Profile and Sign out, so the signed-in list has at
            // least two rows and the guest list at least one.
            if (ForumAccountFragment.this.account.isSignedIn()) {
                accountRowItem = new AccountRowItem(this);
                accountRowItem.label = ForumAccountFragment.this.getString(R.string.profile);
                accountRowItem.actionKey = "PROFILE";
                accountRowItem.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                this.items.add(accountRowItem);
            }
            if (ForumAccountFragment.this.account.isSignedIn()) {
                accountRowItem = new AccountRowItem(this);
                accountRowItem.label = ForumAccountFragment.this.getString(R.string.sign_out);
                accountRowItem.actionKey = "SIGNOUT";
                accountRowItem.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(accountRowItem);
            }
            return this.items;
        }

        protected final void initCard() {
            setUseEmptyView(false);
        }

        public final int getChildLayoutId() {
            return ForumAccountFragment.this.context.configManager.config.PrimaryBgColor.equals("DARK") ? R.layout.forum_account_cardwithlist_item_dark : R.layout.forum_account_cardwithlist_item_light;
        }
    }

    /**
     * Runs forumManager.signOut off the UI thread; onPostExecute does no UI work.
     */
    private final class SignOutTask extends BackgroundTask {
        /**
         * Holds the boolean returned by forumManager.signOut for this module.
         */
        private boolean signedOut;

        protected final void onPostExecute(Object obj) {
            try {
                ForumAccountFragment.this.isAdded();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        protected final Object doInBackground() {
            this.signedOut = ForumAccountFragment.this.context.forumManager.signOut(ForumAccountFragment.this.moduleId);
            ForumManager forumManager = ForumAccountFragment.this.context.forumManager;
            // Clears the credentials the manager holds, after the dialog already set the stored
            // ones to null in credentialStore.
            forumManager.userName = null;
            forumManager.password = null;
            return null;
        }

        protected final void onCancelled() {
        }

        protected final void onPreExecute() {
        }
    }

    /**
     * Hides the progress bar when the fade ends; without this the bar would become fully visible
     * again once the animation finishes.
     */
    final class FadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public final void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Fetches what the cards need in the background, then rebuilds both cards on completion. It is
     * used for the first load, refresh and request code 111.
     */
    private final class LoadAccountTask extends BackgroundTask {

        /**
         * The result is not read, so the cards are rebuilt even after a failed load. The isAdded
         * check skips all UI work once the fragment has left its activity.
         */
        protected final void onPostExecute(Object obj) {
            if (ForumAccountFragment.this.isAdded()) {
                // A new card is built each time; the first load attaches it with setCard, later
                // loads swap it in with replaceCard.
                AccountCard accountCard = new AccountCard(ForumAccountFragment.this.context);
                accountCard.init();
                if (ForumAccountFragment.this.accountCard.getCard() == null) {
                    ForumAccountFragment.this.accountCard.setCard(accountCard);
                } else {
                    ForumAccountFragment.this.accountCard.replaceCard(accountCard);
                }
                ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);
                StatsCard statsCard = new StatsCard(ForumAccountFragment.this.context);
                statsCard.init();
                if (ForumAccountFragment.this.forumCard.getCard() == null) {
                    ForumAccountFragment.this.forumCard.setCard(statsCard);
                } else {
                    ForumAccountFragment.this.forumCard.replaceCard(statsCard);
                }
                ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);
                // Search shows by the loaded forum info and user, so the menu is built again.
                ForumAccountFragment.this.getActivity().supportInvalidateOptionsMenu();
                try {
                    // The view can be gone even while the fragment is added; without it there is
                    // no progress bar to fade.
                    if (ForumAccountFragment.this.getView() != null) {
                        ProgressBar progressBar = (ProgressBar) ForumAccountFragment.this.getView().findViewById(R.id.progress);
                        Animation loadAnimation = AnimationUtils.loadAnimation(ForumAccountFragment.this.getActivity(), R.anim.fade_out_fast);
                        loadAnimation.setAnimationListener(new FadeOutListener(progressBar));
                        progressBar.startAnimation(loadAnimation);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }

        /**
         * Returns the Boolean from loadAccount: true on success, false after a logged exception.
         */
        protected final Object doInBackground() {
            return loadAccount();
        }

        protected final void onCancelled() {
        }

        /**
         * Each part is fetched only when the session lacks it, so once forum info and user are
         * loaded, a refresh makes no network calls for them. Any exception is logged and yields
         * false.
         */
        private Boolean loadAccount() {
            try {
                if (ForumAccountFragment.this.account.forumInfo == null) {
                    ForumAccountFragment.this.context.forumManager.loadForumInfo(ForumAccountFragment.this.moduleId);
                }
                if (ForumAccountFragment.this.account.user == null) {
                    // Restore the stored login before loading the user
                    if (!ForumAccountFragment.this.context.forumManager.hasLogin()) {
                        String userName = ForumAccountFragment.this.context.credentialStore.getUserName(ForumAccountFragment.this.account);
                        String password = ForumAccountFragment.this.context.credentialStore.getPassword(ForumAccountFragment.this.account);
                        ForumAccountFragment.this.context.forumManager.setLogin(userName, password);
                    }
                    ForumAccountFragment.this.context.forumManager.loadUser(ForumAccountFragment.this.moduleId);
                }
                return true;
            } catch (Exception e) {
                ErrorLogger.log(e);
                return false;
            }
        }

        /**
         * Shows the progress bar before the load; if the fragment has no view yet, the resulting
         * exception is logged and the load still runs.
         */
        protected final void onPreExecute() {
            try {
                ((ProgressBar) ForumAccountFragment.this.getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
