/*
 * Tests the forgot-password and change-password screens against the test server: each field's
 * error in order, the server's answers shown as toasts, and whether the activity finishes.
 * canLogIn posts straight to the log-in API, so the test can confirm which password the server now
 * accepts for an account, apart from anything the screens show.
 */
package mn.project.bidapp.Login_Fragment;

import android.view.View;
import android.widget.EditText;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.R;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PasswordTest extends AppTest {
    static boolean canLogIn(String email, String password) throws Exception {
        // No token is sent; a response holding a success key counts as a log-in, any other
        // response as a failure.
        return post("api/login", null, new JSONObject().put("email", email).put("password", password)).has("success");
    }

    @Test
    public void forgotPasswordSendsANewOneToAKnownEmail() throws Exception {
        Forgot_Password screen = start(Forgot_Password.class, intent(Forgot_Password.class));
        View send = screen.findViewById(R.id.btn_send);
        send.performClick();
        assertEquals("Empty or invalid data", ((EditText) screen.findViewById(R.id.email)).getError());

        type(screen.getWindow().getDecorView(), R.id.email, "nobody@example.com");
        send.performClick();
        waitFor(() -> "Nothing found".equals(toast()));
        // An unknown e-mail shows a toast but leaves the screen open.
        assertFalse(screen.isFinishing());

        type(screen.getWindow().getDecorView(), R.id.email, "saraa@example.com");
        send.performClick();
        waitFor(screen::isFinishing);
        assertEquals("Done", toast());
        // A new password was sent, so the old one no longer logs in.
        assertFalse(canLogIn("saraa@example.com", "secret2"));
    }

    @Test
    public void changePasswordChecksFieldsAndCurrentPassword() throws Exception {
        login("john@example.com", "secret3");
        Change_Password screen = start(Change_Password.class, intent(Change_Password.class));
        View root = screen.getWindow().getDecorView();
        View save = screen.findViewById(R.id.btn_save);
        save.performClick();
        assertEquals("Empty or invalid data", ((EditText) screen.findViewById(R.id.current_password)).getError());
        type(root, R.id.current_password, "secret0");
        save.performClick();
        assertEquals("Empty or invalid data", ((EditText) screen.findViewById(R.id.new_password)).getError());
        type(root, R.id.new_password, "better4");
        save.performClick();
        assertEquals("Empty or invalid data", ((EditText) screen.findViewById(R.id.repeat_password)).getError());
        type(root, R.id.repeat_password, "better5");
        save.performClick();
        // Mismatching new and repeat passwords are caught on the device and reported on the repeat
        // field, before any request.
        assertEquals("Passwords do not match", ((EditText) screen.findViewById(R.id.repeat_password)).getError());

        // A wrong current password: the server's 401, and nothing changes.
        type(root, R.id.repeat_password, "better4");
        save.performClick();
        waitFor(() -> "Not authorized. Please log in again.".equals(toast()));
        assertFalse(screen.isFinishing());
        // After the refused change the account still accepts its old password.
        assertTrue(canLogIn("john@example.com", "secret3"));

        type(root, R.id.current_password, "secret3");
        save.performClick();
        waitFor(screen::isFinishing);
        assertEquals("Done", toast());
        assertTrue(canLogIn("john@example.com", "better4"));
    }
}
