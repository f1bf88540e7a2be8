/*
 * Robolectric tests of the Home screen of Main_Fragmenter: category tabs, product cards with
 * countdown, closed and winner states, opening a product's detail, pull to refresh, starting
 * offline, rotation and the logged-in "Your items" tab. The static helpers are shared with
 * ProductDetailTest. home starts the activity and waits for its tabs. card selects a tab, idles
 * the main looper, scrolls that tab's list and lets one second pass, so the card's countdown has
 * ticked before state, shows and color read it. Expected titles, positions and draw times come
 * from the seeded server data.
 */
package mn.project.bidapp.Main_Fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;
import mn.project.bidapp.Saved_Local_Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: Home, its category tabs and product cards. */
public class HomeTest extends AppTest {
    /**
     * Tabs appear only once the categories have loaded, as the offline test shows with zero tabs;
     * settle then lets the remaining posted work run so cards can be read.
     */
    static Main_Fragmenter home() throws InterruptedException {
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        waitFor(() -> tabs.getTabCount() > 0);
        settle();
        return main;
    }

    static String tabs(Main_Fragmenter main) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        StringBuilder titles = new StringBuilder();
        // Each title is followed by '|' and keeps its own surrounding spaces, so three tabs give "
        // Clothing | Electronics | Home goods |"; with no tabs the result is an empty string.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(tabs.getTabAt(i).getText()).append('|');
        return titles.toString();
    }

    /** The card at the given position of the given tab's list, scrolled into view; a second passes so its countdown ticks. */
    static View card(Main_Fragmenter main, int tab, int position) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Idling runs the tab switch, so the pager's page for that tab exists before it is looked
        // up.
        shadowOf(getMainLooper()).idle();
        // Assumes the pager's child index equals the tab index, that is, every page is attached in
        // tab order; otherwise getChildAt returns null and this line throws.
        RecyclerView list = ((ViewPager) main.findViewById(R.id.pager)).getChildAt(tab).findViewById(R.id.tickets);
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so a
        // position beyond the list fails here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Which of countdown, closed and winner a card shows. */
    static String state(View card) {
        // The three overlays are concatenated, so a card with only the countdown yields
        // "countdown" and one with both closed and winner would yield "closedwinner"; comparing
        // against a single word also proves the other overlays are hidden.
        String state = card.findViewById(R.id.ticket_info).getVisibility() == View.VISIBLE ? "countdown" : "";
        if (card.findViewById(R.id.ticket_info_closed).getVisibility() == View.VISIBLE) state += "closed";
        if (card.findViewById(R.id.ticket_info_winner).getVisibility() == View.VISIBLE) state += "winner";
        return state;
    }

    /** The time a countdown shows, in seconds; true when it is within two minutes below the given minutes. */
    static boolean shows(View root, int minutes) {
        // Converts days, hours, minutes and seconds to total seconds; for example 1 d 23 h 59 m 30
        // s gives ((1*24+23)*60+59)*60+30 = 172770.
        long shown = ((Long.parseLong(text(root, R.id.days)) * 24 + Long.parseLong(text(root, R.id.hours))) * 60
                + Long.parseLong(text(root, R.id.minutes))) * 60 + Long.parseLong(text(root, R.id.seconds));
        // The window runs from 120 seconds below the target up to the target itself. For 2880
        // minutes that is 172680 to 172800, so 172770 passes and any value above the target fails.
        return shown <= minutes * 60L && shown > minutes * 60L - 120;
    }

    static int color(View card) {
        // The minutes digit's color stands for the whole countdown's color.
        return ((TextView) card.findViewById(R.id.minutes)).getCurrentTextColor();
    }

    @Test
    public void homeShowsOpenCategoriesAndProductCards() throws Exception {
        Main_Fragmenter main = home();
        assertEquals(" Clothing | Electronics | Home goods |", tabs(main));
        // Resolved from the activity's resources, so the check follows whatever value the color
        // resource holds.
        int red = ContextCompat.getColor(main, R.color.colorDarkRed);

        View jacket = card(main, 0, 0);
        assertEquals("Winter jacket", text(jacket, R.id.tv_ticket_name));
        assertEquals("countdown", state(jacket));
        assertTrue(shows(jacket, 2880));
        // Two days ahead, the digits are not red.
        assertNotEquals(red, color(jacket));
        // Logged out, cards hide the own-ticket count.
        assertEquals(View.GONE, jacket.findViewById(R.id.ticket_number_layout).getVisibility());
        assertEquals("closed", state(card(main, 0, 1)));
        // The deel's draw is 40 minutes ahead: the last hour is red.
        View deel = card(main, 0, 3);
        assertEquals("countdown", state(deel));
        assertTrue(shows(deel, 40));
        assertEquals(red, color(deel));
        // The separator colons turn red as well, not only the digits.
        assertEquals(red, ((TextView) deel.findViewById(R.id.tv_two_dots1)).getCurrentTextColor());

        View phone = card(main, 1, 0);
        // The click target is the inner ticket view, not the card root.
        phone.findViewById(R.id.ticket).performClick();
        Intent detail = next(main);
        assertEquals(Ticket_Detail_Activity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5", detail.getStringExtra("id"));
        assertEquals("Smartphone", detail.getStringExtra("title"));
        assertEquals("0", detail.getStringExtra("hemjee"));

        // Pull to refresh starts the main screen again.
        refresh(main);
        // Refresh relaunches Main_Fragmenter rather than reloading in place, so the next started
        // Intent names it.
        assertEquals(Main_Fragmenter.class.getName(), next(main).getComponent().getClassName());

        // Leaving Home stops the cards' countdowns.
        main.findViewById(R.id.tab_winner).performClick();
        settle();
        ((TextView) deel.findViewById(R.id.seconds)).setText("");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", text(deel, R.id.seconds));
    }

    @Test
    public void homeSaysOfflineWhenTheServerCannotBeReached() throws Exception {
        // Stopping the shared server before the start makes every request fail.
        server.stop();
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        waitFor(() -> main.getString(R.string.offline).equals(toast()));
        // No tabs are built when the categories cannot load.
        assertEquals(0, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
    }

    @Test
    public void homeIsRebuiltAfterRotation() throws Exception {
        // A controller is needed to call recreate, which replaces the activity instance;
        // rotated.get() returns the new instance afterwards.
        ActivityController<Main_Fragmenter> rotated = Robolectric.buildActivity(Main_Fragmenter.class).setup();
        waitFor(() -> ((TabLayout) rotated.get().findViewById(R.id.tab_layout)).getTabCount() > 0);
        rotated.recreate();
        // The new instance loads its tabs again before its cards can be read.
        waitFor(() -> ((TabLayout) rotated.get().findViewById(R.id.tab_layout)).getTabCount() > 0);
        settle();
        assertEquals("Winter jacket", text(card(rotated.get(), 0, 0), R.id.tv_ticket_name));
    }

    @Test
    public void loggedInHomeStartsWithYourItems() throws Exception {
        // Login must come before home() so that the first tab is built for the logged-in user.
        login("bat@example.com", "secret1");
        Main_Fragmenter main = home();
        assertEquals(" Your items | Clothing | Electronics | Home goods |", tabs(main));
        // Own open item: countdown and the number of own tickets; own drawn item that won (bat's
        // ticket 201 wins the seeded sneakers draw).
        View jacket = card(main, 0, 0);
        assertEquals("countdown", state(jacket));
        assertTrue(shows(jacket, 2880));
        assertEquals(View.VISIBLE, jacket.findViewById(R.id.ticket_number_layout).getVisibility());
        // The seeded user holds two tickets for the jacket; the same count reappears in the orders
        // extra below.
        assertEquals("2", text(jacket, R.id.ticket_number));
        View sneakers = card(main, 0, 1);
        assertEquals("Sneakers", text(sneakers, R.id.tv_ticket_name));
        assertEquals("winner", state(sneakers));
        // A drawn item hides the ticket count.
        assertEquals(View.GONE, sneakers.findViewById(R.id.ticket_number_layout).getVisibility());
        // The sneakers' card, rebound to the open jacket as a scrolled list does, shows its countdown and numbers.
        RecyclerView list = (RecyclerView) sneakers.getParent();
        ((RequestAdapter) list.getAdapter()).onBindViewHolder((RequestAdapter.ViewHolder) list.getChildViewHolder(sneakers), 0);
        // Binding position 0 onto the sneakers' holder proves that the winner overlay and the
        // hidden count from the earlier bind are reset, not only set.
        assertEquals("countdown", state(sneakers));
        assertEquals(View.VISIBLE, sneakers.findViewById(R.id.ticket_number_layout).getVisibility());
        jacket.findViewById(R.id.ticket).performClick();
        Intent mine = next(main);
        // Own items open a different detail activity than the category cards do.
        assertEquals(Ticket_Detail_Activity_My.class.getName(), mine.getComponent().getClassName());
        // The orders extra is a JSON array string; the first order's tickets array holds the two
        // jacket tickets.
        assertEquals(2, new JSONArray(mine.getStringExtra("orders")).getJSONObject(0).getJSONArray("tickets").length());

        // A new user without tickets still gets the "Your items" tab, empty.
        JSONObject user = post("api/register", null, new JSONObject().put("email", "new@example.com").put("password", "secret9"));
        // Storing the registration result as the local session switches the app to the new user
        // without a login call.
        new Saved_Local_Data(main).setDataRegister(user.getJSONObject("success"));
        Main_Fragmenter empty = home();
        assertEquals(" Your items | Clothing | Electronics | Home goods |", tabs(empty));
        // The empty first page shows the not-found text.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_data_not_found).getVisibility());
    }
}
