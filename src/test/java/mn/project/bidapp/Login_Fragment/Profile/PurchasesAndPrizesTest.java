/*
 * Checks the profile's purchase-history and prize lists against the data the server returns for
 * the same account. Each test logs in through the API and fetches the expected JSON itself, then
 * opens the User tab and compares list rows, and the purchase detail screen, with those values.
 * profile() waits until both ListViews have at least one child, because rows are read with
 * getChildAt, which returns only views already laid out.
 */
package mn.project.bidapp.Login_Fragment.Profile;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Login_Fragment.Profile.Purchase.Purchase_Detail_Activity;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PurchasesAndPrizesTest extends AppTest {
    /** Starts the main screen of the logged-in user and opens the User tab: the profile with its two lists. */
    private static Main_Fragmenter profile() throws Exception {
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        main.findViewById(R.id.tab_user).performClick();
        waitFor(() -> main.findViewById(R.id.lv_my_purchase) != null && main.findViewById(R.id.lv_my_prizes) != null
                && ((ListView) main.findViewById(R.id.lv_my_purchase)).getChildCount() > 0
                && ((ListView) main.findViewById(R.id.lv_my_prizes)).getChildCount() > 0);
        return main;
    }

    @Test
    public void purchaseHistoryAndOnePurchaseWithItsTicketCodes() throws Exception {
        String token = login("bat@example.com", "secret1").getString("token");
        // Purchases come grouped by day, each day holding its own products array; the first
        // product of the first day is expected as the top row.
        JSONArray days = post("api/purchases", token, new JSONObject()).getJSONObject("success").getJSONArray("products");
        JSONObject newest = days.getJSONObject(0).getJSONArray("products").getJSONObject(0);
        Main_Fragmenter main = profile();
        ListView purchases = main.findViewById(R.id.lv_my_purchase);
        int rows = 0;
        // The ListView flattens the groups, so its count is the sum of every day's product count:
        // days of 2 and 3 products give 5 rows.
        for (int i = 0; i < days.length(); i++) rows += days.getJSONObject(i).getJSONArray("products").length();
        assertEquals(rows, purchases.getCount());
        View first = purchases.getChildAt(0);
        // The first row starts a day, so its date header is visible and carries that day's
        // title_en.
        assertEquals(View.VISIBLE, first.findViewById(R.id.tittle_layout).getVisibility());
        assertEquals(days.getJSONObject(0).getString("title_en"), text(first, R.id.title_date));
        assertEquals(newest.getString("title_en"), text(first, R.id.tv_title));
        // The price is the integer amount followed directly by the tugrik sign U+20AE, with no
        // space.
        assertEquals(newest.getInt("amount") + "\u20ae", text(first, R.id.tv_price));
        assertEquals(newest.getString("paid_date"), text(first, R.id.tv_date));

        // Passes the row view, position 0 and its id, so the list's item click listener runs as on
        // a tap.
        purchases.performItemClick(first, 0, purchases.getItemIdAtPosition(0));
        Intent detail = next(main);
        assertEquals(Purchase_Detail_Activity.class.getName(), detail.getComponent().getClassName());
        Purchase_Detail_Activity shown = start(Purchase_Detail_Activity.class, detail);
        View screen = shown.getWindow().getDecorView();
        assertEquals(newest.getString("title_en"), text(screen, R.id.tittle));
        assertEquals("#" + newest.getString("invoice_id"), text(screen, R.id.order_id));
        assertEquals(newest.getString("address"), text(screen, R.id.shipping_address));
        JSONArray tickets = newest.getJSONArray("tickets");
        // The count is shown in parentheses, for example (3) for three tickets.
        assertEquals("(" + tickets.length() + ")", text(screen, R.id.ticket_count));
        RecyclerView codes = shown.findViewById(R.id.tickets);
        assertEquals(tickets.length(), codes.getAdapter().getItemCount());
        // Each code row reads the tickets string, a space, then the ticket's code.
        assertEquals(shown.getString(R.string.tickets) + " " + tickets.getJSONObject(0).getString("code"), text(codes.getChildAt(0), R.id.ticket_name));
    }

    @Test
    public void purchasesAndPrizesOfflineSaySo() throws Exception {
        login("bat@example.com", "secret1");
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        // The server is stopped after the main screen starts but before the User tab opens, so it
        // is the profile's requests that fail.
        server.stop();
        main.findViewById(R.id.tab_user).performClick();
        settle();
        assertEquals("No internet connection", toast());
    }

    @Test
    public void myPrizes() throws Exception {
        String token = login("bat@example.com", "secret1").getString("token");
        JSONArray prizes = post("api/prizes", token, new JSONObject()).getJSONObject("success").getJSONArray("products");
        Main_Fragmenter main = profile();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        settle();
        ListView list = main.findViewById(R.id.lv_my_prizes);
        assertEquals(prizes.length(), list.getCount());
        assertEquals(prizes.getJSONObject(0).getString("title"), text(list.getChildAt(0), R.id.name));
        // The row shows only the first ten characters of lottery_date.
        assertEquals(prizes.getJSONObject(0).getString("lottery_date").substring(0, 10), text(list.getChildAt(0), R.id.date));
    }
}
