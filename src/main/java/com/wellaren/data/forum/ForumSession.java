/*
 * Holds per-module state that ForumManager fills and screens read: forumInfo after the info load,
 * and user after a sign-in. Each feature check turns a not-yet-loaded forumInfo into false.
 */
package com.wellaren.data.forum;

/**
 * What the app knows of one forum module: the forum's info and the signed-in user.
 */
public class ForumSession {
    public final long moduleId;
    /**
     * Volatile, so a value written by the thread that ran the load is seen by reads on other
     * threads. Null until the first successful info load.
     */
    public volatile ForumInfo forumInfo;
    public volatile ForumUser user;

    public ForumSession(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        // A null user means guest, whether no login was held or the forum refused it.
        return this.user != null;
    }

    public boolean allowsGuestSearch() {
        return this.forumInfo != null && this.forumInfo.guestSearch;
    }

    public boolean supportsMessages() {
        return this.forumInfo != null && this.forumInfo.messages;
    }

    public boolean supportsConversations() {
        return this.forumInfo != null && this.forumInfo.conversations;
    }

    public boolean isPeopleHidden() {
        return this.forumInfo != null && this.forumInfo.peopleHidden;
    }

    public static class ForumInfo {
        /** "1" when the forum takes sign-ups. */
        public String signUpFlag;
        /** "1" when guests may see the people list. */
        public String peopleFlag;
        public boolean guestSearch, messages, conversations, peopleHidden;
    }

    public static class ForumUser {
        public String userId, userName, avatarUrl;
    }
}
