/*
 * Drives the app's asynchronous work from tests. BackgroundTask runs everything on one thread, so
 * the harness queues its own tasks there to pause or flush that queue, and pumps the main looper
 * to deliver results. startForum must run before a screen starts so that requests reach the new
 * server.
 */
package com.wellaren.forum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.task.BackgroundTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import forum.ForumServer;

/**
 * Helpers for running the app under Robolectric: waiting for background work, and reading a
 * screen's visible texts from top to bottom.
 */
public final class ForumHarness {
    private ForumHarness() {
    }

    /** Runs the main looper until done holds, with a bound. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 passes of idling plus a 10 ms sleep, about five seconds; a final check then
        // decides between pass and timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The visible, non-empty texts under view, top to bottom. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible view hides its whole subtree, including its texts.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Depth first: a view's own text comes before its children's, which follow in child index
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Starts the forum stand-in on a free port and points the app's settings at it. */
    public static ForumServer startForum() throws IOException {
        // Port 0 lets the server pick a free port. The URL is written into the live config, which
        // ForumManager reads on every request.
        ForumServer server = new ForumServer(Paths.get("stubs/forum"), 0);
        ((ApplicationContext) RuntimeEnvironment.getApplication()).configManager.config.forumUrl = "http://localhost:" + server.port();
        return server;
    }

    /**
     * Starts an activity as Android does. As on a device, its menu is built, and whileLoading
     * runs, before its first load ends: the background thread is held until then.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent, Consumer<T> whileLoading) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        // Queued first on the shared thread, this task blocks it, so the activity's load tasks
        // wait behind it until the latch opens.
        new Task(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }).execute();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Delivers main-thread work posted during setup, such as building the menu, while the load
        // is still held.
        shadowOf(Looper.getMainLooper()).idle();
        whileLoading.accept(activity);
        // Releases the background thread; finishTasks then waits for the held load to end.
        held.countDown();
        finishTasks();
        return activity;
    }

    /** Waits until every task started before has run its onPostExecute. */
    public static void finishTasks() throws InterruptedException {
        // The queue runs in order, so when this empty task is FINISHED, every earlier
        // doInBackground has ended and every earlier onPostExecute, posted first, has run. Tasks
        // started from those callbacks are not waited for.
        Task last = new Task(() -> { });
        last.execute();
        idleUntil(() -> last.status == BackgroundTask.Status.FINISHED);
    }

    /** Taps the row that shows text. */
    public static void tap(View root, String text) {
        ((View) find(root, text).getParent()).performClick();
    }

    /**
     * Returns the first exact match, checking a parent before its children, or null when there is
     * none.
     */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Its only step runs the given Runnable on the background thread; the result is always null.
     */
    private static final class Task extends BackgroundTask {
        private final Runnable work;

        Task(Runnable work) {
            this.work = work;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground() {
            this.work.run();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        }

        @Override
        protected void onCancelled() {
        }
    }
}
