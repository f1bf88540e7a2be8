/*
 * Renders the notification lists from the fragment, one row per index, and colours each row by
 * whether its read_at value is set. Tapping a row starts read_notification to report that id as
 * read. The tap also opens a dialog with the date and message and restyles the row as read. The
 * context, the last parent ViewGroup, the pending id and the last response are static. The dialog
 * and the task therefore use the values set by the most recent constructor and onCreateViewHolder
 * call.
 */
package mn.project.bidapp.Notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

import mn.project.bidapp.R;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    /**
     * All five lists must be the same length: getItemCount uses the size of list_title, and
     * binding indexes the other lists with the same position.
     */
    private List<String> list_title;
    private List<String> list_message;
    private List<String> read_at;
    private List<String> notif_id;
    private List<String> date;
    private static Context context;
    /**
     * Saved in onCreateViewHolder and used by readNotification to get an inflater, so a row must
     * have been created before any tap.
     */
    private static ViewGroup parent;
    /**
     * The id is handed to read_notification this way because its execute() takes no arguments;
     * each task copies it when it is created.
     */
    private static String notificationID;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Written by read_notification in its background step and read in its onPostExecute.
     */
    private static Response response;

    public NotificationAdapter(Context context, List<String>list_title, List<String>list_message, List<String>read_at, List<String>notif_id, List<String>date){
        this.context = context;
        this.list_title = list_title;
        this.list_message = list_message;
        this.read_at = read_at;
        this.notif_id = notif_id;
        this.date = date;
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView created_date;
        public TextView title;
        public LinearLayout notification_item;
        public ImageView notif_icon;
        public ViewHolder(View itemView) {
            super(itemView);
            created_date = itemView.findViewById(R.id.created_date);
            title = itemView.findViewById(R.id.title);
            notification_item = itemView.findViewById(R.id.notification_item);
            notif_icon = itemView.findViewById(R.id.notif_icon);
        }
    }
    @Override
    public NotificationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_items, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        this.parent = parent;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NotificationAdapter.ViewHolder holder, final int position) {
        holder.created_date.setText(date.get(position));
        holder.title.setText(list_title.get(position));
        // A read_at equal to the text "null" marks an unread notification, shown with a red circle
        // and a dark red date. Any other value gets a black circle and a gray date. The title is
        // gray in both cases.
        if(!read_at.get(position).equals("null")){
            holder.notif_icon.setBackground(context.getResources().getDrawable(R.drawable.black_circle_60dp));
            holder.title.setTextColor(context.getResources().getColor(R.color.black_gray));
            holder.created_date.setTextColor(context.getResources().getColor(R.color.black_gray));
        }else{
            holder.notif_icon.setBackground(context.getResources().getDrawable(R.drawable.red_circle_60dp));
            holder.title.setTextColor(context.getResources().getColor(R.color.black_gray));
            holder.created_date.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
        }
        // A new listener is set on every bind, replacing the one left from the row's earlier
        // position.
        holder.notification_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date's current colour is passed before the row is restyled below, so the
                // dialog shows dark red for a notification that was unread when tapped.
                readNotification(notif_id.get(position),date.get(position),list_message.get(position),holder.created_date.getCurrentTextColor());
                // Only this row's views change and the read_at list is left as loaded, so a later
                // bind of this position uses the value from the last load.
                holder.notif_icon.setBackground(context.getResources().getDrawable(R.drawable.black_circle_60dp));
                holder.created_date.setTextColor(context.getResources().getColor(R.color.black_gray));
                holder.title.setTextColor(context.getResources().getColor(R.color.black_gray));
            }
        });
    }
    private void readNotification(String not_id,String dateString, String data, int color){
        // This is set before the task is created, which copies it for its background thread.
        notificationID = not_id;
        // The request starts before the dialog is built, so it is sent whether or not the dialog
        // is shown or dismissed.
        new read_notification().execute();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.CustomAlertDialog);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.notification_viewer, null);
        TextView date = v.findViewById(R.id.date);
        date.setTextColor(color);
        date.setText(dateString);
        TextView desc = v.findViewById(R.id.desc);
        desc.setText(data);
        // Top margin shrinks as the description gets more lines
        RelativeLayout notif_view = v.findViewById(R.id.notif_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) notif_view.getLayoutParams();
        // For example, a description of 4 lines gives a top margin of 600 - 40 = 560 pixels.
        layoutParams.setMargins(0, 600 - (10*desc.getLineCount()), 0, 0);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        // The transparent window background hides the default dialog frame behind the custom
        // layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A tap anywhere on the dialog's view closes it.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    @Override
    public int getItemCount() {
        return list_title.size();
    }
    public static class read_notification extends AsyncTask<Void,Void,Void> {
        /**
         * The id is copied when the task is constructed, so a later tap that changes
         * notificationID does not alter this task's id.
         */
        private final String id = notificationID;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Saved_Local_Data saved_local_data = new Saved_Local_Data(context);
            SharedPreferences sp = saved_local_data.getData();
            // A GET to the read endpoint, with the notification's id appended as the id query
            // parameter.
            Request request = new Request.Builder()
                    .url(context.getResources().getString(R.string.server)+context.getResources().getString(R.string.api_read_notification)+"?id="+id)
                    .header("Accept","application/json")
                    .header("Authorization","Bearer "+sp.getString("token", null))
                    .build();
            OkHttpClient client = new OkHttpClient();
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (response == null) {
                return;
            }
            try {
                // The reply body is only logged; nothing on screen depends on it.
                Log.i("RESPONE READ NOT",response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
