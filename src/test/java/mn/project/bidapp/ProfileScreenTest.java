/*
 * Drives the profile tab and the profile screens against the server that AppTest runs, logged in
 * as one account the server answers with a known name, birthday and single address. The tests go
 * from the Tab_Profile fragment to the profile screen, which is MainActivity. From there they
 * cover its address list, the swipe menu on each row, the screens its buttons start, logout, and
 * Edit_Profile. To check a started screen, the tests read the intent the activity under test asked
 * for. Only the logout test goes on to start the next activity.
 */
package mn.project.bidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import mn.project.bidapp.Login_Fragment.Change_Password;
import mn.project.bidapp.Login_Fragment.Profile.Add_New_Address;
import mn.project.bidapp.Login_Fragment.Profile.Edit_Profile;
import mn.project.bidapp.Login_Fragment.Profile.Update_Address;
import mn.project.bidapp.Login_Fragment.Tab_Login;
import mn.project.bidapp.Login_Fragment.Tab_Profile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileScreenTest extends AppTest {
    /**
     * Gives only the target class name of the intent next returns, so it can be compared with
     * Class.getName() of the expected screen.
     */
    static String started(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    @Test
    public void profileTabShowsTheUserAndOpensTheProfileScreen() throws Exception {
        login("bat@example.com", "secret1");
        // The user tab swaps Tab_Profile into fragment_loader once logged in, and settle lets that
        // swap run before the fragment is checked.
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        main.findViewById(R.id.tab_user).performClick();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_loader) instanceof Tab_Profile);
        assertEquals("Бат-Эрдэнэ", text(main.getWindow().getDecorView(), R.id.user_name));
        main.findViewById(R.id.my_profile).performClick();
        assertEquals(MainActivity.class.getName(), started(main));
    }

    @Test
    @Config(qualifiers = "h640dp") // legacy graphics measure text taller: room for the address list
    public void profileScreenShowsUserAndAddressesAndLogsOut() throws Exception {
        login("bat@example.com", "secret1");
        MainActivity profile = start(MainActivity.class, intent(MainActivity.class));
        View root = profile.getWindow().getDecorView();
        assertEquals("Бат-Эрдэнэ", text(root, R.id.user_name));
        assertEquals("bat@example.com", text(root, R.id.user_email));
        assertEquals("1990-05-12", text(root, R.id.user_birthday));
        ListView addresses = profile.findViewById(R.id.rv_address);
        // The addresses arrive from the server after the screen starts, so the test waits for an
        // adapter holding exactly the account's one address.
        waitFor(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the list lays out its row
        View row = addresses.getChildAt(0);
        assertEquals("Гэр", text(row, R.id.add_title));
        // The row's address line joins the stored fields, the title among them, with commas into
        // one string.
        assertEquals("Peace avenue 12, 45, Гэр, Ulaanbaatar, Mongolia 14200", text(row, R.id.add_address));

        addresses.performItemClick(row, 0, 0);
        // Tapping the row starts Update_Address, with the whole address passed as a JSON string
        // under currentAddress.
        Intent edit = next(profile);
        assertEquals(Update_Address.class.getName(), edit.getComponent().getClassName());
        assertEquals("Peace avenue 12", new JSONObject(edit.getStringExtra("currentAddress")).getString("address"));
        profile.findViewById(R.id.change_password).performClick();
        assertEquals(Change_Password.class.getName(), started(profile));
        profile.findViewById(R.id.add_shipp).performClick();
        assertEquals(Add_New_Address.class.getName(), started(profile));
        profile.findViewById(R.id.edit_profile).performClick();
        assertEquals(Edit_Profile.class.getName(), started(profile));

        // The swipe menu's buttons sit beside the row's content: like, then delete.
        ((ViewGroup) row).getChildAt(1).performClick();
        assertEquals("Like button press", toast());
        ((ViewGroup) row).getChildAt(2).performClick();
        // Delete needs settle before its toast and the empty adapter are checked, unlike like,
        // whose toast is read at once.
        settle();
        assertEquals("Item deleted", toast());
        assertEquals(0, addresses.getAdapter().getCount());

        profile.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The fallback x tells a value set to an empty string apart from a removed key: after
        // logout, token and email both read as empty strings.
        assertEquals("", new Saved_Local_Data(profile).getData().getString("token", "x"));
        assertEquals("", new Saved_Local_Data(profile).getData().getString("email", "x"));
        // Logout starts Main_Fragmenter, which without a login shows Tab_Login in place of the
        // profile.
        Main_Fragmenter main = start(Main_Fragmenter.class, next(profile));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_loader) instanceof Tab_Login);
        assertNotNull(main.findViewById(R.id.btn_login));
    }

    @Test
    public void profileScreenShowsTheUserWhenTheServerCannotBeReached() throws Exception {
        login("bat@example.com", "secret1");
        // Stopping the server after login leaves the saved user data but makes the address fetch
        // fail, so the name still shows and the list never gets an adapter.
        server.stop();
        MainActivity profile = start(MainActivity.class, intent(MainActivity.class));
        assertEquals("Бат-Эрдэнэ", text(profile.getWindow().getDecorView(), R.id.user_name));
        assertNull(((ListView) profile.findViewById(R.id.rv_address)).getAdapter());
    }

    @Test
    public void editProfileStoresTheNewDataAndReopensTheProfile() throws Exception {
        login("bat@example.com", "secret1");
        Edit_Profile edit = start(Edit_Profile.class, intent(Edit_Profile.class));
        View root = edit.getWindow().getDecorView();
        assertEquals("Бат-Эрдэнэ", text(root, R.id.name));
        assertEquals("1990-05-12", text(root, R.id.birthday));
        type(root, R.id.name, "Bat");
        type(root, R.id.birthday, "1990-06-01");
        edit.findViewById(R.id.btn_save).performClick();
        // The save waits for the server reply, after which the activity finishes and starts the
        // profile screen again.
        waitFor(edit::isFinishing);
        assertEquals("Done", toast());
        assertEquals(MainActivity.class.getName(), started(edit));
        assertEquals("Bat", new Saved_Local_Data(edit).getData().getString("name", ""));
        assertEquals("1990-06-01", new Saved_Local_Data(edit).getData().getString("birthday", ""));
        // A fresh login against the server returns the new name, so the change was stored there
        // and not only in Saved_Local_Data.
        assertEquals("Bat", post("api/login", null, new JSONObject().put("email", "bat@example.com").put("password", "secret1"))
                .getJSONObject("success").getJSONObject("user").getString("name"));
    }
}
