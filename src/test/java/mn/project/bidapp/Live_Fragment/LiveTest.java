/*
 * Robolectric test that opens the Live tab of the main screen and checks its ticket list: three
 * entries, the first two in a fixed order, and only the first entry's seconds text in the dark red
 * colour. Clicking the first entry must then open Ticket_Detail_Activity with that product's id
 * and hemjee extras.
 */
package mn.project.bidapp.Live_Fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Main_Fragment.Ticket_Detail_Activity;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;

import org.junit.Test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the Live tab lists the products drawn within a day, soonest first. */
public class LiveTest extends AppTest {
    @Test
    public void liveTabListsTheNextDrawsSoonestFirst() throws Exception {
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        main.findViewById(R.id.tab_live).performClick();
        settle();
        // The list is built only after the tab switch, so the test waits until the tickets
        // RecyclerView exists before reading it.
        waitFor(() -> main.findViewById(R.id.live_container).findViewById(R.id.tickets) != null);
        RecyclerView list = main.findViewById(R.id.live_container).findViewById(R.id.tickets);
        // Letting one second of main-looper time pass runs the delayed tasks posted so far, before
        // any row is inspected.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, list.getAdapter().getItemCount());
        View deel = list.findViewHolderForAdapterPosition(0).itemView;
        View phone = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Deel", text(deel, R.id.tv_ticket_name));
        assertEquals("Smartphone", text(phone, R.id.tv_ticket_name));
        int red = ContextCompat.getColor(main, R.color.colorDarkRed);
        // The pair of assertions separates the rows by colour: it fails if both rows show the red,
        // or if neither does.
        assertEquals(red, ((TextView) deel.findViewById(R.id.seconds)).getCurrentTextColor());
        assertNotEquals(red, ((TextView) phone.findViewById(R.id.seconds)).getCurrentTextColor());

        deel.findViewById(R.id.ticket).performClick();
        Intent detail = next(main);
        assertEquals(Ticket_Detail_Activity.class.getName(), detail.getComponent().getClassName());
        // Both extras are compared as strings, so the detail screen must receive id and hemjee as
        // String extras, not numbers.
        assertEquals("4", detail.getStringExtra("id"));
        assertEquals("M", detail.getStringExtra("hemjee"));
    }
}
