/*
 * Robolectric tests of Ticket_Detail_Activity opened from Home cards, reusing HomeTest's home,
 * card and shows helpers. open clicks a card, starts the activity from the Intent that click
 * produced and idles one second so the countdown is drawn. The tests cover the shown fields, the
 * login check before buying, closed, last-hour and sizeless products, and leaving the screen. The
 * last test also checks that a failed request shows the offline toast.
 */
package mn.project.bidapp.Main_Fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: a product's detail, opened from its card on Home. */
public class ProductDetailTest extends AppTest {
    /** Opens the detail of a Home card and lets its countdown tick once. */
    private static Ticket_Detail_Activity open(Main_Fragmenter main, int tab, int position) throws Exception {
        // Uses HomeTest's card positions: in tab 0, position 0 is the jacket, 1 the closed
        // sneakers and 3 the deel; in tab 1, position 0 is the phone.
        HomeTest.card(main, tab, position).findViewById(R.id.ticket).performClick();
        // Robolectric records the started Intent without launching it, so the test starts the
        // activity from it.
        Ticket_Detail_Activity detail = start(Ticket_Detail_Activity.class, next(main));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return detail;
    }

    private static int visibility(Ticket_Detail_Activity detail, int id) {
        return detail.findViewById(id).getVisibility();
    }

    @Test
    public void detailShowsTheProductAndBuyNeedsLogin() throws Exception {
        Ticket_Detail_Activity detail = open(HomeTest.home(), 0, 0);
        View root = detail.getWindow().getDecorView();
        assertEquals("Winter jacket", text(root, R.id.tv_ticket_name));
        // Compared by prefix, so any text after the product's sentence is allowed.
        assertTrue(text(root, R.id.description_web).startsWith("A warm winter jacket, size L."));
        assertEquals("L", text(root, R.id.tv_size));
        assertEquals(View.VISIBLE, visibility(detail, R.id.isHemjee_layout));
        assertEquals("18", text(root, R.id.tv_available_tickets));
        assertEquals("5000₮", text(root, R.id.tv_available_price));
        // The product has two sub photos in the pager.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.cr_sub_photos)).getAdapter().getCount());
        assertTrue(HomeTest.shows(root, 2880));
        assertEquals(View.VISIBLE, visibility(detail, R.id.ticket_info));
        assertEquals(View.GONE, visibility(detail, R.id.ticket_info_closed));

        detail.findViewById(R.id.btn_buy_ticket).performClick();
        // Logged out, buying only shows a toast and starts nothing, so next returns null.
        assertEquals(detail.getString(R.string.please_login), toast());
        assertNull(next(detail));

        // Logging in while the detail stays open is enough, because the login state is checked at
        // click time.
        login("bat@example.com", "secret1");
        detail.findViewById(R.id.btn_buy_ticket).performClick();
        Intent buy = next(detail);
        assertEquals(Buy_Ticket.class.getName(), buy.getComponent().getClassName());
        assertEquals("1", buy.getStringExtra("id"));
        assertEquals("5000₮", buy.getStringExtra("price"));
        assertEquals("Winter jacket", buy.getStringExtra("title"));
        assertEquals("L", buy.getStringExtra("product_size"));
        // The lottery date is passed through unchanged under a different key.
        assertEquals(detail.getIntent().getStringExtra("lottery_date"), buy.getStringExtra("launching_date"));
    }

    @Test
    public void closedLastHourAndSizelessProducts() throws Exception {
        Main_Fragmenter main = HomeTest.home();
        Ticket_Detail_Activity sneakers = open(main, 0, 1);
        assertEquals(View.VISIBLE, visibility(sneakers, R.id.ticket_info_closed));
        assertEquals(View.GONE, visibility(sneakers, R.id.ticket_info));
        // A closed product also hides the buy button.
        assertEquals(View.GONE, visibility(sneakers, R.id.btn_buy_ticket));

        // 40 minutes left: red digits, still for sale (buying stops in the last ten minutes).
        Ticket_Detail_Activity deel = open(main, 0, 3);
        assertTrue(HomeTest.shows(deel.getWindow().getDecorView(), 40));
        int red = ContextCompat.getColor(deel, R.color.colorDarkRed);
        assertEquals(red, ((TextView) deel.findViewById(R.id.minutes)).getCurrentTextColor());
        assertEquals(red, ((TextView) deel.findViewById(R.id.tv_two_dots3)).getCurrentTextColor());
        assertEquals(View.VISIBLE, visibility(deel, R.id.btn_buy_ticket));

        // A product without sizes hides the size row.
        Ticket_Detail_Activity phone = open(main, 1, 0);
        assertEquals(View.GONE, visibility(phone, R.id.isHemjee_layout));
        // The price follows the product, here 10000₮ against the jacket's 5000₮.
        assertEquals("10000₮", text(phone.getWindow().getDecorView(), R.id.tv_available_price));
        assertEquals(View.VISIBLE, visibility(phone, R.id.btn_buy_ticket));
    }

    @Test
    public void leavingStopsTheCountdownAndAFailedRequestSaysSo() throws Exception {
        Main_Fragmenter main = HomeTest.home();
        HomeTest.card(main, 0, 0).findViewById(R.id.ticket).performClick();
        ActivityController<Ticket_Detail_Activity> jacket =
                Robolectric.buildActivity(Ticket_Detail_Activity.class, next(main)).setup();
        settle();
        TextView seconds = jacket.get().findViewById(R.id.seconds);
        jacket.pause().stop().destroy();
        seconds.setText("x");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After destroy, two idled seconds must leave the "x" in place; a live countdown would
        // overwrite it.
        assertEquals("x", seconds.getText().toString());

        // The server stops after Home has loaded, so only the detail's own request fails.
        server.stop();
        // The card and its click still work from the Home screen loaded earlier.
        Ticket_Detail_Activity offline = open(main, 0, 0);
        assertEquals(offline.getString(R.string.offline), toast());
    }
}
