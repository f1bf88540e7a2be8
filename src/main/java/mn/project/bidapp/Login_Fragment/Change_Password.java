/*
 * Lets a logged-in user change the password. The save button checks the three fields in order,
 * builds the request into the static json and starts Save_Password. That task posts the request
 * with the stored token and shows the server's answer as a toast. The static json, response and
 * context link the click handler to the task, so json must be set before execute is called. On a
 * 200 reply the screen closes through onBackPressed with the slide animation; on any other code it
 * stays open for another try.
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
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the logged-in user's password, then closes on success.
 */
public class Change_Password extends AppCompatActivity {
    /**
     * Content type for the request body built in doInBackground.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static Context context;
    private static ProgressDialog mProgressDialog;
    private static Response response;
    /**
     * Outer request object {"data": "<inner JSON text>"}: the inner object is put in as a string,
     * not as a nested object.
     */
    private static JSONObject json;
    private EditText current_password, new_password, repeat_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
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
        current_password = findViewById(R.id.current_password);
        new_password = findViewById(R.id.new_password);
        repeat_password = findViewById(R.id.repeat_password);
        Button btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed, so a field holding only spaces counts as empty.
                String current = current_password.getText().toString().trim();
                String pass = new_password.getText().toString().trim();
                String pass_again = repeat_password.getText().toString().trim();
                // The checks run top to bottom and stop at the first failure, so only one field
                // shows an error at a time: current, then new, then repeat, then whether new and
                // repeat match.
                if (!current.isEmpty()) {
                    if (!pass.isEmpty()) {
                        if (!pass_again.isEmpty()) {
                            // The comparison runs after trimming, so "abc " and "abc" count as
                            // equal.
                            if (pass.equals(pass_again)) {
                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("current_password", current);
                                    data.put("new_password", pass);
                                    // For current "old1" and new "new2", the body sent is
                                    // {"data":"{\"current_password\":\"old1\",\"new_password\":\"new2\"}"}.
                                    json = new JSONObject();
                                    json.put("data", data.toString());
                                    new Save_Password().execute();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                repeat_password.setError(getString(R.string.response402));
                            }
                        } else {
                            repeat_password.setError(getString(R.string.responseEmpty));
                        }
                    } else {
                        new_password.setError(getString(R.string.responseEmpty));
                    }
                } else {
                    current_password.setError(getString(R.string.responseEmpty));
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

    private class Save_Password extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The stored token is passed as it is, so an empty string is passed when none is
            // stored.
            response = new Connection_Manager().execute(context.getResources().getString(R.string.server) + context.getString(R.string.api_change_password),
                    new Saved_Local_Data(context).getData().getString("token", ""), RequestBody.create(json.toString(), JSON));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            // With no reply, the screen stays open and no message is shown.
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
