/*
 * Each public method sends one POST through call and copies the JSON answer into the module's
 * ForumSession or into an ApiResult. The login lives only in the two fields below, so setLogin
 * must come before loadUser or signOut for either to reach the forum. loadForumInfo and
 * getStatistics work without a login.
 */
package com.wellaren.manager;

import com.wellaren.data.forum.ForumSession;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.service.forum.ApiResult;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the forum server at the forum URL of the app's settings (JSON over HTTP) and keeps one
 * session per forum module. The held login goes with every request.
 */
public class ForumManager {
    private final ConfigManager configManager;
    /**
     * Guarded by the synchronized getSession. Entries are never removed, so a module id always
     * maps to the same session.
     */
    private final Map<Long, ForumSession> sessions = new HashMap<>();
    /**
     * Read on every request, so a change takes effect on the next call.
     */
    public volatile String userName;
    public volatile String password;

    public ForumManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public synchronized ForumSession getSession(long moduleId) {
        ForumSession session = this.sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession(moduleId);
            this.sessions.put(moduleId, session);
        }
        return session;
    }

    public boolean hasLogin() {
        // Both parts are required; a user name alone counts as no login.
        return this.userName != null && this.password != null;
    }

    public void setLogin(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public void loadForumInfo(long moduleId) throws IOException, JSONException {
        // The request URL does not depend on moduleId; the id only chooses the session that
        // receives the answer.
        JSONObject answer = call("/info");
        ForumSession.ForumInfo info = new ForumSession.ForumInfo();
        // Absent keys give null here and false for the boolean flags, so an answer with none of
        // them turns every feature off.
        info.signUpFlag = answer.optString("signUpFlag", null);
        info.peopleFlag = answer.optString("peopleFlag", null);
        info.guestSearch = answer.optBoolean("guestSearch");
        info.messages = answer.optBoolean("messages");
        info.conversations = answer.optBoolean("conversations");
        info.peopleHidden = answer.optBoolean("peopleHidden");
        getSession(moduleId).forumInfo = info;
    }

    /**
     * Signs in with the held login. With none, or when the forum refuses it, no user is held.
     */
    public void loadUser(long moduleId) throws IOException, JSONException {
        ForumSession.ForumUser user = null;
        if (hasLogin()) {
            JSONObject answer = call("/signin");
            if (answer.optBoolean("success")) {
                user = new ForumSession.ForumUser();
                user.userId = answer.optString("userId");
                user.userName = answer.optString("userName");
                user.avatarUrl = answer.optString("avatarUrl", null);
            }
        }
        // Stored even when null, so a failed or skipped sign-in clears any user held from before.
        getSession(moduleId).user = user;
    }

    /**
     * Ends the forum's session for the held login; returns whether the forum agreed.
     */
    public boolean signOut(long moduleId) {
        try {
            // Without a login no request is sent and the answer is false. Either way, the held
            // login and the session's user are left unchanged.
            return hasLogin() && call("/signout").optBoolean("success");
        } catch (IOException | JSONException e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    public ApiResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        JSONObject answer = call("/statistics");
        ApiResult<ForumStatistics> result = new ApiResult<>();
        result.success = answer.optBoolean("success");
        result.message = answer.optString("message", null);
        // Without a data object, data stays null while success and message are still set.
        JSONObject figures = answer.optJSONObject("data");
        if (figures != null) {
            result.data = new ForumStatistics();
            result.data.totalThreads = figure(figures, "totalThreads");
            result.data.totalPosts = figure(figures, "totalPosts");
            result.data.totalMembers = figure(figures, "totalMembers");
            result.data.activeMembers = figure(figures, "activeMembers");
            result.data.totalOnline = figure(figures, "totalOnline");
            result.data.guestOnline = figure(figures, "guestOnline");
        }
        return result;
    }

    private static Long figure(JSONObject figures, String name) {
        // An absent key stays null, so it can be told apart from a real zero. For
        // {"totalThreads":12}, totalThreads is 12 and the other five are null.
        return figures.has(name) ? figures.optLong(name) : null;
    }

    private JSONObject call(String path) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(this.configManager.config.forumUrl + path).openConnection();
        try {
            // Enabling output makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            // The body is empty when no login is held; otherwise both values are UTF-8
            // URL-encoded, so a@b becomes a%40b.
            String form = hasLogin() ? "user=" + URLEncoder.encode(this.userName, "UTF-8") + "&password=" + URLEncoder.encode(this.password, "UTF-8") : "";
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            // An HTTP error status makes getInputStream throw IOException, and a body that is not
            // a JSON object throws JSONException.
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
