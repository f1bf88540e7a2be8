/*
 * Robolectric tests of Ticket_Detail_Activity_My, the detail of the logged-in user's own item.
 * That screen is reached by logging in, opening Home and clicking the matching card in the "Your
 * items" tab. The item helper walks the first tab's cards in order until a title matches and
 * returns the Intent that the click started, or null if no card matches. The first test checks the
 * orders list, the single highlighted winning ticket and a rebound holder, then follows the link
 * to the product detail; the second checks that destroying the activity stops its countdown.
 */
package mn.project.bidapp.Main_Fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: bat opens his Smart watch (drawn, only his tickets sold, so one of them won) from "Your items". */
public class MyItemDetailTest extends AppTest {
    /** bat's item of the given title, opened from "Your items" on Home. */
    private static Intent item(String title) throws Exception {
        // Login must precede the start so that Home builds the "Your items" tab first.
        login("bat@example.com", "secret1");
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        waitFor(() -> tabs.getTabCount() > 0);
        settle();
        // Confirms the first tab is "Your items", since the card list below is taken by
        // findViewById and is expected to be that tab's list.
        assertEquals(" Your items ", tabs.getTabAt(0).getText().toString());
        RecyclerView cards = main.findViewById(R.id.tickets);
        Intent opened = null;
        // The loop stops at the first match. Each step scrolls and settles so the holder at i is
        // laid out; findViewHolderForAdapterPosition returns null otherwise.
        for (int i = 0; opened == null && i < cards.getAdapter().getItemCount(); i++) {
            cards.scrollToPosition(i);
            settle();
            View card = cards.findViewHolderForAdapterPosition(i).itemView;
            if (text(card, R.id.tv_ticket_name).equals(title)) {
                card.findViewById(R.id.ticket).performClick();
                opened = next(main);
            }
        }
        // null when no card has the given title.
        return opened;
    }

    @Test
    public void myItemShowsOrdersWithTheWinningTicketMarkedAndLinksToTheProduct() throws Exception {
        Ticket_Detail_Activity_My my = start(Ticket_Detail_Activity_My.class, item("Smart watch"));
        View screen = my.getWindow().getDecorView();
        assertEquals("Smart watch", text(screen, R.id.tv_ticket_name));
        // The user holds three tickets for this item.
        assertEquals("3", text(screen, R.id.my_ticket_count));
        assertEquals(View.VISIBLE, my.findViewById(R.id.ticket_info_winner).getVisibility());

        RecyclerView orders = my.findViewById(R.id.tickets);
        // All three tickets belong to a single order.
        assertEquals(1, orders.getAdapter().getItemCount());
        View order = orders.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("#INV000001", text(order, R.id.order_number));
        assertEquals("15000₮", text(order, R.id.order_price));
        RecyclerView tickets = order.findViewById(R.id.tickets);
        int winners = 0;
        RecyclerView.ViewHolder winner = null;
        // Loops over exactly three tickets, matching the count above; each label is the tickets
        // string followed by " 80" and 1 to 3.
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder holder = tickets.findViewHolderForAdapterPosition(i);
            TextView ticket = holder.itemView.findViewById(R.id.ticket_name);
            assertEquals(my.getString(R.string.tickets) + " 80" + (i + 1), ticket.getText().toString());
            // White text marks the winning ticket; counting instead of locating it keeps the test
            // independent of which ticket the seeded draw picked.
            if (ticket.getCurrentTextColor() == Color.WHITE) { winners++; winner = holder; }
        }
        assertEquals(1, winners);
        // The winner's holder, reused for a losing ticket, shows it plain again.
        tickets.getAdapter().bindViewHolder(winner, winner.getAdapterPosition() == 0 ? 1 : 0);
        TextView reused = winner.itemView.findViewById(R.id.ticket_name);
        assertEquals(Color.BLACK, reused.getCurrentTextColor());
        assertEquals(Color.WHITE, ((GradientDrawable) reused.getBackground()).getColor().getDefaultColor());

        my.findViewById(R.id.go_product_details).performClick();
        Intent product = next(my);
        assertEquals(Ticket_Detail_Activity.class.getName(), product.getComponent().getClassName());
        // The product id is passed as a string extra.
        assertEquals("8", product.getStringExtra("id"));
        assertEquals("Smart watch", product.getStringExtra("title"));

        // Scrolled back near the top, the drawn product's screen keeps its winner overlay.
        Ticket_Detail_Activity detail = start(Ticket_Detail_Activity.class, product);
        NestedScrollView scroll = detail.findViewById(R.id.nestedScroll);
        // A 1-pixel scroll keeps the view near the top.
        scroll.scrollTo(0, 1);
        // What the next frame does after a scroll; Robolectric draws no frames.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertEquals(View.GONE, detail.findViewById(R.id.ticket_info_closed).getVisibility());
        // After the scroll callback has run, the drawn item still shows the winner overlay rather
        // than the closed one.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ticket_info_winner).getVisibility());
    }

    @Test
    public void leavingAnOpenItemStopsItsCountdown() throws Exception {
        ActivityController<Ticket_Detail_Activity_My> jacket =
                Robolectric.buildActivity(Ticket_Detail_Activity_My.class, item("Winter jacket")).setup();
        TextView seconds = jacket.get().findViewById(R.id.seconds);
        // The seconds view is kept past destroy so the test can see whether anything still writes
        // to it.
        jacket.pause().stop().destroy();
        seconds.setText("x");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // An unchanged "x" after two idled seconds means no countdown tick reached the view.
        assertEquals("x", seconds.getText().toString());
    }
}
