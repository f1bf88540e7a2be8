/*
 * Feeds a ListView with one row per prize record, showing the record's title, its draw date and an
 * image loaded from the server. The adapter keeps the caller's list reference rather than a copy,
 * so the row count always follows the list's current size.
 */
package mn.project.bidapp.Login_Fragment.Profile.Prizes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import mn.project.bidapp.R;

public class My_Prizes_Adapter extends BaseAdapter {
    private List<My_Prizes_Data> my_prizes_data;
    private LayoutInflater inflter;
    private Context context;
    public My_Prizes_Adapter(Context c, List<My_Prizes_Data> my_prizes_data)
    {
        context = c;
        this.my_prizes_data = my_prizes_data;
        this.inflter = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return my_prizes_data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row from winner_items and does not use convertView, so no state
        // carries over between rows.
        final View rootView = inflter.inflate(R.layout.winner_items, null);
        TextView tv_date = rootView.findViewById(R.id.date);
        TextView tv_username = rootView.findViewById(R.id.name);
        CircleImageView winner_image = rootView.findViewById(R.id.winner_image);

        tv_username.setText(my_prizes_data.get(position).getTitle());
        tv_date.setText(my_prizes_data.get(position).getLottery_date());
        // The image URL is the server string resource, then "img/", then the record's image name;
        // an image value "a.png" gives server + "img/a.png".
        Glide.with(context)
                .load(context.getString(R.string.server) +"img/"+ my_prizes_data.get(position).getImage())
                .into(winner_image);
        return rootView;
    }

}
