/*
 * Checks that Response_Code.responseCode turns each status code it maps into its English message,
 * read through the application Context the Robolectric runner supplies.
 */
package mn.project.bidapp;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ResponseCodeTest {
    @Test
    public void eachMappedCodeHasItsMessageAndAnyOtherTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        Response_Code codes = new Response_Code();
        assertEquals("Done", codes.responseCode(200, context));
        assertEquals("Not authorized. Please log in again.", codes.responseCode(401, context));
        assertEquals("Passwords do not match", codes.responseCode(402, context));
        assertEquals("Nothing found", codes.responseCode(404, context));
        assertEquals("The data is not valid", codes.responseCode(422, context));
        assertEquals("Server error. Please try again later.", codes.responseCode(500, context));
        // 403 and 0 stand for codes outside the mapping, and both get the same default message.
        assertEquals("Empty or invalid data", codes.responseCode(403, context));
        assertEquals("Empty or invalid data", codes.responseCode(0, context));
    }
}
