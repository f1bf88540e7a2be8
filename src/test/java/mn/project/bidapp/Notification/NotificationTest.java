/*
 * Robolectric tests of the Notifications tab: the list, the unread badge, marking notifications
 * seen and read on the server, the detail dialog, pull to refresh and requests that fail.
 * notifications(token) checks server state directly and wraps the checked exception in an
 * AssertionError, so it can be called inside waitFor's lambdas. open clicks the tab and waits
 * until the RecyclerView exists and has more than one row, since the tests read rows 0 and 1.
 * unread tells a row's state by the drawable resource its icon background was created from.
 */
package mn.project.bidapp.Notification;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTest {
    /** The server's notifications of the token's user, newest first. */
    private static JSONObject notifications(String token) {
        try {
            // The token selects the user; the success object holds the notifications page and the
            // badge.
            return post("api/notifications", token, new JSONObject()).getJSONObject("success");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the main screen and opens the Notifications tab; returns the list once it shows. */
    private static RecyclerView open(Main_Fragmenter main) throws Exception {
        main.findViewById(R.id.tab_notif).performClick();
        waitFor(() -> main.findViewById(R.id.notification) != null
                && ((RecyclerView) main.findViewById(R.id.notification)).getChildCount() > 1);
        return main.findViewById(R.id.notification);
    }

    private static boolean unread(View row) {
        // Drawables cannot be compared by image, so the resource id recorded by Robolectric's
        // shadow is compared instead.
        return shadowOf(row.findViewById(R.id.notif_icon).getBackground()).getCreatedFromResId() == R.drawable.red_circle_60dp;
    }

    @Test
    public void listShownAllMarkedSeenTapOpensTheText() throws Exception {
        String token = login("bat@example.com", "secret1").getString("token");
        JSONArray data = notifications(token).getJSONObject("notifications").getJSONArray("data");
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        // Before the tab opens, the badge shows the number of notifications.
        assertEquals(String.valueOf(data.length()), text(main.getWindow().getDecorView(), R.id.notification_count));
        RecyclerView list = open(main);
        assertEquals(data.length(), list.getAdapter().getItemCount());
        String first = data.getJSONObject(0).getString("text_en");
        assertEquals(first, text(list.getChildAt(0), R.id.title));
        assertEquals(data.getJSONObject(0).getString("date"), text(list.getChildAt(0), R.id.created_date));
        // Opening the list hides the badge.
        assertEquals(View.GONE, main.findViewById(R.id.notification_count).getVisibility());
        // The server's badge reaching "0" shows that the seen request arrived; it is polled
        // because the request completes asynchronously.
        waitFor(() -> notifications(token).optString("badge").equals("0"));

        list.getChildAt(0).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Tapping row 0 opens a dialog holding that notification's text.
        assertEquals(first, text(dialog.findViewById(R.id.notif_view), R.id.desc));
    }

    /** Pull to refresh needs the spinner's view animation to end, so views draw and animate here. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadMarkedUntilTappedReadOnTheServerAndAfterRefresh() throws Exception {
        // Real animations and draw traversals let the refresh spinner's animation finish; the
        // switches are global, so finally turns them off again for later tests.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        try {
            String token = login("bat@example.com", "secret1").getString("token");
            Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
            RecyclerView list = open(main);
            assertTrue(unread(list.getChildAt(0)));
            assertTrue(unread(list.getChildAt(1)));
            list.getChildAt(0).performClick();
            // The tap clears the mark locally at once, before the server replies.
            assertFalse(unread(list.getChildAt(0)));
            // Only the tapped first notification gets read_at on the server; the second stays
            // null.
            waitFor(() -> !notifications(token).optJSONObject("notifications").optJSONArray("data").optJSONObject(0).isNull("read_at"));
            assertTrue(notifications(token).optJSONObject("notifications").optJSONArray("data").optJSONObject(1).isNull("read_at"));

            // Kept to detect the reload, because a refresh installs a new adapter.
            RecyclerView.Adapter<?> shown = list.getAdapter();
            SwipeRefreshLayout refresher = main.findViewById(R.id.referesher);
            float x = refresher.getWidth() / 2f;
            long t = SystemClock.uptimeMillis();
            // A drag from y 20 down to y 420 in 40 px steps every 50 ms pulls the refresher far
            // enough to start a refresh.
            refresher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
            for (int i = 1; i <= 10; i++) {
                refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, 20 + i * 40, 0));
            }
            refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, 420, 0));
            // Thirty idles of 20 ms advance the clock 600 ms in small steps, so each animation
            // frame runs.
            for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // All three must hold: a new adapter, the spinner stopped and at least two rows laid
            // out.
            waitFor(() -> list.getAdapter() != shown && !refresher.isRefreshing() && list.getChildCount() > 1);
            // The reloaded list takes the read mark from the server.
            assertFalse(unread(list.getChildAt(0)));
            assertTrue(unread(list.getChildAt(1)));
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    /** Requests that fail after earlier ones succeeded: offline shown, nothing crashes. */
    @Test
    public void requestFailingAfterASuccessfulOne() throws Exception {
        login("bat@example.com", "secret1");
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        RecyclerView list = open(main);
        // Background work now runs at once, so the server can go down between two requests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This read succeeds while the server is still up.
        list.getChildAt(0).performClick();
        settle();
        // A read and a refresh fail after ones that succeeded.
        server.stop();
        // This tap's read request fails.
        list.getChildAt(1).performClick();
        refresh(main);
        settle();
        assertEquals(main.getString(R.string.offline), toast());
        // The failed refresh still stops the spinner.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.referesher)).isRefreshing());

        // The list loads again, then the seen request fails.
        startServer();
        // Logs in again on the restarted server before refreshing.
        login("bat@example.com", "secret1");
        RecyclerView.Adapter<?> shown = list.getAdapter();
        refresh(main);
        // With background work run at once, the reload has already finished before this stop; only
        // the requests sent after it fail.
        server.stop();
        settle();
        // A new adapter shows that the reload was applied despite the failure that followed.
        assertNotSame(shown, list.getAdapter());
    }
}
