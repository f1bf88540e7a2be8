/*
 * Turns the user's orders JSON into rows that show each order's paid date, invoice number and
 * amount, with a nested three-column grid of that order's tickets. The constructor copies four
 * fields of every order into four parallel lists that are indexed by row position. Binding a row
 * reads those lists and gives the row's inner RecyclerView a fresh
 * Ticket_Detail_Activity_My_Adapter_Tickets built from that order's ticket text.
 */
package mn.project.bidapp.Main_Fragment;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mn.project.bidapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ticket_Detail_Activity_My_Adapter extends RecyclerView.Adapter<Ticket_Detail_Activity_My_Adapter.ViewHolder> {
    /**
     * The lists are static, so constructing another adapter replaces the rows of every existing
     * one.
     */
    private static List<String> list_ticket;
    private static List<String> list_order_date;
    private static List<String> list_order_number;
    private static List<String> list_order_price;

    private Context context;


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public RecyclerView tickets;
        public TextView order_date;
        public TextView order_number;
        public TextView order_price;

        public ViewHolder(View v) {
            super(v);
            order_date = v.findViewById(R.id.order_date);
            order_number = v.findViewById(R.id.order_number);
            order_price = v.findViewById(R.id.order_price);
            tickets = v.findViewById(R.id.tickets);

        }
    }

    public Ticket_Detail_Activity_My_Adapter(Context context, JSONArray orders) {
        this.context = context;
        list_order_date = new ArrayList<>();
        list_order_number = new ArrayList<>();
        list_order_price = new ArrayList<>();
        list_ticket = new ArrayList<>();
        JSONObject jsonObject;

        // A null orders array skips the loop, and the adapter then reports zero rows.
        for (int i = 0; orders != null && i < orders.length(); i++) {
            // Each order needs all four keys for the lists to stay aligned by index. All four are
            // read before any is added, so an order with a failing key is logged and skipped.
            try {
                jsonObject = orders.getJSONObject(i);
                Log.i("MYSJON", jsonObject.toString());
                String order_date = jsonObject.getString("paid_date");
                // The invoice id is shown with a leading "#", and the amount is followed by the
                // tugrik sign.
                String order_number = "#" + jsonObject.getString("invoice_id");
                String order_price = jsonObject.getString("amount") + "₮";
                // When "tickets" holds an array, getString returns its JSON text, which the
                // tickets adapter parses again.
                String ticket = jsonObject.getString("tickets");
                list_order_date.add(order_date);
                list_order_number.add(order_number);
                list_order_price.add(order_price);
                list_ticket.add(ticket);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public Ticket_Detail_Activity_My_Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_ticket_item, parent, false);
        return new Ticket_Detail_Activity_My_Adapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(Ticket_Detail_Activity_My_Adapter.ViewHolder holder, int position) {
        holder.order_date.setText(list_order_date.get(position));
        holder.order_number.setText(list_order_number.get(position));
        holder.order_price.setText(list_order_price.get(position));

        // A new grid manager and a new tickets adapter are set on each bind because holders are
        // reused, and the grid would otherwise keep showing the tickets of an earlier order.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false);
        Ticket_Detail_Activity_My_Adapter_Tickets adapter = new Ticket_Detail_Activity_My_Adapter_Tickets(context, list_ticket.get(position));
        holder.tickets.setHasFixedSize(true);
        holder.tickets.setLayoutManager(layoutManager);
        holder.tickets.setAdapter(adapter);

    }

    @Override
    public int getItemCount() {
        // The four lists always grow together, so the size of any one of them gives the row count.
        return list_order_number.size();
    }
}
