/*
 * Checks which fragment each tab of Main_Fragmenter swaps into fragment_loader and which tab line
 * it marks, when logged in, logged out and offline, plus the unseen notification badge. open
 * clicks a tab, lets the swap run through settle and checks the lines, and shown reads the
 * fragment in place. The test fetches the badge count from the server itself so it can be compared
 * with what the app shows.
 */
package mn.project.bidapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import mn.project.bidapp.Live_Fragment.Live_Fragment;
import mn.project.bidapp.Login_Fragment.Tab_Login;
import mn.project.bidapp.Login_Fragment.Tab_Profile;
import mn.project.bidapp.Main_Fragment.Tab_Home;
import mn.project.bidapp.MyBids.Tab_bid;
import mn.project.bidapp.Notification.NotificationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the tab bar. */
public class TabBarTest extends AppTest {
    private static Fragment shown(Main_Fragmenter main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_loader);
    }

    /** Clicks a tab and returns the fragment it shows, checking that only its line is marked. */
    private static Fragment open(Main_Fragmenter main, int tab, int line) throws InterruptedException {
        main.findViewById(tab).performClick();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(line).getVisibility());
        // Only one other line is checked: home's, or live's when the tab is home. So opening
        // tab_home checks that tab_home_liner is visible and tab_live_linner invisible.
        assertEquals(View.INVISIBLE, main.findViewById(line == R.id.tab_home_liner ? R.id.tab_live_linner : R.id.tab_home_liner).getVisibility());
        return shown(main);
    }

    @Test
    public void loggedInTabsBadgeAndAvatar() throws Exception {
        String token = login("bat@example.com", "secret1").getString("token");
        // The test asks the server for the badge itself, with the token login returned, to compare
        // against the app's label.
        String unseen = post("api/notifications", token, new JSONObject()).getJSONObject("success").getString("badge");
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        View badge = main.findViewById(R.id.notification_count);
        // The badge turns visible only once the app's own fetch has come back.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(unseen, text(main.getWindow().getDecorView(), R.id.notification_count));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_user).getVisibility());
        // Logged in, tab_user shows and tab_user_logo hides; logged out, it is the other way
        // round.
        assertEquals(View.GONE, main.findViewById(R.id.tab_user_logo).getVisibility());

        assertTrue(open(main, R.id.tab_notif, R.id.tab_notif_linner) instanceof NotificationActivity);
        // Opening notifications hides the badge.
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(open(main, R.id.tab_winner, R.id.tab_winner_liner) instanceof Tab_bid);
        assertTrue(open(main, R.id.tab_live, R.id.tab_live_linner) instanceof Live_Fragment);
        // Logged in, the user tab shows the profile.
        assertTrue(open(main, R.id.tab_user, R.id.tab_user_linner) instanceof Tab_Profile);
        assertTrue(open(main, R.id.tab_home, R.id.tab_home_liner) instanceof Tab_Home);

        // Opened again while the server can't be reached: no badge from the earlier fetch.
        server.stop();
        main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        assertEquals(View.GONE, main.findViewById(R.id.notification_count).getVisibility());
    }

    @Test
    public void loggedOutNotificationsAskToLogInAndFragment5OpensUserTab() throws Exception {
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        assertEquals(View.GONE, main.findViewById(R.id.notification_count).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_user_logo).getVisibility());
        main.findViewById(R.id.tab_notif).performClick();
        settle();
        // Logged out, the notifications tab only toasts please_login, so Tab_Home stays and the
        // notifications line stays unmarked.
        assertEquals(main.getString(R.string.please_login), toast());
        assertTrue(shown(main) instanceof Tab_Home);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tab_notif_linner).getVisibility());
        assertTrue(open(main, R.id.tab_user_logo, R.id.tab_user_linner) instanceof Tab_Login);

        // The extra fragment = 5 starts the activity on the user tab, here Tab_Login, with its
        // line marked in place of home's.
        Main_Fragmenter user = start(Main_Fragmenter.class, intent(Main_Fragmenter.class).putExtra("fragment", 5));
        assertTrue(shown(user) instanceof Tab_Login);
        assertEquals(View.VISIBLE, user.findViewById(R.id.tab_user_linner).getVisibility());
        assertEquals(View.INVISIBLE, user.findViewById(R.id.tab_home_liner).getVisibility());
    }

    @Test
    public void offlineShowsToastAndStaysWithoutRequests() throws Exception {
        login("bat@example.com", "secret1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the app see itself offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        assertEquals(main.getString(R.string.offline), toast());
        // Offline, no tabs are loaded and no badge shows.
        assertEquals(0, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(View.GONE, main.findViewById(R.id.notification_count).getVisibility());
        for (int tab : new int[] {R.id.tab_live, R.id.tab_winner, R.id.tab_notif, R.id.tab_user}) {
            // Counting toasts makes each click prove a new toast, not the one shown at start.
            int toasts = ShadowToast.shownToastCount();
            main.findViewById(tab).performClick();
            // idle runs the queued work without moving the clock.
            shadowOf(getMainLooper()).idle();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(main.getString(R.string.offline), toast());
            assertTrue(shown(main) instanceof Tab_Home);
        }
    }
}
