/*
 * RecyclerView adapter for picking tickets: each row shows a ticket label, and tapping a
 * selectable row toggles that ticket's id and name in a selection that callers read through
 * getChoosed_items and getChoosed_Name. Rows whose purchase flag is 1 are tagged deny and greyed,
 * so taps on them are ignored, and a clickable value of false greys every row and turns off all
 * toggling. All state is static, so the selection, the lists and the context are shared by every
 * instance and last until the first constructor resets them. checkTicket is an AsyncTask that
 * sends a check request with the saved token and restyles the last bound row from the answer.
 */
package mn.project.bidapp.Main_Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Buy_Tickets_Adapter extends RecyclerView.Adapter<Buy_Tickets_Adapter.ViewHolder> {
    /**
     * The input lists are read by the same position, so index i of ticket_name, ticket_id and
     * tickets_is_purchase must describe the same ticket.
     */
    private static Context context;
    private static List<String> ticket_name;
    private static List<Integer> ticket_id;
    private static List<Integer> tickets_is_purchase;
    private static List<Integer> tickets_is_winner;
    /**
     * purchased_product receives a purchased ticket's id every time its row is bound, so scrolling
     * back to that row adds the id again.
     */
    private static List<Integer> purchased_product;
    /**
     * choosed_name and choosed_items change together on each toggle, so matching positions hold
     * one ticket's name and id.
     */
    private static List<String> choosed_name;
    private static List<Integer> choosed_items;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static Response response;
    private static ProgressDialog mProgressDialog;
    private static Connection_Manager cmanager;
    private static boolean clickable=true;
    /**
     * holder is overwritten in each onBindViewHolder call, so it points to the most recently bound
     * row, which is the row checkTicket restyles.
     */
    private static ViewHolder holder;
    private static String response_data;

    public Buy_Tickets_Adapter(Context context, List<String> ticket_name, List<Integer> ticket_id, List<Integer> tickets_is_purchase, List<Integer> tickets_is_winner) {
        this.context = context;
        this.ticket_name = ticket_name;
        this.ticket_id = ticket_id;
        this.tickets_is_purchase = tickets_is_purchase;
        this.tickets_is_winner = tickets_is_winner;
        // Replacing the shared lists clears the selection; a list obtained earlier from
        // getChoosed_items no longer reflects later taps.
        choosed_items = new ArrayList<>();
        choosed_name = new ArrayList<>();
        purchased_product = new ArrayList<>();
        clickable = true;
    }
    /**
     * Unlike the other constructor, this one does not reset choosed_items, choosed_name or
     * purchased_product. They keep what an earlier instance left, or start empty if none was built.
     */
    public Buy_Tickets_Adapter(Context context, List<String> ticket_name, List<Integer> ticket_id, List<Integer> tickets_is_purchase, List<Integer> tickets_is_winner, boolean clickable) {
        this.context = context;
        this.ticket_name = ticket_name;
        this.ticket_id = ticket_id;
        this.tickets_is_purchase = tickets_is_purchase;
        this.tickets_is_winner = tickets_is_winner;
        this.clickable = clickable;
        if (choosed_items == null) {
            choosed_items = new ArrayList<>();
            choosed_name = new ArrayList<>();
            purchased_product = new ArrayList<>();
        }
    }

    public Buy_Tickets_Adapter() {

    }

    /**
     * Returns the shared list itself, so the caller sees later taps, and any change the caller
     * makes alters the selection.
     */
    public List<Integer> getChoosed_items() {
        return choosed_items;
    }

    public List<String> getChoosed_Name() {
        return choosed_name;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_buy_ticket_items, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Buy_Tickets_Adapter.ViewHolder holder, int position) {
        this.holder=holder;
        holder.tv_ticket_name.setText(context.getString(R.string.tickets) + " " + ticket_name.get(position));
       // Selection is looked up by ticket id, so a recycled row shows the correct state for its
       // new position; the tag is reset to allow before the purchase check below can change it.
       if(choosed_items.indexOf(ticket_id.get(position)) != -1 ) {
            holder.tv_ticket_name.setTag("allow");
            holder.tv_ticket_name.setTextColor(Color.WHITE);
            holder.tv_ticket_name.setBackground(context.getResources().getDrawable(R.drawable.ticket_click));
        } else {
                holder.tv_ticket_name.setTag("allow");
                holder.tv_ticket_name.setTextColor(Color.BLACK);
                holder.tv_ticket_name.setBackground(context.getResources().getDrawable(R.drawable.tv_border));
       }
        // Already purchased tickets are greyed out and cannot be selected
        if (tickets_is_purchase.get(position).equals(1))
        {
            purchased_product.add(ticket_id.get(position));
            holder.tv_ticket_name.setTextColor(Color.BLACK);
            holder.tv_ticket_name.setBackground(context.getResources().getDrawable(R.drawable.btn_gray));
            // The deny tag makes the click handler skip this row even while clickable is true.
            holder.tv_ticket_name.setTag("deny");
        }
        // With clickable false, the grey border overrides both the selected style and the
        // purchased style.
        if(!clickable){
            holder.tv_ticket_name.setBackground(context.getResources().getDrawable(R.drawable.gray_border));
            holder.tv_ticket_name.setTextColor(Color.BLACK);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // clickable is read at tap time, and it is static, so a later instance built with
                // clickable false also disables rows bound by an earlier one.
                if(clickable){
                try {
                    if(holder.tv_ticket_name.getTag().equals("allow")) {
                        // A tap on an unselected ticket adds it and a tap on a selected one
                        // removes it; with ids [3, 8], a tap on 3 leaves [8].
                        if (choosed_items.indexOf(ticket_id.get(position)) == -1) {
                            choosed_items.add(ticket_id.get(position));
                            choosed_name.add(ticket_name.get(position));
                            holder.tv_ticket_name.setTextColor(Color.WHITE);
                            holder.tv_ticket_name.setBackground(context.getResources().getDrawable(R.drawable.ticket_click));
                        } else {
                            // indexOf returns an int, so remove(int) drops by position instead of
                            // treating the id as the element; choosed_name loses the first entry
                            // equal to this name.
                            choosed_items.remove(choosed_items.indexOf(ticket_id.get(position)));
                            choosed_name.remove(choosed_name.indexOf(ticket_name.get(position)));
                            holder.tv_ticket_name.setTextColor(Color.BLACK);
                            holder.tv_ticket_name.setBackground(context.getResources().getDrawable(R.drawable.tv_border));
                        }
                    }
                } catch (Exception e){e.printStackTrace();}}
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count comes from ticket_name, so ticket_id and tickets_is_purchase must be at
        // least as long.
        return ticket_name.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_ticket_name;

        public ViewHolder(View view) {
            super(view);
            tv_ticket_name = view.findViewById(R.id.ticket_name);

        }
    }

    /**
     * Uses the static context and holder, so an adapter must have been built and at least one row
     * bound before execute is called.
     */
    public static class checkTicket extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            mProgressDialog = new ProgressDialog(context);
            cmanager = new Connection_Manager();
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread; the token comes from saved local data and is null if none is
            // stored.
            response = cmanager.execute(context.getResources().getString(R.string.server) + context.getString(R.string.api_check_ticket) + "?id=", new Saved_Local_Data(context).getData().getString("token", null));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            int code = response.code();
            try {
                if (code == 200) {
                    // A success value of true styles the row as selected; false greys it and tags
                    // it deny so taps are ignored, and parse or read failures are printed and
                    // leave the row unchanged.
                    if (new JSONObject(response.body().string()).getBoolean("success")) {
                        holder.tv_ticket_name.setTextColor(Color.WHITE);
                        holder.tv_ticket_name.setBackground(context.getResources().getDrawable(R.drawable.ticket_click));
                    }
                    else{
                        holder.tv_ticket_name.setTextColor(Color.BLACK);
                        holder.tv_ticket_name.setBackground(context.getResources().getDrawable(R.drawable.btn_gray));
                        holder.tv_ticket_name.setTag("deny");
                    }
                } else {
                    // Any other code shows a toast whose text Response_Code builds from the code,
                    // then closes the response.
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
     * Each AsyncTask instance can run only once, so a new checkTicket is created for every call.
     */
    private void choose_ticket() {
        checkTicket check_ticket = new checkTicket();
        check_ticket.execute();
    }
}
