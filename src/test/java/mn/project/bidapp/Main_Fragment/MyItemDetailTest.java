package mn.project.bidapp.Main_Fragment;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 6: bat opens his Smart watch (drawn, only his tickets sold, so one of them won) from "Your items". */
public class MyItemDetailTest extends AppTest {
    @Test
    public void myItemShowsOrdersWithTheWinningTicketMarkedAndLinksToTheProduct() throws Exception {
        login("bat@example.com", "secret1");
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        waitFor(() -> tabs.getTabCount() > 0);
        settle();
        assertEquals(" Your items ", tabs.getTabAt(0).getText().toString());
        RecyclerView cards = main.findViewById(R.id.tickets);
        Intent opened = null;
        for (int i = 0; opened == null && i < cards.getAdapter().getItemCount(); i++) {
            cards.scrollToPosition(i);
            settle();
            View card = cards.findViewHolderForAdapterPosition(i).itemView;
            if (text(card, R.id.tv_ticket_name).equals("Smart watch")) {
                card.findViewById(R.id.ticket).performClick();
                opened = next(main);
            }
        }
        Ticket_Detail_Activity_My my = start(Ticket_Detail_Activity_My.class, opened);
        View screen = my.getWindow().getDecorView();
        assertEquals("Smart watch", text(screen, R.id.tv_ticket_name));
        assertEquals("3", text(screen, R.id.my_ticket_count));
        assertEquals(View.VISIBLE, my.findViewById(R.id.ticket_info_winner).getVisibility());

        RecyclerView orders = my.findViewById(R.id.tickets);
        assertEquals(1, orders.getAdapter().getItemCount());
        View order = orders.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("#INV000001", text(order, R.id.order_number));
        assertEquals("15000₮", text(order, R.id.order_price));
        RecyclerView tickets = order.findViewById(R.id.tickets);
        int winners = 0;
        for (int i = 0; i < 3; i++) {
            TextView ticket = tickets.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ticket_name);
            assertEquals(my.getString(R.string.tickets) + " 80" + (i + 1), ticket.getText().toString());
            if (ticket.getCurrentTextColor() == Color.WHITE) winners++;
        }
        assertEquals(1, winners);

        my.findViewById(R.id.go_product_details).performClick();
        Intent product = next(my);
        assertEquals(Ticket_Detail_Activity.class.getName(), product.getComponent().getClassName());
        assertEquals("8", product.getStringExtra("id"));
        assertEquals("Smart watch", product.getStringExtra("title"));
    }
}
