/*
 * Shows one of the user's lottery tickets: the product picture and name, the user's paid orders
 * with their ticket codes, and a countdown to the draw that turns into a closed or winner panel.
 * onCreate reads all product and order data from Intent extras into static fields, sizes the
 * layout from half the screen width, and hands the orders array to
 * Ticket_Detail_Activity_My_Adapter. The countdown is a CountDownTimer that re-reads the clock
 * each second until the draw passes, and onDestroy cancels it. GetDetails is an AsyncTask that
 * fetches the product's extra photos; it relies on onCreate having already set the static context,
 * id and sub_photos.
 */
package mn.project.bidapp.Main_Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are static, so they are shared by every instance of this screen, and opening it
 * again overwrites the values the earlier instance and its tasks see.
 */
public class Ticket_Detail_Activity_My extends AppCompatActivity {
    public CountDownTimer timer;
    public TextView days;
    public TextView hours;
    public TextView minutes;
    public TextView seconds;
    public TextView tv_two_dots1;
    public TextView tv_two_dots2;
    public TextView tv_two_dots3;

    private static String hemjee;
    private RelativeLayout relative_detail;
    private LinearLayout product_detail_info;
    private static String ticket_count;
    private TextView my_ticket_count;
    private RelativeLayout ticket_layout;
    private static LinearLayout ticket_info;
    private TextView ticket_info_closed;
    private LinearLayout ticket_info_winner;
    /**
     * Holds the orders parsed from the "orders" extra, or null when that extra is not valid JSON.
     */
    private static JSONArray orders;
    private static ProgressDialog mProgressDialog;
    private static Connection_Manager cmanager;
    private static Response response;
    /**
     * Points at the most recently created screen; the product-details click and every GetDetails
     * step use it for resources, dialogs and toasts.
     */
    private static Context context;
    private static ImageView img_ticket;
    private static ImageView img_ticket_transparent;
    private TextView go_product_details;
    private static List<String> sub_photos;
    /**
     * Raw body of the last successful product response.
     */
    private static String response_data;
    private static String price;
    private static String id;
    private static String title;
    private static String category_id;
    private static String description;
    private static String image;
    private static String lottery_date;
    private static String created_at;
    private static String updated_at;
    private static Toolbar toolbar;
    private RecyclerView tickets;
    private static boolean is_winner;
    /**
     * Set true while the countdown is running and false once the closed layout is shown.
     */
    private static boolean check_second;
    /**
     * Half the screen width in pixels, the unit every size on this screen is derived from; a width
     * of 1080 gives 540.
     */
    private static int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail_my);
        getSupportActionBar().hide();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        toolbar = findViewById(R.id.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Lifts all StrictMode thread checks for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        context = Ticket_Detail_Activity_My.this;
        days = findViewById(R.id.days);
        hours = findViewById(R.id.hours);
        minutes = findViewById(R.id.minutes);
        seconds = findViewById(R.id.seconds);
        ticket_info = findViewById(R.id.ticket_info);
        img_ticket = findViewById(R.id.img_ticket);

        img_ticket_transparent = findViewById(R.id.img_ticket_transparent);
        go_product_details = findViewById(R.id.go_product_details);
        tv_two_dots1 = findViewById(R.id.tv_two_dots1);
        tv_two_dots2 = findViewById(R.id.tv_two_dots2);
        tv_two_dots3 = findViewById(R.id.tv_two_dots3);

        my_ticket_count = findViewById(R.id.my_ticket_count);

        product_detail_info = findViewById(R.id.product_detail_info);

        relative_detail = findViewById(R.id.relative_detail);
        ticket_layout = findViewById(R.id.ticket_layout);


        // With a 1080 pixel wide screen, height is 540, so the picture area gets 540 + 135 = 675
        // and the info strip 270.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        height = size.x / 2;

        ViewGroup.LayoutParams params_relative_detail = relative_detail.getLayoutParams();
        params_relative_detail.height = height + height / 4;
        relative_detail.requestLayout();

        ViewGroup.LayoutParams params_product_detail_info = product_detail_info.getLayoutParams();
        params_product_detail_info.height = height / 2;
        product_detail_info.requestLayout();


        // Both images share this one params object, so the bottom margin set later while counting
        // down applies to both of them.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        img_ticket.setLayoutParams(layoutParams);
        img_ticket_transparent.setLayoutParams(layoutParams);

        sub_photos = new ArrayList<>();

        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        category_id = getIntent().getStringExtra("category_id");
        hemjee = getIntent().getStringExtra("hemjee");
        description = getIntent().getStringExtra("description");
        price = getIntent().getStringExtra("price");
        lottery_date = getIntent().getStringExtra("lottery_date");
        image = getIntent().getStringExtra("image");
        // The "ticket_count" extra has to be present, since toString is called on it right after.
        ticket_count = getIntent().getStringExtra("ticket_count");

        my_ticket_count.setText(ticket_count.toString());

        created_at = getIntent().getStringExtra("created_at");
        updated_at = getIntent().getStringExtra("updated_at");
        is_winner = getIntent().getBooleanExtra("is_winner", false);

        // Orders ------------------------------------
        try {
            // Invalid JSON leaves orders null; the adapter checks for null and then shows no rows.
            orders = new JSONArray(getIntent().getStringExtra("orders"));
        } catch (JSONException e) {
            orders = null;
            e.printStackTrace();
        }
        Ticket_Detail_Activity_My_Adapter adapter = new Ticket_Detail_Activity_My_Adapter(context, orders);
        tickets = findViewById(R.id.tickets);
        tickets.setHasFixedSize(true);
        tickets.setLayoutManager(new LinearLayoutManager(context));
        tickets.setAdapter(adapter);

        // Opens the general product screen with the same extras this screen received, except
        // "orders".
        go_product_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Product detail information send -------------------------------------------------
                Intent i = new Intent(Ticket_Detail_Activity_My.context, Ticket_Detail_Activity.class);
                i.putExtra("id", id);
                i.putExtra("title", title);
                i.putExtra("category_id", category_id);
                i.putExtra("hemjee", hemjee);
                i.putExtra("description", description);
                i.putExtra("price", price);
                i.putExtra("lottery_date", lottery_date);
                i.putExtra("image", image);
                i.putExtra("ticket_count", ticket_count);
                i.putExtra("created_at", created_at);
                i.putExtra("updated_at", updated_at);
                i.putExtra("is_winner", is_winner);
                Ticket_Detail_Activity_My.context.startActivity(i);
            }
        });
        ticket_info_closed = findViewById(R.id.ticket_info_closed);
        ticket_info_winner = findViewById(R.id.ticket_info_winner);

        TextView tv_ticket_name = findViewById(R.id.tv_ticket_name);
        tv_ticket_name.setText(title);
        // The picture URL is the server string, then "img/", then the image name, then a query
        // asking for a 512 by 384 crop.
        Glide.with(getApplicationContext()).load(getString(R.string.server) + "img/" + image + "?w=512&h=384&fit=crop").into(img_ticket);

        try {


            // Parses lottery_date as "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
            // Formatting and reparsing the current time drops its milliseconds, so the difference
            // is a whole number of seconds; a draw two hours away gives 7200.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date formatDate = formatter.parse(lottery_date);
            long getDifference = 0;

            String inputDate = formatter.format(new Date());
            Date DateNow = formatter.parse(inputDate);
            getDifference = (formatDate.getTime() - DateNow.getTime()) / 1000;

            // A positive difference starts the countdown; zero or less means the draw is past, so
            // the else branch shows the closed panel at once.
            if (getDifference > 0) {
                check_second = true;
                ticket_info_closed.setVisibility(View.GONE);
                ticket_info_winner.setVisibility(View.GONE);
                layoutParams.setMargins(0, 0, 0, height / 4);

                if (timer != null) {
                    timer.cancel();
                }
                // The remaining time is recomputed from the clock on each tick;
                // millisUntilFinished is not used. Ticks stop two seconds past the draw, after a
                // tick has switched to the closed layout, and onFinish does nothing.
                timer = new CountDownTimer((getDifference + 2) * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            Date formatDate = formatter.parse(lottery_date);
                            long getDifference = 0;

                            String inputDate = formatter.format(new Date());
                            Date DateNow = formatter.parse(inputDate);

                            getDifference = (formatDate.getTime() - DateNow.getTime()) / 1000;
                            // The seconds are split into days, hours, minutes and seconds by
                            // subtracting the larger units. For 93784 seconds: 1 day, 26 − 24 = 2
                            // hours, 1563 − 1560 = 3 minutes and 93784 − 93780 = 4 seconds, shown
                            // as 01, 02, 03 and 04.
                            long dayCount = getDifference / 60 / 60 / 24;
                            long hoursCount = getDifference / 60 / 60 - (dayCount * 24);
                            long minutsCount = (getDifference / 60) - ((dayCount * 24 * 60) + (hoursCount * 60));
                            long secondsCount = getDifference - ((dayCount * 24 * 60 * 60) + (hoursCount * 60 * 60) + (minutsCount * 60));

                            days.setText((dayCount < 10) ? "0" + dayCount : "" + dayCount);
                            hours.setText((hoursCount < 10) ? "0" + hoursCount : "" + hoursCount);
                            minutes.setText((minutsCount < 10) ? "0" + minutsCount : "" + minutsCount);
                            seconds.setText((secondsCount < 10) ? "0" + secondsCount : "" + secondsCount);

                            // In the last hour, when days and hours are both zero, the digits and
                            // the three colon separators turn dark red, and nothing in this screen
                            // sets them back.
                            if (dayCount == 0) {
                                if (hoursCount == 0) {
                                    days.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                    hours.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                    minutes.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                    seconds.setTextColor(context.getResources().getColor(R.color.colorDarkRed));

                                    tv_two_dots1.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                    tv_two_dots2.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                    tv_two_dots3.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                }
                            }

                            // Once the draw has passed, integer division truncates toward zero, so
                            // a difference of −1 gives 0 days, hours and minutes and −1 seconds.
                            // Only the seconds go negative, and that triggers the switch to the
                            // closed layout.
                            if (secondsCount < 0) {
                                check_second = false;

                                ticket_info_closed.setVisibility(View.VISIBLE);
                                ticket_info.setVisibility(View.GONE);
                                ticket_info_winner.setVisibility(View.GONE);

                                ViewGroup.LayoutParams params_relative_detail = relative_detail.getLayoutParams();
                                // The closed and winner layouts shrink the picture area to height
                                // minus a sixth; with height 540 that is 540 − 90 = 450.
                                params_relative_detail.height = height - (height / 6);
                                relative_detail.requestLayout();
                            }
                        } catch (ParseException e) {
                            Log.v("Exception", e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onFinish() {
                    }

                }.start();
            } else {
                // The draw had already passed when the screen opened, so the closed layout is
                // shown without starting a timer.
                check_second = false;
                ticket_info_closed.setVisibility(View.VISIBLE);
                ticket_info.setVisibility(View.GONE);
                ticket_info_winner.setVisibility(View.GONE);

                params_relative_detail = relative_detail.getLayoutParams();
                params_relative_detail.height = height - (height / 6);
                relative_detail.requestLayout();
            }

            // This runs after the countdown branch, so when the screen opens the winner panel
            // replaces both the countdown and the closed panel.
            if (is_winner) {
                ticket_info_closed.setVisibility(View.GONE);
                ticket_info.setVisibility(View.GONE);
                ticket_info_winner.setVisibility(View.VISIBLE);

                params_relative_detail = relative_detail.getLayoutParams();
                params_relative_detail.height = height - (height / 6);
                relative_detail.requestLayout();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown would otherwise keep ticking into this destroyed screen's views.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // After finishing, the screen slides out toward the right.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Fetches the product's detail record and collects its photo URLs into the static sub_photos
     * list. The dialog and the response are kept in static fields, so only one run at a time can
     * use them cleanly.
     */
    public static class GetDetails extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            mProgressDialog = new ProgressDialog(Ticket_Detail_Activity_My.context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            cmanager = new Connection_Manager();
            // Requests the server string, then the product path, then "/" and the product id,
            // through Connection_Manager; the result is kept in the static response for
            // onPostExecute.
            response = cmanager.execute(context.getResources().getString(R.string.server) + context.getString(R.string.product) + "/" + id, null);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            mProgressDialog.dismiss();
            // The request failed before any response arrived
            if (response == null) {
                Toast.makeText(context, context.getString(R.string.offline), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                // Only status 200 is parsed. Any other status shows the message Response_Code
                // returns for that code, and the response is closed without reading its body.
                int response_code = response.code();
                if (response_code == 200) {
                    // OkHttp lets a body's string() be read only once, and reading it also closes
                    // the body.
                    response_data = response.body().string();
                    JSONObject myjson = new JSONObject(response_data);
                    JSONObject success = myjson.getJSONObject("success");
                    // Expects {"success": {"photos": [{"url": ...}]}}. The list is emptied first,
                    // as a task of an earlier instance of this screen may have filled it.
                    JSONArray photos = success.getJSONArray("photos");
                    sub_photos.clear();
                    for (int i = 0; i < photos.length(); i++) {
                        JSONObject jsonobj = photos.getJSONObject(i);
                        sub_photos.add(jsonobj.getString("url"));
                    }
                } else {
                    Response_Code code = new Response_Code();
                    Toast.makeText(context, code.responseCode(response_code, context), Toast.LENGTH_LONG).show();
                    response.close();
                }
            } catch (JSONException e) {
                // A body that is missing "success", "photos" or a "url" stops the loop, leaving
                // only the URLs added before that point.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
