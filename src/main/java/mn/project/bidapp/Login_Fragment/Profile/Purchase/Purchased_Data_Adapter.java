/*
 * Binds ticket code strings to a RecyclerView, one fragment_purchased_items cell per code. Each
 * cell shows the localized tickets string, a space, then the code. The context is used only to
 * look up that string resource.
 */
package mn.project.bidapp.Login_Fragment.Profile.Purchase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mn.project.bidapp.R;

public class Purchased_Data_Adapter extends RecyclerView.Adapter<Purchased_Data_Adapter.ViewHolder>{
    private Context context;
    private List<String> ticket_name;

    public Purchased_Data_Adapter(Context context, List<String> ticket_name) {
        this.context = context;
        this.ticket_name = ticket_name;
    }

    /**
     * This leaves the context and the list null, so getItemCount and binding work only after the
     * two-argument constructor.
     */
    public Purchased_Data_Adapter() {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false takes layout params from the
        // RecyclerView, which then attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_purchased_items, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A code "A1" shows as the tickets string, then a space, then "A1".
        holder.tv_ticket_name.setText(context.getString(R.string.tickets) + " "+ ticket_name.get(position));
    }

    @Override
    public int getItemCount() {
        return ticket_name.size();
    }

    /**
     * The holder finds the TextView once, so each later bind only sets its text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_ticket_name;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_ticket_name = itemView.findViewById(R.id.ticket_name);

        }
    }
}
