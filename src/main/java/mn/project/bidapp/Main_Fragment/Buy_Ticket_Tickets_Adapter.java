/*
 * Read-only RecyclerView adapter that shows each ticket name as a row labelled with the tickets
 * string; its rows have no click handling.
 */
package mn.project.bidapp.Main_Fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mn.project.bidapp.R;

public class Buy_Ticket_Tickets_Adapter extends RecyclerView.Adapter<Buy_Ticket_Tickets_Adapter.ViewHolder> {
                /**
                 * Both fields are static, so every instance shares them and the last constructor
                 * call wins; the no-argument constructor keeps whatever an earlier instance set.
                 */
                private static Context context;
                private static List<String> ticket_name;
    public Buy_Ticket_Tickets_Adapter(Context context, List<String> ticket_name) {
        this.context=context;
        this.ticket_name=ticket_name;
    }

    public Buy_Ticket_Tickets_Adapter() {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_ticket_name;
        public ViewHolder(View view) {
            super(view);
            tv_ticket_name = view.findViewById(R.id.ticket_name);

        }
    }

    @NonNull
    @Override
    public Buy_Ticket_Tickets_Adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_buy_ticket_items, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Buy_Ticket_Tickets_Adapter.ViewHolder holder, int position) {
        // For the name 7, the row reads the tickets string, a space, then 7.
        holder.tv_ticket_name.setText(context.getString(R.string.tickets)+ " " + ticket_name.get(position));
    }

    @Override
    public int getItemCount() {
        // The size comes from the shared list, so the two-argument constructor must have run
        // before the list is shown.
        return ticket_name.size();
    }
}
