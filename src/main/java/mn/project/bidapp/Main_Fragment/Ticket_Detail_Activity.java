/*
 * Shows one lottery ticket item. onCreate fills the header image, title, description and tv_size
 * from Intent extras, runs a one-second countdown to lottery_date, and then starts GetDetails to
 * fetch the available ticket count, ticket price and extra photos. Most state sits in static
 * fields so that the static GetDetails task and the static carousel listener can reach the views,
 * the id and the context that onCreate sets, so onCreate must run before either of them.
 * check_second and is_winner decide which of the countdown, closed or winner overlays
 * ScrollPositionObserver shows while the header shrinks and then slides with the scroll.
 */
package mn.project.bidapp.Main_Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ticket_Detail_Activity extends AppCompatActivity {

    /**
     * GetDetails writes these on the background thread and reads them in onPostExecute; every
     * instance of the screen shares them.
     */
    private static Connection_Manager cmanager;
    private static String response_data;
    private static Response response;

    /**
     * Set to the current activity in onCreate before the countdown, the carousel listener or
     * GetDetails can use it for resources, dialogs and toasts.
     */
    private static Context context;

    /**
     * Filled from the Intent extras in onCreate; id picks the product GetDetails requests, and
     * lottery_date must match yyyy-MM-dd HH:mm:ss or the countdown setup is skipped.
     */
    private static String id;
    private static String title;
    private static String category_id;
    private static String hemjee;
    private static String description;
    private static String price;
    private static String lottery_date;
    private static String image;
    private static String ticket_count;
    private static String created_at;
    private static String updated_at;
    /**
     * False when the extra is absent; when true, the winner overlay replaces both the countdown
     * and the closed notice.
     */
    private static boolean is_winner;

    public TextView days, hours, minutes, seconds;
    public TextView tv_two_dots1, tv_two_dots2, tv_two_dots3, tv_size;
    private static ImageView img_ticket;
    private static ImageView img_ticket_transparent;
    private static LinearLayout ticket_info;
    private LinearLayout ticket_info_winner;
    private LinearLayout product_detail_info;
    private static NestedScrollView nestedScroll;
    private RelativeLayout relative_detail;
    /**
     * True while lottery_date is still ahead; a countdown tick clears it once the draw has passed.
     */
    private static boolean check_second;
    /**
     * Half the screen width in pixels, for example 540 on a 1080-pixel-wide screen; the header
     * heights, the image margin and the scroll thresholds all derive from it.
     */
    private static int height;
    private TextView ticket_info_closed;

    private TextView description_web;

    private static TextView tv_available_tickets;
    private static TextView tv_available_price;

    private static ProgressDialog mProgressDialog;
    private static Toolbar toolbar;

    private static CarouselView cr_sub_photos;

    private Button btn_buy_ticket;

    private LinearLayout isHemjee_layout;

    public CountDownTimer timer;

    /**
     * Photo names for the carousel; GetDetails refills the list, and its size sets the page count.
     */
    private static List<String> sub_photos;

    /**
     * The carousel calls this for each page; it builds the server image URL from the photo name at
     * that position with a 512x384 crop request and hands it to Glide.
     */
    private static ImageListener imageListener = new ImageListener() {
        @Override
        public void setImageForPosition(int position, ImageView imageView) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            String url = context.getResources().getString(R.string.server) + "img/" + sub_photos.get(position) + "?w=512&h=384&fit=crop";
            Glide.with(context).load(url).centerCrop().into(imageView);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail);
        getSupportActionBar().hide();
        // dark status bar icons on a light background
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Routes the toolbar arrow through onBackPressed so it gets the same slide-out transition
        // as the system back key.
        toolbar = findViewById(R.id.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        context = this;

        days = findViewById(R.id.days);
        hours = findViewById(R.id.hours);
        minutes = findViewById(R.id.minutes);
        seconds = findViewById(R.id.seconds);

        ticket_info = findViewById(R.id.ticket_info);
        img_ticket = findViewById(R.id.img_ticket);
        img_ticket_transparent = findViewById(R.id.img_ticket_transparent);
        description_web = findViewById(R.id.description_web);

        tv_size = findViewById(R.id.tv_size);
        tv_available_tickets = findViewById(R.id.tv_available_tickets);
        tv_available_price = findViewById(R.id.tv_available_price);

        isHemjee_layout = findViewById(R.id.isHemjee_layout);
        cr_sub_photos = findViewById(R.id.cr_sub_photos);
        btn_buy_ticket = findViewById(R.id.btn_buy_ticket);
        tv_two_dots1 = findViewById(R.id.tv_two_dots1);
        tv_two_dots2 = findViewById(R.id.tv_two_dots2);
        tv_two_dots3 = findViewById(R.id.tv_two_dots3);

        product_detail_info = findViewById(R.id.product_detail_info);
        relative_detail = findViewById(R.id.relative_detail);



        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // With a 1080-pixel-wide screen, height is 540, the header below becomes 540 + 135 = 675
        // pixels tall and product_detail_info becomes 270.
        height = size.x / 2;

        ViewGroup.LayoutParams params = relative_detail.getLayoutParams();
        params.height = height + height / 4;
        relative_detail.requestLayout();

        params = product_detail_info.getLayoutParams();
        params.height = height / 2;
        product_detail_info.requestLayout();

        nestedScroll = findViewById(R.id.nestedScroll);
        // The observer is built after height is set, because its mImageViewHeight copies height
        // when it is constructed.
        nestedScroll.getViewTreeObserver().addOnScrollChangedListener(new ScrollPositionObserver());

        // One params object serves both header images, so the bottom margin set later applies to
        // both.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        img_ticket.setLayoutParams(params1);
        img_ticket_transparent.setLayoutParams(params1);


        sub_photos = new ArrayList<>();

        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        category_id = getIntent().getStringExtra("category_id");
        hemjee = getIntent().getStringExtra("hemjee");
        description = getIntent().getStringExtra("description");
        price = getIntent().getStringExtra("price");
        lottery_date = getIntent().getStringExtra("lottery_date");
        image = getIntent().getStringExtra("image");
        ticket_count = getIntent().getStringExtra("ticket_count");
        created_at = getIntent().getStringExtra("created_at");
        updated_at = getIntent().getStringExtra("updated_at");

        is_winner = getIntent().getBooleanExtra("is_winner", false);

        btn_buy_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or absent token means nobody is logged in, so only a toast is shown.
                String token = new Saved_Local_Data(context).getData().getString("token", "");
                if (!token.equals("")) {
                    Intent intent = new Intent(getApplicationContext(), Buy_Ticket.class);
                    intent.putExtra("id", id);
                    // Forwards the price text that GetDetails wrote; before that task finishes,
                    // this is whatever text the layout gives the view.
                    intent.putExtra("price", tv_available_price.getText());
                    intent.putExtra("title", title);
                    intent.putExtra("product_size", hemjee);
                    intent.putExtra("launching_date", lottery_date);
                    startActivity(intent);
                } else {
                    Toast.makeText(context, getResources().getString(R.string.please_login), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Hides the size row when the extra is "0" or the literal text "null"; tv_size still
        // receives the value.
        if (hemjee.equals("0") || hemjee.equals("null")) {
            isHemjee_layout.setVisibility(View.GONE);
        }
        tv_size.setText(hemjee);

        ticket_info_closed = findViewById(R.id.ticket_info_closed);
        ticket_info_winner = findViewById(R.id.ticket_info_winner);

        TextView textView = findViewById(R.id.tv_ticket_name);
        textView.setText(title);

        Glide.with(getApplicationContext()).load(getString(R.string.server) + "img/" + image + "?w=512&h=384&fit=crop").into(img_ticket);
        // Android N and later take an explicit parsing mode; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            description_web.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
        } else {
            description_web.setText(Html.fromHtml(description));
        }

        // Any exception in this block, such as an unparsable lottery_date, is swallowed. The
        // overlays are then left as the layout declares them, and the fetch below still runs.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dt1 = format.parse(lottery_date);
            // Formatting and reparsing the current time drops its milliseconds, so both dates are
            // whole seconds in the same time zone.
            Date current_time = format.parse(format.format(new Date()));
            long diff_mills = dt1.getTime() - current_time.getTime();
            long second = diff_mills / 1000;
            if (second > 0) {
                check_second = true;
                ticket_info_closed.setVisibility(View.GONE);
                ticket_info_winner.setVisibility(View.GONE);
                // Leaves a quarter of height, for example 135 pixels, under the header images for
                // the countdown overlay.
                params1.setMargins(0, 0, 0, height / 4);

                // Cancels any earlier countdown so two timers never write to the same fields.
                if (timer != null) timer.cancel();
                // Runs until two seconds past lottery_date, ticking every second, so a tick sees the
                // draw pass. Each tick works from the wall clock rather than millisUntilFinished, so
                // the display follows lottery_date.
                timer = new CountDownTimer((second + 2) * 1000, 1000) {

                    public void onTick(long millisUntilFinished) {

                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        try {
                            Date dt1 = format.parse(lottery_date);
                            Date current_time = format.parse(format.format(new Date()));
                            long diff_mills = dt1.getTime() - current_time.getTime();
                            // For example, 93,784,000 ms left gives 93784 seconds, 1563 minutes,
                            // 26 hours and 1 day. The remainders are then 4 s, 3 min and 2 h,
                            // shown as 01:02:03:04.
                            long seconds = diff_mills / 1000;
                            long minutes = seconds / 60;
                            long hours = minutes / 60;
                            long days = hours / 24;
                            long second = seconds - minutes * 60;
                            long minute = minutes - hours * 60;
                            long hour = hours - days * 24;

                            Ticket_Detail_Activity.this.days.setText((days < 10) ? "0" + days : "" + days);
                            Ticket_Detail_Activity.this.hours.setText((hour < 10) ? "0" + hour : "" + hour);
                            Ticket_Detail_Activity.this.minutes.setText((minute < 10) ? "0" + minute : "" + minute);
                            Ticket_Detail_Activity.this.seconds.setText((second < 10) ? "0" + second : "" + second);


                            // Turns the digits and separators dark red once less than an hour
                            // remains.
                            if (days == 0 && hour == 0) {
                                Ticket_Detail_Activity.this.days.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                Ticket_Detail_Activity.this.hours.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                Ticket_Detail_Activity.this.minutes.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                Ticket_Detail_Activity.this.seconds.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                tv_two_dots1.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                tv_two_dots2.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                tv_two_dots3.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                            }

                            // Sales stop in the last ten minutes: the buy button is hidden from
                            // then on.
                            if ((days == 0 && hour == 0 && minute < 10)) {
                                btn_buy_ticket.setVisibility(View.GONE);
                            }

                            // Past the draw, the truncated remainder goes negative. One second
                            // late gives seconds -1, minutes 0 and second -1, so the closed notice
                            // replaces the countdown.
                            if (second < 0) {
                                check_second = false;
                                ticket_info_closed.setVisibility(View.VISIBLE);
                                ticket_info.setVisibility(View.GONE);
                                ticket_info_winner.setVisibility(View.GONE);
                            }

                        } catch (ParseException e1) {
                            // A parse failure on a tick only logs, and the display keeps its
                            // previous values.
                            Log.v("Exception", e1.getLocalizedMessage());
                        }
                    }

                    public void onFinish() {
                    }
                }.start();
                // The button shows while the countdown runs; ticks hide it near the draw.
                btn_buy_ticket.setVisibility(View.VISIBLE);
            } else {
                // The draw time has already passed, so the screen opens straight into the closed
                // state with no timer.
                btn_buy_ticket.setVisibility(View.GONE);
                check_second = false;
                ticket_info_closed.setVisibility(View.VISIBLE);
                ticket_info.setVisibility(View.GONE);
                ticket_info_winner.setVisibility(View.GONE);
            }

            // Applied after both branches so that a winning ticket always shows the winner
            // overlay.
            if (is_winner) {
                ticket_info_closed.setVisibility(View.GONE);
                ticket_info.setVisibility(View.GONE);
                ticket_info_winner.setVisibility(View.VISIBLE);
            }

        } catch (Exception ignored) {
        }


        // Started last, once context, id and the views it fills are all set.
        GetDetails getDetails = new GetDetails();
        getDetails.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown would otherwise keep ticking into this destroyed screen's views.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly and swaps in a slide-to-the-right exit animation.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

    }

    /**
     * Static so it holds no reference to the activity instance; it reaches everything through the
     * static fields that onCreate sets.
     */
    public static class GetDetails extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen waits until onPostExecute dismisses
            // it.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs off the main thread; response keeps whatever cmanager.execute returns for the
            // main-thread handler.
            cmanager = new Connection_Manager();
            String main_url = context.getResources().getString(R.string.server) + context.getString(R.string.product) + "/" + id;
            response = cmanager.execute(main_url, null);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed first so that every exit path below closes it.
            mProgressDialog.dismiss();
            // The request failed before any response arrived
            if (response == null) {
                Toast.makeText(context, context.getString(R.string.offline), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                int code = response.code();
                // Only a 200 response is parsed, and everything it carries is under the "success"
                // object.
                if (code == 200) {
                    response_data = response.body().string();
                    JSONObject obj = new JSONObject(response_data);
                    obj = obj.getJSONObject("success");

                    // The price text gets the ₮ sign appended, and the buy button later forwards
                    // that text as the price.
                    tv_available_tickets.setText(obj.getString("avialable_tickets"));
                    tv_available_price.setText(obj.getString("ticket_price") + "₮");
                    JSONArray photos = obj.getJSONArray("photos");
                    // A task started by an earlier instance of this screen may have filled the
                    // shared list already.
                    sub_photos.clear();
                    for (int i = 0; i < photos.length(); i++) {
                        obj = photos.getJSONObject(i);
                        sub_photos.add(obj.getString("url"));
                    }
                    // The listener is attached before the page count is set so that every page has
                    // a loader when the carousel draws it.
                    cr_sub_photos.setImageListener(imageListener);
                    cr_sub_photos.setPageCount(sub_photos.size());
                } else {
                    // Any other status is turned into a message by Response_Code and shown as a
                    // toast.
                    Toast.makeText(context, new Response_Code().responseCode(code, context), Toast.LENGTH_LONG).show();
                    response.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on every scroll of nestedScroll: the header shrinks over the first quarter of height,
     * and beyond that it slides with the content.
     */
    private class ScrollPositionObserver implements ViewTreeObserver.OnScrollChangedListener {

        /**
         * Copied from height when the observer is built in onCreate, for example 540.
         */
        private int mImageViewHeight = height;

        @Override
        public void onScrollChanged() {
            // scrollY drives the header size and shift, kept within 0 and the scroll view height;
            // scrollY_image is capped at the image height.
            int scrollY = Math.min(Math.max(nestedScroll.getScrollY(), 0), nestedScroll.getHeight());
            int scrollY_image = Math.min(Math.max(nestedScroll.getScrollY(), 0), mImageViewHeight);
            // With height 540, this branch covers 0 to 135 pixels of scroll.
            if (scrollY_image <= mImageViewHeight / 4) {

                Log.i("IMAGE SCROLLED", "started");

                ViewGroup.LayoutParams params = relative_detail.getLayoutParams();
                // The header shrinks one pixel per pixel scrolled, from 675 at the top down to 540
                // at a scroll of 135.
                params.height = height + height / 4 - scrollY;
                relative_detail.requestLayout();

                // check_second selects the overlay: the countdown while the draw is ahead, the
                // closed notice otherwise, unless the winner overlay shows instead.
                if (check_second) {
                    ticket_info.setVisibility(View.VISIBLE);
                } else if (!is_winner) {
                    ticket_info_closed.setVisibility(View.VISIBLE);
                }
                // Over the first 27 pixels, the overlay stays visible on the lighter background.
                // From 28 to 135 it switches to the other background and is hidden.
                if (scrollY_image <= mImageViewHeight / 4 / 5) {
                    ticket_info.setBackground(getResources().getDrawable(R.drawable.transparent_level_1));
                } else if (scrollY_image <= mImageViewHeight / 4) {
                    ticket_info.setBackground(getResources().getDrawable(R.drawable.transparent_level_5));
                    if (check_second) {
                        ticket_info.setVisibility(View.GONE);
                    } else {
                        ticket_info_closed.setVisibility(View.GONE);
                    }
                }

                Log.i("scrollY_image", scrollY_image + "==" + mImageViewHeight / 4);
                Log.i("scrollY_image", "#F2FFFFFF");
            } else {

                Log.i("IMAGE SCROLLED", "stopped");

                if (check_second) {
                    ticket_info.setVisibility(View.GONE);
                } else {
                    ticket_info_closed.setVisibility(View.GONE);
                }
                ticket_info.setBackground(getResources().getDrawable(R.drawable.transparent_level_1));
                // Past 135 pixels, the header is shifted by the extra scroll, for example 65
                // pixels at a scroll of 200.
                relative_detail.setTranslationY(scrollY - height / 4);
            }


            // Scrolling back to the very top clears any shift left from the sliding branch.
            if (scrollY_image == 0) {
                Log.i("scrollY_image", "TOPPEDDD !!!");
                relative_detail.setTranslationY(0);
            }


        }
    }
}
