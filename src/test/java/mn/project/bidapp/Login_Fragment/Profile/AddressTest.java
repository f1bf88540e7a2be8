/*
 * Tests the add-address and update-address screens: required fields, the country and city
 * spinners, where each screen goes after saving, and what the server then stores. Helpers fill the
 * four text fields, select a spinner entry by its label, and read the account's address list
 * straight from the API so the screen's result can be checked against stored data. The account
 * starts with one address, which is why the add test reads index 1 and then expects three entries,
 * while the update test still expects one.
 */
package mn.project.bidapp.Login_Fragment.Profile;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.MainActivity;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class AddressTest extends AppTest {
    /**
     * Types all four text fields in the form's order; an empty string leaves that field blank for
     * the required-field checks.
     */
    static void fill(View root, String title, String address, String apartment, String postalCode) {
        type(root, R.id.title, title);
        type(root, R.id.address, address);
        type(root, R.id.apartment, apartment);
        type(root, R.id.postal_code, postalCode);
    }

    static void choose(Spinner spinner, String item) throws Exception {
        // Scans every entry; a label that is not found leaves the selection unchanged, and the
        // assertion after settle() then fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        // settle() lets any work set off by the selection run before the selection is read back.
        settle();
        assertEquals(item, spinner.getSelectedItem());
    }

    static JSONArray addresses(String token) throws Exception {
        // Posts an empty JSON body with the token; the list sits under success.address, and
        // getJSONObject throws if the answer has no success object.
        return post("api/address", token, new JSONObject()).getJSONObject("success").getJSONArray("address");
    }

    @Test
    public void addAddressFromProfileThenFromCheckout() throws Exception {
        String token = login("john@example.com", "secret3").getString("token");
        MainActivity profile = start(MainActivity.class, intent(MainActivity.class));
        profile.findViewById(R.id.add_shipp).performClick();
        // The intent the profile screen started is launched as is, so the add screen gets exactly
        // the extras the profile screen set.
        Add_New_Address add = start(Add_New_Address.class, next(profile));
        View root = add.getWindow().getDecorView();
        assertEquals("Add address", text(root, R.id.tittle_header));
        assertEquals("", text(root, R.id.title));
        add.findViewById(R.id.btn_save).performClick();
        // Saving with every field empty stops at the title, the first required field.
        assertEquals("Please fill in this field", ((EditText) add.findViewById(R.id.title)).getError());

        choose(add.findViewById(R.id.country), "Japan");
        choose(add.findViewById(R.id.city), "Osaka");
        fill(root, "Office", "Umeda 1-2", "8", "530-0001");
        add.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "Done".equals(toast()));
        Intent opened = next(add);
        assertEquals(Main_Fragmenter.class.getName(), opened.getComponent().getClassName());
        // Saved from the profile, the screen opens Main_Fragmenter with the fragment extra 5.
        assertEquals(5, opened.getIntExtra("fragment", 0));
        // Index 1 is the new entry, since the list already held one address.
        JSONObject added = addresses(token).getJSONObject(1);
        assertEquals("Osaka", added.getString("city_name"));
        assertEquals("Umeda 1-2", added.getString("address"));

        // Opened from checkout (paying_address=1), it goes back there instead.
        add = start(Add_New_Address.class, intent(Add_New_Address.class).putExtra("paying_address", 1));
        // Only the country is chosen here; the city keeps whatever the spinner selects by default.
        choose(add.findViewById(R.id.country), "Mongolia");
        fill(add.getWindow().getDecorView(), "Dacha", "Zaisan 3", "1", "17000");
        add.findViewById(R.id.btn_save).performClick();
        // Opened with paying_address 1, the screen finishes instead of opening the main screen.
        waitFor(add::isFinishing);
        // Three entries: the one already stored plus the two added in this test.
        assertEquals(3, addresses(token).length());
    }

    @Test
    public void saveWithNoCountryListDoesNothing() throws Exception {
        // The server is stopped before the screen starts; saving then shows no toast and the
        // screen stays open.
        server.stop();
        Add_New_Address add = start(Add_New_Address.class, intent(Add_New_Address.class));
        fill(add.getWindow().getDecorView(), "Office", "Umeda 1-2", "8", "530-0001");
        add.findViewById(R.id.btn_save).performClick();
        settle();
        assertNull(toast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void updateAddressIsPrefilledChecksFieldsAndSaves() throws Exception {
        String token = login("john@example.com", "secret3").getString("token");
        JSONObject current = addresses(token).getJSONObject(0);
        // The screen receives the address id and the whole address as a JSON string, and must
        // prefill every field and both spinners from it.
        Update_Address update = start(Update_Address.class, intent(Update_Address.class)
                .putExtra("addressID", current.getString("id")).putExtra("currentAddress", current.toString()));
        View root = update.getWindow().getDecorView();
        Spinner country = update.findViewById(R.id.country), city = update.findViewById(R.id.city);
        assertEquals("Update address", text(root, R.id.tittle_header));
        assertEquals("Home", text(root, R.id.title));
        assertEquals("Gangnam-daero 100", text(root, R.id.address));
        assertEquals("1203", text(root, R.id.apartment));
        assertEquals("06000", text(root, R.id.postal_code));
        assertEquals("South Korea", country.getSelectedItem());
        assertEquals("Seoul", city.getSelectedItem());

        type(root, R.id.apartment, "");
        update.findViewById(R.id.btn_save).performClick();
        // The required-field checks run on update too, one field at a time, and nothing is sent
        // while a field is empty, so no toast appears.
        assertEquals("Please fill in this field", ((EditText) update.findViewById(R.id.apartment)).getError());
        type(root, R.id.apartment, "1204");
        type(root, R.id.postal_code, "");
        update.findViewById(R.id.btn_save).performClick();
        assertEquals("Please fill in this field", ((EditText) update.findViewById(R.id.postal_code)).getError());
        assertNull(toast());

        type(root, R.id.postal_code, "48000");
        choose(city, "Busan");
        update.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "Done".equals(toast()));
        // Like the add screen, a saved update opens the main screen with the fragment extra 5.
        assertEquals(5, next(update).getIntExtra("fragment", 0));
        JSONObject saved = addresses(token).getJSONObject(0);
        assertEquals("Busan", saved.getString("city_name"));
        assertEquals("1204", saved.getString("apartment"));
        assertEquals("48000", saved.getString("postal_code"));
        // The update edits the existing entry in place, so the count stays at one.
        assertEquals(1, addresses(token).length());
    }
}
