/*
 * Filled by ForumManager.getStatistics from the answer's data object.
 */
package com.wellaren.model.forum;

/**
 * A forum's figures; each one is null when the forum left it out.
 */
public class ForumStatistics {
    public Long totalThreads, totalPosts, totalMembers, activeMembers, totalOnline, guestOnline;
}
