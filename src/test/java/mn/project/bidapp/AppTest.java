/*
 * Base class for the app's Robolectric tests. Before each test it starts a StubServer on the port
 * of the app's server string. Its helpers drive activities, wait for the app's AsyncTasks by
 * idling the main looper, and read toasts and text. login and post call the stub server directly
 * with OkHttp, in the same {"data": "<json text>"} shape the app sends. This lets tests set up
 * server state and a stored session without going through the screens.
 */
package mn.project.bidapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stub server on the app's port, waiting for the app's AsyncTasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The app's server string, which the stub server answers. */
    protected static final String SERVER = RuntimeEnvironment.getApplication().getString(R.string.server);
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Only the port is taken from the server string, so the app's own requests reach the stub.
        server = StubServer.start(Uri.parse(SERVER).getPort());
    }

    /** Runs the main looper until the condition holds: the AsyncTasks reach the server on their own threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds. It checks about every 10 ms and runs queued main-thread work
        // between checks, so each task's onPostExecute can run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the pending requests answer: idles the main looper for a while. */
    protected static void settle() throws InterruptedException {
        // 40 rounds of idling, each followed by a 10 ms sleep, so at least 400 ms in all with no
        // condition to end early.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) throws InterruptedException {
        // setup takes the activity through create, start and resume, so any task started in
        // onCreate is already running when settle begins.
        T shown = Robolectric.buildActivity(activity, intent).setup().get();
        settle();
        return shown;
    }

    /** What a pull on the screen's list does: the spinner shows and its listener runs. */
    protected static void refresh(Activity activity) throws Exception {
        SwipeRefreshLayout refresher = activity.findViewById(R.id.referesher);
        refresher.setRefreshing(true);
        // The listener is read from the private field mListener by reflection, so this helper
        // breaks if the library renames that field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
    }

    protected static Intent intent(Class<?> activity) {
        return new Intent(RuntimeEnvironment.getApplication(), activity);
    }

    /** The next activity the given one started, or null. */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs a seed user in with the server, stored as the app stores it. */
    protected static JSONObject login(String email, String password) throws Exception {
        JSONObject success = post("api/login", null, new JSONObject().put("email", email).put("password", password))
                .getJSONObject("success");
        // Stores the reply with true, so the screens afterwards read a stored session just as
        // after a log-in in the app.
        new Saved_Local_Data(RuntimeEnvironment.getApplication()).setDataLogin(success, true);
        return success;
    }

    /** Calls the stub server the way the app does: {"data": "<json text>"}, with a bearer token if given. */
    protected static JSONObject post(String path, String token, JSONObject data) throws Exception {
        Request.Builder request = new Request.Builder().url(SERVER + path)
                .post(RequestBody.create(new JSONObject().put("data", data.toString()).toString(),
                        MediaType.get("application/json; charset=utf-8")));
        // Without a token, no Authorization header is sent.
        if (token != null) request.header("Authorization", "Bearer " + token);
        // try-with-resources closes the response after its body has been read.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }
}
