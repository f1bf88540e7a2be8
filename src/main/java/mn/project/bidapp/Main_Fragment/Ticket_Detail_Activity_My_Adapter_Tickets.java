/*
 * Shows every ticket of one order as a grid cell with the ticket label and its code, and marks
 * winning tickets white on a yellow-bordered background. The constructor parses the order's ticket
 * text into a JSON array, and every cell reads its entry by position. Text that does not parse
 * leaves the array null, and the grid is then empty.
 */
package mn.project.bidapp.Main_Fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mn.project.bidapp.R;

import org.json.JSONArray;
import org.json.JSONException;

public class Ticket_Detail_Activity_My_Adapter_Tickets extends RecyclerView.Adapter<Ticket_Detail_Activity_My_Adapter_Tickets.ViewHolder> {
    /**
     * Static, so it holds the raw text from whichever adapter was constructed last; cells read the
     * per-instance ticket_array instead.
     */
    private static String list_ticket;
    // Each order's adapter keeps its own tickets
    private JSONArray ticket_array;

    private Context context;


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView ticket_name;

        public ViewHolder(View v) {
            super(v);
            ticket_name = v.findViewById(R.id.ticket_name);

        }
    }

    public Ticket_Detail_Activity_My_Adapter_Tickets(Context context, String list_ticket) {
        this.context = context;
        Ticket_Detail_Activity_My_Adapter_Tickets.list_ticket = list_ticket;
        try {
            ticket_array = new JSONArray(list_ticket);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    @Override
    public Ticket_Detail_Activity_My_Adapter_Tickets.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_buy_ticket_items, parent, false);
        return new Ticket_Detail_Activity_My_Adapter_Tickets.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(Ticket_Detail_Activity_My_Adapter_Tickets.ViewHolder holder, int position) {

        try {
            // Text and background are set back to black on white on every bind because holders
            // are reused between positions.
            holder.ticket_name.setText(context.getString(R.string.tickets) + " " + ticket_array.getJSONObject(position).getString("code"));
            holder.ticket_name.setTextColor(Color.BLACK);
            holder.ticket_name.setBackground(context.getResources().getDrawable(R.drawable.tv_border));

            // Only an is_winner value of exactly 1 highlights the cell. A missing "code" or
            // "is_winner" key throws, is caught, and leaves whatever the cell showed before the
            // lookup that failed.
            if (ticket_array.getJSONObject(position).getInt("is_winner") == 1){
                holder.ticket_name.setTextColor(Color.WHITE);
                holder.ticket_name.setBackground(context.getResources().getDrawable(R.drawable.gray_border_yellow));
                holder.ticket_name.setText(context.getString(R.string.tickets) + " " + ticket_array.getJSONObject(position).getString("code"));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero cells when the ticket text did not parse.
        return ticket_array == null ? 0 : ticket_array.length();
    }
}
