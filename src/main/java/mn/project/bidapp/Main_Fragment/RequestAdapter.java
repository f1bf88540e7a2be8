/*
 * Binds parallel lists that describe lottery items to card rows in a RecyclerView. Each bind loads
 * the item image with Glide and sets the title and ticket count. For an item whose lottery date is
 * still ahead, it starts a per-row CountDownTimer that redraws days, hours, minutes and seconds
 * every second; past items show a closed panel and winners show a winner panel. The timer is
 * stored on the ViewHolder, so rebinding and onViewRecycled can cancel it before a row shows
 * another item. Tapping a card opens one of two detail activities, chosen by the adapter-wide
 * checkmyitem flag, with the item's fields passed as intent extras.
 */
package mn.project.bidapp.Main_Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mn.project.bidapp.R;
import mn.project.bidapp.Saved_Local_Data;

import org.json.JSONArray;

public class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.ViewHolder> {

    private Context context;
    /**
     * These lists are parallel: index i of each one describes the item at adapter position i.
     * getItemCount uses the size of id, so every other list must be at least that long or binding
     * and clicks go out of range.
     */
    private List<String> id;
    private List<String> title;
    private List<String> category_id;
    private List<String> hemjee;
    private List<String> description;
    private List<String> price;
    private List<String> lottery_date;
    private List<String> image;
    private List<String> ticket_count;
    private List<String> created_at;
    private List<String> updated_at;
    private List<Boolean> check_winner;
    /**
     * Card height in pixels, applied to every row; the info strip gets the upper half of it.
     */
    private int height;
    /**
     * Applies to the whole list, not per row: it picks the detail activity and is one condition
     * for showing ticket numbers.
     */
    boolean checkmyitem;
    /**
     * One product JSONArray per position; it is read only when checkmyitem is true.
     */
    private List<JSONArray> orders;


    public RequestAdapter(Context context, List<String> id, List<String> title, List<String> category_id, List<String> hemjee, List<String> description, List<String> price, List<String> lottery_date, List<String> image, List<String> ticket_count, List<String> created_at, List<String> updated_at, int height,List<Boolean> check_winner, boolean checkmyitem, List<JSONArray> orders) {
        this.context = context;
        this.id = id;
        this.title = title;
        this.category_id = category_id;
        this.hemjee = hemjee;
        this.description = description;
        this.price = price;
        this.lottery_date = lottery_date;
        this.image = image;
        this.ticket_count = ticket_count;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.height = height;
        this.check_winner = check_winner;
        this.checkmyitem=checkmyitem;
        this.orders = orders;
        Log.i("orders", orders.toString());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_main_your_ticket, viewGroup, false);
            return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        viewHolder.card_view.getLayoutParams().height= height;
        viewHolder.card_view.requestLayout();

        // height - height/2 rounds the odd pixel into this strip, e.g. 301 gives 301 - 150 = 151.
        viewHolder.ticket_info_layout.getLayoutParams().height= height-height/2;
        viewHolder.ticket_info_layout.requestLayout();

        // The image URL is the server string resource, then "img/", then the stored image name,
        // then a 512x384 crop query.
        Glide.with(context).load(context.getString(R.string.server)+"img/" + image.get(position)+"?w=512&h=384&fit=crop").into(viewHolder.img_ticket);

        viewHolder.tv_ticket_name.setText(title.get(position));
        viewHolder.ticket_number.setText(ticket_count.get(position));
        try{
            SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date CheckLotterydate = dates.parse(lottery_date.get(position));
            // Now is formatted and parsed back with the same pattern, which drops milliseconds, so
            // the difference below is in whole seconds.
            Date CurrentDate = dates.parse(dates.format(new Date()));
            // Seconds left until the draw, e.g. a lottery date two hours ahead gives 7200; zero or
            // less means the draw has passed.
            final long check_lotterydate = (CheckLotterydate.getTime() - CurrentDate.getTime()) / 1000;
            // A recycled holder may still tick for the item it showed before, so its old timer is
            // stopped before a new one is started.
            if (viewHolder.timer!=null)
            { viewHolder.timer.cancel();}
            if (check_lotterydate>0){
                viewHolder.ticket_info_closed.setVisibility(View.GONE);
                viewHolder.ticket_info.setVisibility(View.VISIBLE);

                // Ticks every second and recomputes the remaining time until the lottery date
                viewHolder.timer = new CountDownTimer(20000000L, 1000) {

                    // Recomputes the remaining time from the lottery date on each tick instead of
                    // using millisUntilFinished, so the display follows the wall clock.
                    public void onTick(long millisUntilFinished) {

                        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            Date CheckLotterydate = dates.parse(lottery_date.get(position));
                            Date CurrentDate = dates.parse(dates.format(new Date()));
                            final long check_lotterydate = (CheckLotterydate.getTime() - CurrentDate.getTime()) / 1000;
                            // Split into units, e.g. 90061 s: mn = 1501, hour = 25, day = 1, then
                            // sc = 1, mn = 1, hour = 1, shown as 01 01 01 01.
                            long sc = check_lotterydate;
                            long mn = check_lotterydate / 60;
                            long hour = mn / 60;
                            long day = hour / 24;
                            sc -= mn * 60;
                            mn -= hour * 60;
                            hour -= day * 24;



                                // Values under 10 get a leading zero; a day count of 100 or more
                                // is shown in full.
                                viewHolder.days.setText(day < 10 ? "0" + day : "" + day);
                                viewHolder.hours.setText(hour < 10 ? "0" + hour : "" + hour);
                                viewHolder.minutes.setText(mn < 10 ? "0" + mn : "" + mn);
                                viewHolder.seconds.setText(sc < 10 ? "0" + sc : "" + sc);



                            // Once less than one hour remains, the digits and separators turn red;
                            // otherwise they are black, as a recycled card may have been red.
                            if (day == 0 && hour == 0) {
                                viewHolder.days.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                viewHolder.hours.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                viewHolder.minutes.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                viewHolder.seconds.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                viewHolder.tv_two_dots1.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                viewHolder.tv_two_dots2.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
                                viewHolder.tv_two_dots3.setTextColor(context.getResources().getColor(R.color.colorDarkRed));

                            } else {
                                viewHolder.days.setTextColor(Color.BLACK);
                                viewHolder.hours.setTextColor(Color.BLACK);
                                viewHolder.minutes.setTextColor(Color.BLACK);
                                viewHolder.seconds.setTextColor(Color.BLACK);
                                viewHolder.tv_two_dots1.setTextColor(Color.BLACK);
                                viewHolder.tv_two_dots2.setTextColor(Color.BLACK);
                                viewHolder.tv_two_dots3.setTextColor(Color.BLACK);
                            }

                            // Java division truncates toward zero, so once the date passes the
                            // seconds part turns negative (e.g. -5 s gives sc = -5, mn = 0) and
                            // the card switches to the closed panel.
                            if (sc < 0) {

                                viewHolder.ticket_info_closed.setVisibility(View.VISIBLE);
                                viewHolder.ticket_info.setVisibility(View.GONE);
                                viewHolder.ticket_info_winner.setVisibility(View.GONE);
                            }

                        } catch (ParseException e) {
                            // A date that cannot be parsed leaves the digits unchanged for this
                            // tick.
                            Log.v("Exception", e.getLocalizedMessage());
                        }
                    }

                    // Empty: after the timer's 20,000,000 ms (about 5 h 33 min) the digits stop
                    // updating.
                    public void onFinish() {


                    }
                }.start();
                // The winner panel is hidden here, but the winner check below can show it again.
                viewHolder.ticket_info_winner.setVisibility(View.GONE);
            }
            else {

                // The draw time has passed (or is exactly now), so no timer is started and the
                // closed panel is shown.
                viewHolder.ticket_info_closed.setVisibility(View.VISIBLE);
                viewHolder.ticket_info.setVisibility(View.GONE);
                viewHolder.ticket_info_winner.setVisibility(View.GONE);
            }

            // Runs after the open/closed choice and overrides it, so a winning item always shows
            // only the winner panel, even while its timer keeps ticking.
            if(check_winner.get(position))
            {
                viewHolder.ticket_info_closed.setVisibility(View.GONE);
                viewHolder.ticket_info.setVisibility(View.GONE);
                viewHolder.ticket_info_winner.setVisibility(View.VISIBLE);
            }

            // Ticket numbers are shown only to a logged-in user for own, still open items
            if (new Saved_Local_Data(context).getData().getString("token", "").equals("") || !checkmyitem || check_lotterydate < 0)
            {
                // Hidden when no token is stored, when the list is not the user's own items, or
                // when the draw time has passed.
                viewHolder.ticket_number_layout.setVisibility(View.GONE);
            } else {
                viewHolder.ticket_number_layout.setVisibility(View.VISIBLE);
            }


        }
        catch (Exception e){}

        // The listener captures this bind's position, and each bind replaces it, so a tap always
        // opens the item that is currently shown.
        viewHolder.ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkmyitem)
                {
                    // The own-items screen also receives this item's orders, serialized as a JSON
                    // string.
                    Intent intent = new Intent(context, Ticket_Detail_Activity_My.class);
                    intent.putExtra("id", id.get(position));
                    intent.putExtra("title", title.get(position));
                    intent.putExtra("category_id", category_id.get(position));
                    intent.putExtra("hemjee", hemjee.get(position));
                    intent.putExtra("description", description.get(position));
                    intent.putExtra("price", price.get(position));
                    intent.putExtra("lottery_date", lottery_date.get(position));
                    intent.putExtra("image", image.get(position));
                    intent.putExtra("ticket_count", ticket_count.get(position));
                    intent.putExtra("created_at", created_at.get(position));
                    intent.putExtra("updated_at", updated_at.get(position));
                    intent.putExtra("is_winner", check_winner.get(position));
                    intent.putExtra("orders", orders.get(position).toString());
        context.startActivity(intent);
                }
                else {
                    // Other lists open the general detail screen, which gets the same extras but
                    // no orders.
                    Intent intent = new Intent(context, Ticket_Detail_Activity.class);
                    intent.putExtra("id", id.get(position));
                    intent.putExtra("title", title.get(position));
                    intent.putExtra("category_id", category_id.get(position));
                    intent.putExtra("hemjee", hemjee.get(position));
                    intent.putExtra("description", description.get(position));
                    intent.putExtra("price", price.get(position));
                    intent.putExtra("lottery_date", lottery_date.get(position));
                    intent.putExtra("image", image.get(position));
                    intent.putExtra("ticket_count", ticket_count.get(position));
                    intent.putExtra("created_at", created_at.get(position));
                    intent.putExtra("updated_at", updated_at.get(position));
                    intent.putExtra("is_winner", check_winner.get(position));
                    context.startActivity(intent);
                }

            }
        });

        if (position == id.size()) {
            Log.d("POS:----LAST",""+position);
        }
    }


    @Override
    public int getItemCount() {
        // The row count comes from id alone; the other lists are expected to match it.
        return id.size();
    }

    // A row that leaves the list stops its countdown; binding it again starts a new one.
    @Override
    public void onViewRecycled(ViewHolder viewHolder) {
        // Cancelling here keeps a row that has left the screen from updating its views.
        if (viewHolder.timer!=null)
        { viewHolder.timer.cancel();}
    }


    /**
     * Caches the row's views once at inflation and holds the row's live countdown so that binding
     * and recycling can stop it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_ticket_name,ticket_number,days,hours,minutes,seconds,ticket_info_closed,tv_two_dots1,tv_two_dots2,tv_two_dots3;
        public LinearLayout ticket_info, ticket_info_winner,ticket_info_layout,ticket_number_layout;
        public ImageView img_ticket;
        public LinearLayout ticket;
        public CardView card_view;
        public CountDownTimer timer;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_ticket_name = itemView.findViewById(R.id.tv_ticket_name);
            days = itemView.findViewById(R.id.days);
            hours = itemView.findViewById(R.id.hours);
            minutes = itemView.findViewById(R.id.minutes);
            seconds = itemView.findViewById(R.id.seconds);
            ticket_info = itemView.findViewById(R.id.ticket_info);
            img_ticket = itemView.findViewById(R.id.img_ticket);
            ticket = itemView.findViewById(R.id.ticket);
            ticket_info_closed = itemView.findViewById(R.id.ticket_info_closed);
            ticket_info_winner = itemView.findViewById(R.id.ticket_info_winner);
            ticket_number = itemView.findViewById(R.id.ticket_number);
            ticket_number_layout=itemView.findViewById(R.id.ticket_number_layout);
            tv_two_dots1=itemView.findViewById(R.id.tv_two_dots1);
            tv_two_dots2=itemView.findViewById(R.id.tv_two_dots2);
            tv_two_dots3=itemView.findViewById(R.id.tv_two_dots3);
            card_view=itemView.findViewById(R.id.card_view);
            ticket_info_layout=itemView.findViewById(R.id.ticket_info_layout);
        }
    }
}
