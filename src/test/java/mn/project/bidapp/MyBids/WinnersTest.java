/*
 * Robolectric tests of the Winners tab of Main_Fragmenter. They cover the week page (Week_Winner)
 * with one heading winner and a list of the rest, the all-time page (Week_Winner_All) as a
 * ListView that loads more pages on scrolling, and both pages offline. open clicks the tab bar and
 * waits until the requested page fragment has a view holding R.id.winner. page searches the
 * activity's fragments and one level of their child fragments. The expected values are fetched
 * from the server with post before the screen starts, so the tests compare the UI against the
 * server's own answers.
 */
package mn.project.bidapp.MyBids;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WinnersTest extends AppTest {
    /** Opens the Winners tab through the tab bar and waits for the given winner page's list. */
    private static View open(Main_Fragmenter main, Class<? extends Fragment> page) throws Exception {
        main.findViewById(R.id.tab_winner).performClick();
        // Both parts must hold: the fragment exists with a view, and that view already contains
        // the winner list.
        waitFor(() -> page(main, page) != null && page(main, page).findViewById(R.id.winner) != null);
        return page(main, page);
    }

    private static View page(Main_Fragmenter main, Class<? extends Fragment> page) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The first match wins, and a top-level fragment is checked before its children;
            // getView is null before the fragment's view is created.
            if (page.isInstance(f)) return f.getView();
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (page.isInstance(c)) return c.getView();
            }
        }
        return null;
    }

    /** A slow upward drag of a finger over the list, scrolling it towards its end. */
    private static void drag(ListView list) {
        // The drag starts 10 pixels above the bottom, at the horizontal centre.
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 100 ms apart lift the finger 60 px each, 600 px over one second; the up
            // event comes a second later at the same spot, so the release carries little speed.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - 600, 0));
    }

    @Test
    public void winnersOfThisWeekAndAllTime() throws Exception {
        // The server's week list, in the order the screen is expected to show it.
        JSONArray week = post("api/winners/week", null, new JSONObject()).getJSONObject("success").getJSONArray("winners");
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        View thisWeek = open(main, Week_Winner.class);
        waitFor(() -> !text(thisWeek, R.id.first_name).isEmpty());
        settle();
        // The newest winner heads the page, the others are listed below, with dates only.
        assertEquals(week.getJSONObject(0).getString("name"), text(thisWeek, R.id.first_name));
        // Dates show only the first ten characters of created_at.
        assertEquals(week.getJSONObject(0).getString("created_at").substring(0, 10), text(thisWeek, R.id.first_date));
        RecyclerView rest = thisWeek.findViewById(R.id.winner);
        // The list holds every winner but the first, who is shown in the heading.
        assertEquals(week.length() - 1, rest.getAdapter().getItemCount());
        assertEquals(week.getJSONObject(1).getString("name"), text(rest.getChildAt(0), R.id.name));
        assertEquals(week.getJSONObject(1).getString("created_at").substring(0, 10), text(rest.getChildAt(0), R.id.date));

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The all-time page's view is the ListView itself.
        ListView all = (ListView) page(main, Week_Winner_All.class);
        waitFor(() -> all.getAdapter() != null);
        settle();
        // Only the first page is loaded at this point: five rows.
        assertEquals(5, all.getAdapter().getCount());
        assertEquals(week.getJSONObject(0).getString("name"), text(all.getChildAt(0), R.id.name));
        // The winner pages belong to the tab: leaving it drops them, none stays in the activity.
        main.findViewById(R.id.tab_home).performClick();
        settle();
        // Leaving the tab removes the week page from both the activity's and the child fragment
        // managers.
        assertNull(page(main, Week_Winner.class));
    }

    @Test
    public void allTimeWinnersPageWhenScrolledToTheEndUntilTheLastPage() throws Exception {
        JSONObject winners = post("api/winners", null, new JSONObject()).getJSONObject("success").getJSONObject("winners");
        int total = winners.getInt("total");
        // The seeded data spans exactly two pages, so one drag loads everything and the next must
        // load nothing.
        assertEquals(2, winners.getInt("last_page"));
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        ListView all = (ListView) open(main, Week_Winner_All.class);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitFor(() -> all.getAdapter() != null);
        settle();
        assertEquals(5, all.getCount());
        drag(all);
        // Recorded right after the drag, before the next page arrives.
        int first = all.getFirstVisiblePosition();
        // Waits until the second page has been appended and the count equals the server's total.
        waitFor(() -> all.getCount() == total);
        settle();
        // The next page is added below the rows already shown, which stay where they were scrolled to.
        assertEquals(first, all.getFirstVisiblePosition());
        drag(all);
        // The second drag reaches the last row, which is where another page would be requested.
        assertEquals(all.getCount() - 1, all.getLastVisiblePosition());
        settle();
        // At the last page a scroll to the end asks for no more: an empty page 3 would hide the list with a toast.
        assertEquals(total, all.getCount());
        assertEquals(View.VISIBLE, all.getVisibility());
        // No toast means no further request came back empty.
        assertNull(toast());
    }

    @Test
    public void winnersWhenTheServerCannotBeReached() throws Exception {
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        // The server stops after the activity starts but before the tab opens, so only the winner
        // pages' requests fail.
        server.stop();
        open(main, Week_Winner_All.class);
        settle();
        // Both pages' requests fail: each tells it, as the tab bar does when offline.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.offline), toast());
    }
}
