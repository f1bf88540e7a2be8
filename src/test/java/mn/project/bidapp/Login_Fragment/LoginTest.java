/*
 * Drives the log-in fragment behind the User tab through e-mail log-in, social sign-in and the FAQ
 * tab, and checks what the app keeps in its shared preferences after each step. userTab, shows and
 * prefs are static helpers that RegisterTest also imports, so changing them changes both classes.
 * Each test starts a fresh Main_Fragmenter, clicks the tab that matches the stored token, acts on
 * the log-in form, then waits for Tab_Profile to replace it in fragment_loader. The Firebase user
 * is set directly through signInForTest and cleared after every test.
 */
package mn.project.bidapp.Login_Fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;
import mn.project.bidapp.Saved_Local_Data;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {
    /**
     * Clears the signed-in Firebase user after each test, so a user set by social() does not carry
     * into the next test.
     */
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signInForTest(null);
    }

    /** The main screen with its User tab open, as a user opens it. */
    static Main_Fragmenter userTab() throws Exception {
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        // An empty stored token, including a missing key through the empty default, makes this
        // click tab_user_logo; with a token it clicks tab_user instead.
        main.findViewById(new Saved_Local_Data(main).getData().getString("token", "").isEmpty()
                ? R.id.tab_user_logo : R.id.tab_user).performClick();
        settle();
        return main;
    }

    static boolean shows(Main_Fragmenter main, Class<?> fragment) {
        // isInstance is false for a null fragment, so this reads as "not yet" while
        // fragment_loader is still empty.
        return fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_loader));
    }

    static SharedPreferences prefs() {
        // Built on the application rather than an activity, so the values can still be read after
        // the activity that wrote them is gone.
        return new Saved_Local_Data(org.robolectric.RuntimeEnvironment.getApplication()).getData();
    }

    @Test
    public void emailLoginChecksFieldsAndPasswordThenShowsProfile() throws Exception {
        Main_Fragmenter main = userTab();
        View root = main.getWindow().getDecorView();
        View login = main.findViewById(R.id.btn_login);
        login.performClick();
        // Fields are checked one at a time: with both empty only the user name error is asserted,
        // and the password error is asserted only once the name is filled.
        assertEquals("Empty or invalid data", ((EditText) main.findViewById(R.id.user_name)).getError());
        // The address is typed with spaces around it and is later stored without them, so the app
        // trims the input before using it.
        type(root, R.id.user_name, " bat@example.com ");
        login.performClick();
        assertEquals("Empty or invalid data", ((EditText) main.findViewById(R.id.user_password)).getError());

        type(root, R.id.user_password, "wrong");
        login.performClick();
        waitFor(() -> "Wrong email or password".equals(toast()));
        // A refused log-in must leave the stored token empty.
        assertEquals("", prefs().getString("token", ""));
        // With the server out of reach, the log-in says so.
        server.stop();
        login.performClick();
        waitFor(() -> "No internet connection".equals(toast()));
        // The server is started again before the right password is tried, since every later step
        // needs it.
        startServer();

        type(root, R.id.user_password, "secret1");
        login.performClick();
        waitFor(() -> shows(main, Tab_Profile.class));
        assertEquals("bat@example.com", prefs().getString("email", ""));
        assertEquals("1990-05-12", prefs().getString("birthday", ""));
        // Only that some token was stored is checked, not its value.
        assertNotEquals("", prefs().getString("token", ""));
        settle();
        assertEquals("Бат-Эрдэнэ", text(root, R.id.user_name));
        // The push token was accepted by the server (SaveToken's 200), then the main screen restarts.
        Intent restart = next(main);
        assertEquals(Main_Fragmenter.class.getName(), restart.getComponent().getClassName());
        // The restart carries login_social set to true even after an e-mail log-in.
        assertTrue(restart.getBooleanExtra("login_social", false));
    }

    /** Signs in through the stand-in provider behind the given button; its sign-in screen answers RESULT_OK. */
    static void social(Main_Fragmenter main, int button, FirebaseUser user) {
        // Clicking the provider button starts a sign-in activity; next() takes its intent so the
        // same intent can be answered below.
        main.findViewById(button).performClick();
        Intent signIn = next(main);
        // The Firebase user is set before the result arrives, so the result handler finds it as
        // the current user.
        FirebaseAuth.getInstance().signInForTest(user);
        // Delivers RESULT_OK with an empty data intent to the captured sign-in request, as if the
        // provider's own screen had returned.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void socialSignInRegistersNewUserLogsInKnownOneRefusesPasswordAccount() throws Exception {
        Main_Fragmenter main = userTab();
        social(main, R.id.btn_gmail, new FirebaseUser("nara@example.com", "g-77", "Nara", null));
        waitFor(() -> shows(main, Tab_Profile.class));
        settle();
        assertEquals("Nara", text(main.getWindow().getDecorView(), R.id.user_name));
        assertEquals("Nara", prefs().getString("name", ""));
        String id = prefs().getString("id", ""), token = prefs().getString("token", "");
        assertNotEquals("", token);

        // The same account again: the server answers 422 (already registered), so the app logs in.
        new Saved_Local_Data(main).setDataClear();
        // Clearing the stored data empties the token, so userTab() on the new screen clicks
        // tab_user_logo and the log-in form shows again.
        Main_Fragmenter again = userTab();
        social(again, R.id.btn_facebook, new FirebaseUser("nara@example.com", "g-77", null, null));
        waitFor(() -> shows(again, Tab_Profile.class));
        // The second sign-in reuses the same uid and e-mail through the other button, so the
        // stored id must match the first while the token must be new.
        assertEquals(id, prefs().getString("id", ""));
        assertNotEquals("", prefs().getString("token", ""));
        assertNotEquals(token, prefs().getString("token", ""));
        // This FirebaseUser has a null name, yet a displayName is still stored.
        assertEquals("nara", prefs().getString("displayName", ""));

        // An account that has a password refuses the provider's uid; the next log-in shows its own name.
        new Saved_Local_Data(main).setDataClear();
        Main_Fragmenter refused = userTab();
        // This e-mail belongs to an account that already has a password, so the provider's uid is
        // refused and no token is stored.
        social(refused, R.id.btn_gmail, new FirebaseUser("bat@example.com", "g-1", "Bat G", null));
        waitFor(() -> "Wrong email or password".equals(toast()));
        assertEquals("", prefs().getString("token", ""));
        View root = refused.getWindow().getDecorView();
        // The same screen is reused for an e-mail log-in with another account, showing that the
        // refused attempt left the form usable.
        type(root, R.id.user_name, "saraa@example.com");
        type(root, R.id.user_password, "secret2");
        refused.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shows(refused, Tab_Profile.class));
        settle();
        assertEquals("Сараа", text(root, R.id.user_name));
    }

    @Test
    public void faqIsTheSecondTab() throws Exception {
        Main_Fragmenter main = userTab();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        // The FAQ text can arrive after the view exists, so the wait checks both the view and its
        // content.
        waitFor(() -> main.findViewById(R.id.faq) != null
                && text(main.getWindow().getDecorView(), R.id.faq).contains("How do I buy a ticket?"));
        assertTrue(main.findViewById(R.id.faq).isShown());
    }
}
