/*
 * Sends a password reset request for an e-mail. The send button checks that the field is not
 * blank, wraps the e-mail into the static json and starts Send_Email. That task posts the request
 * without a token and shows the server's answer as a toast. The static json, response and context
 * carry data from the click handler to the task, and from its background step to onPostExecute. A
 * 200 reply closes the screen with the slide animation; other codes leave it open.
 */
package mn.project.bidapp.Login_Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send a password reset to the given e-mail, then closes on success.
 */
public class Forgot_Password extends AppCompatActivity {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static Context context;
    private static ProgressDialog mProgressDialog;
    private static Response response;
    /**
     * Shape {"data": "<inner JSON text>"}, with the inner {"email": ...} object put in as a string
     * rather than nested.
     */
    private static JSONObject json;
    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        getSupportActionBar().hide();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        context = this;
        Toolbar btn_back = findViewById(R.id.btn_back);
        btn_back.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        email = findViewById(R.id.email);
        Button btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a field of spaces counts as empty; the address format is not
                // checked here.
                String email_txt = email.getText().toString().trim();
                if (!email_txt.isEmpty()) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("email", email_txt);
                        json = new JSONObject();
                        json.put("data", data.toString());
                        new Send_Email().execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    email.setError(getString(R.string.responseEmpty));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private class Send_Email extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            // Not cancellable, so the dialog stays up until the reply arrives.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The token argument is null and nothing stored is read, so this request does not
            // depend on a log-in.
            response = new Connection_Manager().execute(context.getResources().getString(R.string.server) + context.getString(R.string.api_forgot_password), null, RequestBody.create(json.toString(), JSON));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            if (response == null) {
                return;
            }
            // The toast is shown for every code, 200 included, before deciding whether to close.
            Toast.makeText(context, new Response_Code().responseCode(response.code(), context), Toast.LENGTH_LONG).show();
            if (response.code() == 200) {
                onBackPressed();
            }
        }
    }
}
