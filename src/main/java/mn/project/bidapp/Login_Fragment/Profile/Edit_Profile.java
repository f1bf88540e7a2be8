/*
 * Edits the user's name and birthday. onCreate fills the two fields from the stored user data, and
 * the save button wraps the trimmed values into the static json and starts Update_Profile. That
 * task posts them with the stored token. On a 200 reply, the returned success object is stored
 * through Saved_Local_Data and MainActivity is started again; other codes only show a toast. The
 * static fields carry the request and reply between the click handler, the background step and
 * onPostExecute.
 */
package mn.project.bidapp.Login_Fragment.Profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.MainActivity;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the stored name and birthday. On success the returned user is stored and the profile
 * screen is opened again, so it shows the new values.
 */
public class Edit_Profile extends AppCompatActivity {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static Context context;
    private static ProgressDialog mProgressDialog;
    private static Response response;
    private static JSONObject json;
    private EditText name, birthday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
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
        // Missing entries show as empty fields.
        SharedPreferences data = new Saved_Local_Data(context).getData();
        name = findViewById(R.id.name);
        name.setText(data.getString("name", ""));
        birthday = findViewById(R.id.birthday);
        birthday.setText(data.getString("birthday", ""));
        Button btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No field is checked before sending, so blank values go out as empty strings.
                try {
                    JSONObject user = new JSONObject();
                    user.put("name", name.getText().toString().trim());
                    user.put("birthday", birthday.getText().toString().trim());
                    json = new JSONObject();
                    // Body shape {"data":"{\"name\":\"...\",\"birthday\":\"...\"}"}, with the
                    // inner object as text; the birthday is sent exactly as typed.
                    json.put("data", user.toString());
                    new Update_Profile().execute();
                } catch (JSONException e) {
                    e.printStackTrace();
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

    private class Update_Profile extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the static context set in onCreate.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            response = new Connection_Manager().execute(context.getResources().getString(R.string.server) + context.getString(R.string.api_update_profile),
                    new Saved_Local_Data(context).getData().getString("token", ""), RequestBody.create(json.toString(), JSON));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            if (response == null) {
                return;
            }
            int responseCode = response.code();
            // The toast is shown for every code, before the 200 body is parsed.
            Toast.makeText(context, new Response_Code().responseCode(responseCode, context), Toast.LENGTH_LONG).show();
            if (responseCode == 200) {
                try {
                    // If the body fails to parse or read, the screen stays open after the toast
                    // and nothing is stored.
                    JSONObject success = new JSONObject(response.body().string()).getJSONObject("success");
                    // The token is not sent back, so the stored one is kept.
                    new Saved_Local_Data(context).setDataLogin(success, false);
                    // CLEAR_TOP finishes the old profile screen and this one, and a new profile
                    // screen reads the stored data again.
                    startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    // finish and the animation run after startActivity, so this screen leaves with
                    // the same slide as the back button.
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
