/*
 * Hosts the app's main tab bar: each tab click swaps a fragment into `fragment_loader`, moves the
 * highlight underline and switches that tab's icon to its active image. Every tab first checks
 * connectivity and shows an offline toast instead when there is none. On start it shows the home
 * fragment, shows the saved avatar if a token is stored, and may jump to the login tab. It also
 * starts `Get_Notification` to fetch the unread badge count. The static fields `context`,
 * `notification_count`, `response`, `response_Data` and `client` are shared between the activity
 * and that static task, so `onCreate` must set them before the task runs.
 */
package mn.project.bidapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import mn.project.bidapp.Live_Fragment.Live_Fragment;
import mn.project.bidapp.Login_Fragment.Tab_Login;
import mn.project.bidapp.Main_Fragment.Tab_Home;
import mn.project.bidapp.MyBids.Tab_bid;
import mn.project.bidapp.Notification.NotificationActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Main_Fragmenter extends AppCompatActivity {

    private ImageView tab_notif,tab_user_logo,tab_winner,tab_home,tab_live;
    /**
     * Static so the static `Get_Notification` task can update the badge view; it is reassigned on
     * each `onCreate`.
     */
    private static TextView notification_count;
    /**
     * Set in `onCreate` and read by the listeners and by `Get_Notification`, which has no activity
     * reference of its own.
     */
    private static Context context;
    private CircleImageView tab_user;
    private LinearLayout tab_notif_linner,tab_user_linner,tab_winner_linner, tab_home_linner,tab_live_linner,menu_tab,menu_content;
    /**
     * Filled by `doInBackground` and read by `onPostExecute`, since the task's result type is
     * `Void`.
     */
    private static Response response;
    private static JSONObject json;
    private static String response_Data;
    private static OkHttpClient client;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragmenter);
        getSupportActionBar().hide();
        // Must come before any `Get_Notification` run, because that task reads preferences and
        // string resources through this field.
        context = Main_Fragmenter.this;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        tab_home_linner = findViewById(R.id.tab_home_liner);
        tab_winner_linner = findViewById(R.id.tab_winner_liner);
        tab_notif_linner = findViewById(R.id.tab_notif_linner);
        tab_user_linner = findViewById(R.id.tab_user_linner);
        tab_live_linner = findViewById(R.id.tab_live_linner);
        menu_tab = findViewById(R.id.menu_tab);
        menu_content = findViewById(R.id.menu_content);

        tab_live = findViewById(R.id.tab_live);
        tab_home = findViewById(R.id.tab_home);
        notification_count = findViewById(R.id.notification_count);
        tab_user = findViewById(R.id.tab_user);
        tab_winner = findViewById(R.id.tab_winner);
        tab_notif = findViewById(R.id.tab_notif);
        tab_user_logo = findViewById(R.id.tab_user_logo);

        loadFragment(new Tab_Home());
        tab_home.setImageResource(R.mipmap.ic_tab_home_active);

        tab_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(new CheckConnection().isNetworkConnected(context)) {
                    loadFragment(new Tab_Home());
                    // `clearRedLine` resets every icon to its inactive image, so the active icon
                    // has to be set after it, as on the next line.
                    clearRedLine(tab_home_linner);

                    tab_home.setImageResource(R.mipmap.ic_tab_home_active);
                }
                else{
                    Toast.makeText(context, context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                }
            }
        });
        tab_winner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(new CheckConnection().isNetworkConnected(context)) {
                    loadFragment(new Tab_bid());
                    clearRedLine(tab_winner_linner);
                    tab_winner.setImageResource(R.mipmap.ic_tab_winner_active);
                }
                else{
                    Toast.makeText(context, context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                }
            }
        });
        tab_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(new CheckConnection().isNetworkConnected(context)) {
                    loadFragment(new Live_Fragment());
                    clearRedLine(tab_live_linner);
                    tab_live.setImageResource(R.mipmap.ic_tab_live_active);
                }
                else{
                    Toast.makeText(context, context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                }
            }
        });
        tab_notif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(new CheckConnection().isNetworkConnected(context)) {
                    // A token equal to the empty default means no one is logged in, so the
                    // notifications screen is refused with a login toast.
                    if (!new Saved_Local_Data(context).getData().getString("token", "").equals("")) {
                        loadFragment(new NotificationActivity());
                        clearRedLine(tab_notif_linner);
                        // Opening the notifications screen hides the unread badge without asking
                        // the server again.
                        notification_count.setVisibility(View.GONE);
                        tab_notif.setImageResource(R.mipmap.ic_tab_notif_active);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_login), Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(context, context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                }
            }
        });
        tab_user_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(new CheckConnection().isNetworkConnected(context)){
                    loadFragment(new Tab_Login());
                    clearRedLine(tab_user_linner);
                    // The plain logo is tinted red only when no avatar is saved; `clearRedLine`
                    // also skips dimming it in that case.
                    if(new Saved_Local_Data(getApplicationContext()).getData().getString("avatar","").equals("")) {
                        tab_user_logo.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorDarkRed), PorterDuff.Mode.SRC_IN);
                    }
                }
                else{
                    Toast.makeText(context, context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                }
            }
        });
        tab_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(new CheckConnection().isNetworkConnected(context)) {
                    loadFragment(new Tab_Login());
                    clearRedLine(tab_user_linner);
                    if(new Saved_Local_Data(getApplicationContext()).getData().getString("avatar","").equals("")) {
                        tab_user.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorDarkRed), PorterDuff.Mode.SRC_IN);
                    }
                }
                else{
                    Toast.makeText(context, context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                }
            }
        });
        // With a stored token, the avatar is loaded from the server's `img/` path plus the saved
        // avatar file name, with a placeholder. The circular image then replaces the plain logo in
        // the tab bar.
        if(!new Saved_Local_Data(context).getData().getString("token","").equals("")){
            Glide.with(this)
                    .load(getString(R.string.server) + "img/" + new Saved_Local_Data(this).getData().getString("avatar", ""))
                    .placeholder(R.mipmap.img_placeholder_profile)
                    .into(tab_user);
            tab_user.setVisibility(View.VISIBLE);
            tab_user_logo.setVisibility(View.GONE);
        }
        // --------- Login menu call -----------
        Intent intent = getIntent();
        // The `fragment` extra defaults to 0; only the value 5 opens the login tab on start.
        int login = intent.getIntExtra("fragment",0);
        if(login == 5){
            loadFragment(new Tab_Login());
            clearRedLine(tab_user_linner);
        }
        // The badge is fetched only when online and logged in, because the request sends the
        // stored token as a Bearer credential.
        if(new CheckConnection().isNetworkConnected(getApplicationContext())) {
            if (!new Saved_Local_Data(context).getData().getString("token", "").equals("")) {
                new Get_Notification().execute();
            }
        }

    }

    /**
     * Hides all five underline layouts, puts the home, winner, notification and live icons back to
     * their inactive images, and dims the user images with a translucent grey filter. It then
     * shows only the `line` passed in. Callers set the active icon afterwards.
     */
    private void clearRedLine(LinearLayout line) {
        tab_home_linner.setVisibility(View.INVISIBLE);
        tab_winner_linner.setVisibility(View.INVISIBLE);
        tab_notif_linner.setVisibility(View.INVISIBLE);
        tab_user_linner.setVisibility(View.INVISIBLE);
        tab_live_linner.setVisibility(View.INVISIBLE);

        tab_home.setImageResource(R.mipmap.ic_tab_home);
        tab_winner.setImageResource(R.mipmap.ic_tab_winner);
        tab_notif.setImageResource(R.mipmap.ic_tab_notif);

        if(new Saved_Local_Data(this).getData().getString("avatar","").equals("")) {
            tab_user_logo.setColorFilter(Color.argb(40, 40, 40, 40));
        }
        tab_user.setColorFilter(Color.argb(40, 40, 40, 40));

        tab_live.setImageResource(R.mipmap.ic_tab_live);
        line.setVisibility(View.VISIBLE);
    }

    /**
     * `replace` removes whatever fragment is in `fragment_loader`. The transaction is not added to
     * the back stack, so Back does not return to the previous tab.
     */
    private void loadFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_loader,fragment);
        fragmentTransaction.commit();
    }

    /**
     * Static, so it holds no implicit reference to the activity; it reaches the UI only through
     * the static `context` and `notification_count`.
     */
    public static class Get_Notification extends AsyncTask<Void, Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SharedPreferences tokenGet = new Saved_Local_Data(context).getData();
            // The auth header is built from the saved token; `onCreate` starts this task only when
            // that token is non-empty.
            Request request = new Request.Builder()
                    .url(context.getResources().getString(R.string.server) + context.getString(R.string.api_notifications))
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + tokenGet.getString("token",null))
                    .build();

            // A new client is created on each run and kept in the shared static field.
            client = new OkHttpClient();
            try {
                // This blocks on the background thread. The body can be read only once, so it is
                // read here too and kept in response_Data. An IOException clears the response.
                response = client.newCall(request).execute();
                response_Data = response.body().string();
            } catch (IOException e) {
                response = null;
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            // The request or the body read failed
            if (response == null) {
                return;
            }
            try {
                // `onPostExecute` runs on the UI thread, so the badge view can be changed here
                // directly.
                int responseCode = response.code();
                if(responseCode == 200){
                    // Expects a body shaped like `{"success":{"badge":...}}`; a body without
                    // `success` leaves the badge as it is.
                    JSONObject main = new JSONObject(response_Data);
                    if(main.has("success")){
                        JSONObject success = main.getJSONObject("success");
                        String count = success.getString("badge");
                        // The badge value is compared as text: `"3"` shows the badge with 3, while
                        // `"0"` hides it.
                        if(!count.equals("0")){
                            notification_count.setVisibility(View.VISIBLE);
                            notification_count.setText(success.getString("badge"));
                        }
                        else{
                            notification_count.setVisibility(View.GONE);
                        }
                    }
                }
                else{
                    // Any status other than 200 is turned into a readable message by
                    // `Response_Code`, for example 401 gives the `response401` string.
                    Toast.makeText(context, new Response_Code().responseCode(responseCode,context), Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                // A malformed body or a missing `badge` field ends up here and leaves the badge
                // unchanged.
                e.printStackTrace();
            }
        }

    }
}
