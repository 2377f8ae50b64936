/*
 * Robolectric tests of the feed screen that opens first when initialScreen is 2. Before each test
 * the posts token and timeline addresses point at the test server, and afterwards initialScreen is
 * set back to 1. feed() opens the main screen, answers the dealer list the main screen starts by
 * picking row 0, and hands that result back. stored() flattens the local tweets table into a
 * string, so the tests can compare what was saved after listing, refreshing or a failed timeline
 * call.
 */
package com.br.belreren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.br.belreren.main_app.R;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

/** The news feed of the dealer's accounts (DetailFragment, the first screen when initialScreen is not 1). */
public class NewsFeedJobsTest extends SignedInTestBase {

    @Before
    public void feedFirst() {
        // Constants.initialScreen is static and shared by every test in the process, which is why
        // homeFirst resets it.
        Constants.initialScreen = 2;
        Config.urlPostsToken = server.url() + "gestor_web/posts/oauth2/token";
        // The timeline address ends in "&" so that parameters appended later, such as since_id,
        // join its query.
        Config.urlPostsTimeline = server.url() + "gestor_web/posts/statuses/user_timeline.json?tweet_mode=extended&";
    }

    @After
    public void homeFirst() {
        Constants.initialScreen = 1;
    }

    /** The main screen on the feed, once the dealer is chosen in the list the feed opens. */
    private MainActivity feed() {
        MainActivity main = mainScreen();
        assertTrue(shown(main) instanceof DetailFragment);
        // The main screen starts the dealer list itself; the test opens that activity from the
        // started intent.
        Intent pick = nextStarted(main);
        Activity dealers = open(pick);
        shadowOf((ListView) dealers.findViewById(R.id.listEmpresas)).performItemClick(0);
        // The list finishing is the sign that the choice was saved.
        waitFor("the dealer saved", dealers::isFinishing);
        // The dealer list's result is handed back to the main screen by hand.
        shadowOf(main).receiveResult(pick, shadowOf(dealers).getResultCode(), shadowOf(dealers).getResultIntent());
        return main;
    }

    private static String stored() {
        SQLiteDatabase db = new MyAppDbHelper(CRMApp.getContext()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT tweet_id, screen_name FROM tweets ORDER BY tweet_id", null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getLong(0)).append(' ').append(c.getString(1)).append(';');
        c.close();
        db.close();
        return s.toString();
    }

    /** Pulls the list down as a finger would; the spinner's animation, whose end calls the listener, needs frames Robolectric does not draw. */
    private static void pull(SwipeRefreshLayout v) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves go from y = 30 to 610 in steps of 20, each timed y ms after the down event, a 600
        // px drag that is far enough to start the refresh.
        for (int y = 30; y <= 610; y += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
        assertTrue(v.isRefreshing());
        // The private field name comes from the SwipeRefreshLayout library and must match it for
        // the reflection to work.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
    }

    @Test
    public void postsAreStoredListedAndRefreshed() throws Exception {
        MainActivity main = feed();
        ListView list = main.findViewById(R.id.homeFeedListView);
        // The server starts with two posts, 1001 and 1002.
        waitFor("the posts listed", () -> list.getAdapter().getCount() == 2);
        assertEquals("1001 autojapanhonda;1002 autojapanhonda;", stored());
        // The bearer token from the token endpoint is kept for later timeline calls.
        assertEquals("posts-token", Config.getBearer(main));
        TextView badge = main.findViewById(R.id.textOne);
        // The badge shows the count of listed posts.
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        server.table("posts").add(JsonParser.parseString("{\"id\": 1003, \"screen_name\": \"AutoJapanHonda\", \"name\": \"Auto Japan Honda\","
                + " \"created_at\": \"Thu May 09 10:00:00 +0000 2024\", \"full_text\": \"Oficina aberta no feriado.\", \"profile_image\": \"honda.png\"}").getAsJsonObject());
        pull(main.findViewById(R.id.activity_main_swipe_refresh_layout));
        waitFor("the new post listed", () -> list.getAdapter().getCount() == 3);
        // only what is newer than the stored posts is asked for, with the token already held
        assertEquals("1001 autojapanhonda;1002 autojapanhonda;1003 autojapanhonda;", stored());
        assertTrue(server.log().stream().anyMatch(l -> l.contains("since_id=1002")));
        assertEquals(1, server.log().stream().filter(l -> l.contains("posts/oauth2/token")).count());
        // Newest first: the post just added is row 0.
        assertEquals("Oficina aberta no feriado.", ((HomeFeedListViewItem) list.getAdapter().getItem(0)).getHome_feed_content_textView());

        shadowOf(list).performItemClick(2);
        // Tapping a post opens a view intent carrying the post's link.
        assertEquals("https://example.com/civic", nextStarted(main).getDataString());
        main.findViewById(R.id.action_detail_new).performClick();
        Intent alerts = nextStarted(main);
        assertEquals(AlertsActivity.class.getName(), alerts.getComponent().getClassName());
        // The alerts screen receives the signed-in user's server id, 1.
        assertEquals(1L, alerts.getLongExtra("server_user_id", 0));
    }

    @Test
    public void unreachablePostsServiceShowsNoNews() {
        // Only the timeline is unreachable; the token address still points at the test server.
        Config.urlPostsTimeline = "http://127.0.0.1:1/timeline?";
        MainActivity main = feed();
        // The app logs two requests carrying "tela]=main_feed" when the feed loads; drainTasks
        // then lets the failing timeline call finish.
        waitFor("the feed loaded", () -> server.log().stream().filter(l -> l.contains("tela]=main_feed")).count() == 2);
        drainTasks();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lblNenhumaNoticia).getVisibility());
        // A failed timeline call stores nothing.
        assertEquals("", stored());
    }
}
