/*
 * Adapts the accumulated WinnerData list to ListView rows. Each row shows the name, the date part
 * before the first space and an image that Glide loads from the server's img/ path. It keeps a
 * reference to the caller's list, so rows appended there appear after notifyDataSetChanged without
 * a new adapter.
 */
package mn.project.bidapp.MyBids;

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

public class Winner_All_Adapter extends BaseAdapter {
    private static Context context;
    private static LayoutInflater inflter;
    private List<WinnerData> winnerDatas;
    public Winner_All_Adapter(Context applicationContext, List<WinnerData> winnerDatas) {
        context = applicationContext;
        this.winnerDatas= winnerDatas;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        // The size is read on each call, so it tracks appends to the shared list.
        return winnerDatas.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = inflter.inflate(R.layout.winner_items, null);
        TextView date=convertView.findViewById(R.id.date);
        TextView name=convertView.findViewById(R.id.name);
        CircleImageView imageView=convertView.findViewById(R.id.winner_image);
        name.setText(winnerDatas.get(position).getName());
        date.setText(winnerDatas.get(position).getDate().split(" ")[0]);
        Glide.with(context).load(context.getString(R.string.server)+
               "img/"+winnerDatas.get(position).getImage()).into(imageView);
        return convertView;
    }

}
