/*
 * Binds this week's winners after the first to rows of the winner_items layout. Each row shows the
 * name, the date part of created_at and an image that Glide loads from the server's img/ path. The
 * three lists are parallel and are read by position, and the row count comes from lst_name.
 */
package mn.project.bidapp.MyBids;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import mn.project.bidapp.R;

public class WinnerAdapter extends RecyclerView.Adapter<WinnerAdapter.ViewHolder> {
    /**
     * Static, so each new adapter replaces the context that every instance uses for strings and
     * image loading.
     */
    private static Context context;
    private static ViewGroup parent;
    private List<String> lst_image;
    private List<String> lst_name;
    private List<String> lst_date;
    private static String notificationID;

    public WinnerAdapter(Context context,List<String> lst_image,List<String> lst_name,List<String> lst_date){
        this.context=context;
        this.lst_image=lst_image;
        this.lst_name=lst_name;
        this.lst_date=lst_date;
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView date,name;
        public CircleImageView winner_image;
        public ViewHolder(View view){
            super(view);
            date= view.findViewById(R.id.date);
            name=view.findViewById(R.id.name);
            winner_image=view.findViewById(R.id.winner_image);
        }
    }

    @NonNull
    @Override
    public WinnerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.winner_items,parent,false);
        ViewHolder viewHolder= new ViewHolder(view);
            WinnerAdapter.parent=parent;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull WinnerAdapter.ViewHolder holder, int position) {
        holder.name.setText(lst_name.get(position));
        // Only the text before the first space of the date is shown.
        holder.date.setText(lst_date.get(position).split(" ")[0]);
        Glide.with(context).load(context.getString(R.string.server)+"img/"+lst_image.get(position))
                .into(holder.winner_image);
    }

    @Override
    public int getItemCount() {
        // The count follows lst_name, so lst_image and lst_date need at least as many entries.
        return lst_name.size();
    }
}
