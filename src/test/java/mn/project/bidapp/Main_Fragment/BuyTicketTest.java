/*
 * Drives the Buy_Ticket checkout through its steps, each reached with next_task: the ticket grid,
 * the address list, a summary panel, then qPay bank links, ending either on the success screen or
 * on a payment error with the order removed. The activity is built through a kept
 * ActivityController so payWith can pause, stop, restart and resume it, which stands for a return
 * from the bank app. open() logs in, keeps the token for direct API calls and waits until both the
 * grid and the address list have adapters. Outcomes are read from the views and from the test
 * server, whose markPaid reports whether an invoice could be marked paid.
 */
package mn.project.bidapp.Main_Fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Login_Fragment.Profile.Add_New_Address;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 (buy tickets), 8 (purchase success) and 22's checkout path, as bat buys Winter jacket tickets. */
public class BuyTicketTest extends AppTest {
    /**
     * Set by open(); the tests that return from the bank or from the add screen drive this
     * controller, so they must call open() first.
     */
    private ActivityController<Buy_Ticket> checkout;
    /**
     * Token of the logged-in account, used for the API calls made around the screens.
     */
    private String token;

    /** Opens the checkout with the extras Ticket_Detail_Activity gives it; bat holds tickets 105 and 106. */
    private Buy_Ticket open() throws Exception {
        token = login("bat@example.com", "secret1").getString("token");
        checkout = Robolectric.buildActivity(Buy_Ticket.class, intent(Buy_Ticket.class).putExtra("id", "1")
                .putExtra("price", "5000₮").putExtra("title", "Winter jacket").putExtra("product_size", "L")
                .putExtra("launching_date", "2030-01-01 10:00:00")).setup();
        Buy_Ticket buy = checkout.get();
        // The grid and the address list load separately, so both adapters must exist before any
        // step is clicked.
        waitFor(() -> grid(buy).getAdapter() != null && addresses(buy).getAdapter() != null);
        settle();
        return buy;
    }

    private static RecyclerView grid(Buy_Ticket buy) {
        return buy.findViewById(R.id.tickets);
    }

    private static ListView addresses(Buy_Ticket buy) {
        return buy.findViewById(R.id.lv_address);
    }

    private static void pick(Buy_Ticket buy, int... positions) {
        // Positions are adapter positions and each row must already be bound, since
        // findViewHolderForAdapterPosition returns null otherwise and the click throws.
        for (int p : positions) grid(buy).findViewHolderForAdapterPosition(p).itemView.performClick();
    }

    private static void click(Buy_Ticket buy, int id) throws InterruptedException {
        buy.findViewById(id).performClick();
        // settle() after each click lets the work it posted run before the test looks at the
        // screen.
        settle();
    }

    /** Leaves for the bank app with the given row and comes back; returns the invoice of the link. */
    private String payWith(Buy_Ticket buy, int bankRow, boolean paid) throws Exception {
        buy.findViewById(bankRow).performClick();
        Intent bank = next(buy);
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        // The invoice is read from the link's qPay_QRcode query parameter.
        String invoice = bank.getData().getQueryParameter("qPay_QRcode");
        // A paid return marks the invoice first, and markPaid must succeed, so the order is still
        // pending at this point.
        if (paid) assertTrue(server.markPaid(invoice));
        // Pausing through resuming stands for leaving for the bank app and coming back; callers
        // then wait for the checkout's reaction.
        checkout.pause().stop().restart().start().resume();
        return invoice;
    }

    private static String root(Buy_Ticket buy, int panel, int id) {
        // Looks the text view up inside a given panel, because ids such as address occur in more
        // than one place on the screen.
        return text(buy.findViewById(panel), id);
    }

    @Test
    public void buysTwoTicketsAndAPaidOrderOpensTheSuccessScreen() throws Exception {
        Buy_Ticket buy = open();
        // Two tickets at 5000₮ each give the 10000₮ total awaited below.
        pick(buy, 0, 2);
        click(buy, R.id.next_task);
        assertEquals(View.VISIBLE, buy.findViewById(R.id.address).getVisibility());
        // The account has one saved address at this point.
        assertEquals(1, addresses(buy).getAdapter().getCount());
        click(buy, R.id.next_task);
        // The summary joins address, apartment, title, city and country with commas, then adds the
        // postal code after a space.
        assertEquals("Peace avenue 12, 45, Гэр, Ulaanbaatar, Mongolia 14200", root(buy, R.id.payment_type, R.id.address));
        RecyclerView chosen = buy.findViewById(R.id.recycler_view);
        // Row 1 of the chosen list shows 103, the ticket at grid position 2.
        assertEquals(buy.getString(R.string.tickets) + " 103", text(chosen.findViewHolderForAdapterPosition(1).itemView, R.id.ticket_name));
        click(buy, R.id.next_task);
        // The qPay panel's total is waited for rather than read at once.
        waitFor(() -> root(buy, R.id.payment_qpay, R.id.qpay_pay).equals("10000₮"));
        payWith(buy, R.id.qpay_khaanbank, true);
        // The success screen opens some time after the resume, so the test waits until an activity
        // start is queued.
        waitFor(() -> shadowOf(buy).peekNextStartedActivity() != null);
        Intent success = next(buy);
        assertEquals(Buy_Ticket_Success.class.getName(), success.getComponent().getClassName());
        assertEquals("Winter jacket", success.getStringExtra("title"));
        assertEquals("L", success.getStringExtra("product_size"));
    }

    @Test
    public void boughtTicketsCannotBeChosenAndNoneChosenAlerts() throws Exception {
        Buy_Ticket buy = open();
        // Position 4 cannot be chosen, so nothing is selected and next_task stays on the grid with
        // the zero-ticket toast.
        pick(buy, 4);
        click(buy, R.id.next_task);
        assertEquals(buy.getString(R.string.ticket_zero_alert), toast());
        assertEquals(View.VISIBLE, grid(buy).getVisibility());
        pick(buy, 5, 6);
        click(buy, R.id.next_task);
        // Of positions 5 and 6 only one gets chosen, yet that is enough to leave the grid.
        assertEquals(View.GONE, grid(buy).getVisibility());
        click(buy, R.id.next_task);
        RecyclerView chosen = buy.findViewById(R.id.recycler_view);
        // The summary holds a single ticket, confirming that one of the two clicks was ignored.
        assertEquals(1, chosen.getAdapter().getItemCount());
    }

    @Test
    public void qpayStepTotalsBankLinksAndAnUnpaidReturnDeletesTheOrder() throws Exception {
        Buy_Ticket buy = open();
        pick(buy, 0, 1, 2);
        click(buy, R.id.next_task);
        click(buy, R.id.next_task);
        click(buy, R.id.qr_pay);
        waitFor(() -> root(buy, R.id.payment_qpay, R.id.qpay_pay).equals("15000₮"));
        int[] rows = {R.id.qpay_khaanbank, R.id.qpay_statebank, R.id.qpay_xasbank, R.id.qpay_ubbank,
                R.id.qpay_mostmoneybank, R.id.qpay_capitron, R.id.qpay_tdb};
        // The i-th scheme belongs to the i-th row; three tickets at 5000₮ give the 15000₮ total
        // awaited above.
        String[] schemes = {"khanbank", "statebank", "xacbank", "ubcbank", "most", "capitronbank", "tdbbank"};
        String invoice = null;
        for (int i = 0; i < rows.length; i++) {
            buy.findViewById(rows[i]).performClick();
            Intent bank = next(buy);
            invoice = bank.getData().getQueryParameter("qPay_QRcode");
            assertEquals(schemes[i] + "://q?qPay_QRcode=" + invoice, bank.getDataString());
        }
        // The unpaid return carries the same invoice as the last bank link and leaves it unpaid.
        assertEquals(invoice, payWith(buy, R.id.qpay_xasbank, false));
        // An unpaid return shows the payment error and puts the screen back on the payment_type
        // panel.
        waitFor(() -> buy.getString(R.string.txt_error_payment).equals(toast()));
        assertEquals(View.VISIBLE, buy.findViewById(R.id.payment_type).getVisibility());
        String unpaid = invoice;
        // The order check is polled until the server answers with an error for this invoice.
        waitFor(() -> {
            try {
                return post("api/order/check?invoice_id=" + unpaid, token, new JSONObject()).has("error");
            } catch (Exception e) {
                // A failing request is wrapped in AssertionError so the wait stops with its cause.
                throw new AssertionError(e);
            }
        });
        // markPaid now fails, so the invoice no longer names a pending order.
        assertFalse(server.markPaid(invoice));
    }

    @Test
    public void ticketsThatCannotBeFetchedShowOffline() throws Exception {
        // open() runs first so a logged-in session exists; the screen that goes offline is a
        // second Buy_Ticket started with only id and price.
        open();
        server.stop();
        Buy_Ticket buy = start(Buy_Ticket.class, intent(Buy_Ticket.class).putExtra("id", "1").putExtra("price", "5000₮"));
        waitFor(() -> buy.getString(R.string.offline).equals(toast()));
        // When the tickets can't be fetched, no adapter is set on the grid.
        assertNull(grid(buy).getAdapter());
    }

    @Test
    public void addAddressFromCheckoutAndPickItOnReturn() throws Exception {
        Buy_Ticket buy = open();
        pick(buy, 0);
        click(buy, R.id.next_task);
        click(buy, R.id.add_address);
        Intent add = next(buy);
        assertEquals(Add_New_Address.class.getName(), add.getComponent().getClassName());
        // paying_address 1 is what makes the add screen finish back to checkout, as AddressTest
        // checks.
        assertEquals(1, add.getIntExtra("paying_address", 0));
        // The add screen (another job's) saves the address with the server; coming back reloads the list.
        post("api/address/add", token, new JSONObject().put("title", "Work").put("country_name", "Mongolia")
                .put("city_name", "Darkhan").put("address", "Main street 3").put("apartment", "7").put("postal_code", "45000"));
        // Restarting the checkout makes it reload the addresses; the wait below covers that
        // reload.
        checkout.pause().stop().restart().start().resume();
        waitFor(() -> addresses(buy).getAdapter().getCount() == 2);
        settle();
        ListView list = addresses(buy);
        // Selecting row 1 picks the newly added address, the second entry.
        list.performItemClick(list.getChildAt(1), 1, 0);
        click(buy, R.id.next_task);
        assertEquals("Main street 3, 7, Work, Darkhan, Mongolia 45000", root(buy, R.id.payment_type, R.id.address));
    }

    @Test
    public void successScreenShowsThePurchaseAndLeadsToHistoryOrMainMenu() throws Exception {
        Intent paid = intent(Buy_Ticket_Success.class).putExtra("id", "1").putExtra("title", "Winter jacket")
                .putExtra("product_size", "L").putExtra("launching_date", "2030-01-01 10:00:00");
        Buy_Ticket_Success success = start(Buy_Ticket_Success.class, paid);
        View screen = success.getWindow().getDecorView();
        assertEquals("Winter jacket", text(screen, R.id.product_name));
        assertEquals("2030-01-01 10:00:00", text(screen, R.id.date));
        assertEquals("L", text(screen, R.id.product_size));
        success.findViewById(R.id.purchase_history).performClick();
        Intent history = next(success);
        assertEquals(Main_Fragmenter.class.getName(), history.getComponent().getClassName());
        // The history button opens the main screen with fragment extra 5, the value the address
        // screens also send.
        assertEquals(5, history.getIntExtra("fragment", 0));
        success.findViewById(R.id.go_to_main_menu).performClick();
        Intent menu = next(success);
        assertEquals(Main_Fragmenter.class.getName(), menu.getComponent().getClassName());
        // The main-menu button sends no fragment extra at all.
        assertFalse(menu.hasExtra("fragment"));
        // A product without a size hides the size row.
        success = start(Buy_Ticket_Success.class, paid.putExtra("product_size", "0"));
        // A product_size of "0" counts as no size; the same intent is reused with only that extra
        // replaced.
        assertEquals(View.GONE, success.findViewById(R.id.isHemjee_layout).getVisibility());
    }
}
