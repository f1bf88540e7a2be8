/*
 * Renders purchase rows for a ListView from Purchase_Data records. Each row shows the title, the
 * amount followed by the tugrik sign, a ticket count, the paid date and an image from the server.
 * A group header with title_date appears only on rows whose isFirts_title flag is set, which
 * Purchase_Fragment does for the first item of each group.
 */
package mn.project.bidapp.Login_Fragment.Profile.Purchase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import mn.project.bidapp.R;

public class Purchase_Adapter extends BaseAdapter {

    private List<Purchase_Data> purchase_data;
    private LayoutInflater inflter;
    private Context context;

    public Purchase_Adapter(Context c, List<Purchase_Data> purchase_data) {
        context = c;
        this.purchase_data = purchase_data;
        this.inflter = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return purchase_data.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike the prize adapter, this returns the record itself, so callers can fetch rows by
        // position.
        return purchase_data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id string is parsed as a long, so an id that is not a plain integer throws
        // NumberFormatException.
        return Long.parseLong(purchase_data.get(position).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and does not use convertView.
        final View rootView = inflter.inflate(R.layout.fragment_profile_purchase_items, null);

        CircleImageView ticket_image = rootView.findViewById(R.id.ticket_image);
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        TextView tvPrice = rootView.findViewById(R.id.tv_price);
        TextView tvTicketCount = rootView.findViewById(R.id.tv_tickets);
        TextView tvDate = rootView.findViewById(R.id.tv_date);
        LinearLayout tittle_layout = rootView.findViewById(R.id.tittle_layout);
        TextView title_date = rootView.findViewById(R.id.title_date);

        // The header shows only at the start of a group; every other row sets it GONE so it takes
        // no space.
        if(purchase_data.get(position).isFirts_title()){
            tittle_layout.setVisibility(View.VISIBLE);
            title_date.setText(purchase_data.get(position).getTitle_date());
        }
        else{
            tittle_layout.setVisibility(View.GONE);
        }

        tvTitle.setText(purchase_data.get(position).getTitle());
        tvPrice.setText(purchase_data.get(position).getAmount() + "\u20ae");
        // The word "tickets" is a literal here, not a string resource, so it does not follow the
        // app language.
        tvTicketCount.setText(purchase_data.get(position).getTickets_count() + " tickets");
        tvDate.setText(purchase_data.get(position).getPaid_date());

        Glide.with(context)
                .load(context.getString(R.string.server) +"img/"+ purchase_data.get(position).getImage())
                .into(ticket_image);

        return rootView;
    }
}
