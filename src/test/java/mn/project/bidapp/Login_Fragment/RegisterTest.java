/*
 * Walks the sign-up form reached from the log-in fragment: behaviour with no server, field checks
 * in order, the terms dialog, a refused e-mail, a sign-up that ends on the profile, and sign-ups
 * whose form or app is left while the request runs. It reuses userTab, shows and prefs from
 * LoginTest, so it relies on the same token-based tab choice and the same preferences store. fill
 * enters an e-mail with a matching password pair, so only the e-mail varies between sign-ups.
 */
package mn.project.bidapp.Login_Fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;
import mn.project.bidapp.Saved_Local_Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static mn.project.bidapp.Login_Fragment.LoginTest.prefs;
import static mn.project.bidapp.Login_Fragment.LoginTest.shows;
import static mn.project.bidapp.Login_Fragment.LoginTest.userTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class RegisterTest extends AppTest {
    static CharSequence error(Main_Fragmenter main, int id) {
        // Returns null when the field has no error, so an assertEquals against a message fails
        // with a clear mismatch.
        return ((EditText) main.findViewById(id)).getError();
    }

    @Test
    public void registerChecksFieldsShowsTermsAndThenTheProfile() throws Exception {
        Main_Fragmenter main = userTab();
        // With the server out of reach, the terms and the sign-up say so, and the terms link waits.
        server.stop();
        main.findViewById(R.id.signup).performClick();
        settle();
        assertEquals("No internet connection", toast());
        main.findViewById(R.id.privacy_short).performClick();
        fill(main, "tuya@example.com");
        // The earlier toast is cleared, so the wait below can only succeed on a toast raised by
        // this sign-up attempt.
        ShadowToast.reset();
        main.findViewById(R.id.btn_sign_up).performClick();
        waitFor(() -> "No internet connection".equals(toast()));
        startServer();
        // Goes back to the log-in form, then reopens sign-up with the server running again.
        main.findViewById(R.id.tv_login).performClick();
        settle();

        main.findViewById(R.id.signup).performClick();
        settle();
        View root = main.getWindow().getDecorView();
        View signUp = main.findViewById(R.id.btn_sign_up);
        signUp.performClick();
        assertEquals("Empty or invalid data", error(main, R.id.tv_email_add));
        type(root, R.id.tv_email_add, "bat@example.com");
        signUp.performClick();
        assertEquals("Empty or invalid data", error(main, R.id.tv_pass));
        type(root, R.id.tv_pass, "pass12");
        signUp.performClick();
        assertEquals("Empty or invalid data", error(main, R.id.tv_pass_again));
        type(root, R.id.tv_pass_again, "pass13");
        signUp.performClick();
        // The mismatch is reported on the repeat field, with no request made.
        assertEquals("Passwords do not match", error(main, R.id.tv_pass_again));

        main.findViewById(R.id.privacy_short).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        // The dialog is taken as the latest one ShadowDialog saw, and its terms text must contain
        // the expected sentence.
        assertTrue(text(terms.getWindow().getDecorView(), R.id.terms).contains("We never give your data to third parties."));
        terms.findViewById(R.id.agree).performClick();
        assertFalse(terms.isShowing());

        // An e-mail already registered is refused.
        type(root, R.id.tv_pass_again, "pass12");
        signUp.performClick();
        waitFor(() -> "The data is not valid".equals(toast()));
        // A refused sign-up stores no token.
        assertEquals("", prefs().getString("token", ""));

        type(root, R.id.tv_email_add, "tuya@example.com");
        signUp.performClick();
        waitFor(() -> shows(main, Tab_Profile.class));
        settle();
        assertEquals("Done", toast());
        assertNotEquals("", prefs().getString("token", ""));
        // After sign-up the profile's user_name shows the e-mail used to register.
        assertEquals("tuya@example.com", text(root, R.id.user_name));

        // Leaving the screen, or the app, while signing up: the user is still registered.
        for (boolean leaveApp : new boolean[] {false, true}) {
            new Saved_Local_Data(main).setDataClear();
            // An ActivityController is kept so the loop can drive the lifecycle itself instead of
            // going through start().
            ActivityController<Main_Fragmenter> shown = Robolectric.buildActivity(Main_Fragmenter.class).setup();
            Main_Fragmenter again = shown.get();
            again.findViewById(R.id.tab_user_logo).performClick();
            settle();
            again.findViewById(R.id.signup).performClick();
            settle();
            fill(again, leaveApp ? "saran@example.com" : "oyun@example.com");
            again.findViewById(R.id.btn_sign_up).performClick();
            // With leaveApp the activity is paused, saves its state and stops right after the
            // request goes out; otherwise the user leaves the form through tv_login.
            if (leaveApp) shown.pause().saveInstanceState(new Bundle()).stop();
            else again.findViewById(R.id.tv_login).performClick();
            // Either way a token must still reach the preferences, so the sign-up result is stored
            // even when the form that sent it is gone.
            waitFor(() -> !prefs().getString("token", "").isEmpty());
            settle();
        }
    }

    private static void fill(Main_Fragmenter main, String email) {
        View root = main.getWindow().getDecorView();
        type(root, R.id.tv_email_add, email);
        type(root, R.id.tv_pass, "pass12");
        type(root, R.id.tv_pass_again, "pass12");
    }
}
