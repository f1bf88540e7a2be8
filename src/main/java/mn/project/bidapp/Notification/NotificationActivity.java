/*
 * Shows the signed-in user's notifications in a list that can be refreshed by swiping. When the
 * view is created, and on each swipe, the fragment checks the connection and runs
 * Get_Notification. That task fetches the list in the background with the saved bearer token, then
 * parses it on the UI thread into five parallel string lists and binds them to the RecyclerView
 * through NotificationAdapter. After a successful bind it starts SetSeen_notification. The
 * fragment and both tasks share static fields, including the context, the views and the last
 * response, so onCreateView must run before either task.
 */
package mn.project.bidapp.Notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mn.project.bidapp.CheckConnection;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends Fragment {

    private static RecyclerView notification;
    private static SwipeRefreshLayout referesher;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static OkHttpClient client;
    private static JSONObject json;
    private static String response_Data;
    /**
     * Holds the last HTTP response. Each task writes it in doInBackground and reads it in its own
     * onPostExecute, and both tasks assign this same field.
     */
    private static Response response;
    /**
     * These are parallel lists: index i of each holds the title, message, read_at, id and date of
     * the i-th notification. They are rebuilt on each successful load.
     */
    private static List<String> list_title;
    private static List<String> list_message;
    private static List<String> read_at;
    private static List<String> notif_id;
    private static List<String> date;
    /**
     * Set in onCreateView. Both tasks reach resources, preferences and the server URL through it.
     */
    private static Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_notification, container, false);
        context = getContext();
        notification = view.findViewById(R.id.notification);
        // When offline at creation, no request is sent and no adapter is set, so the list stays
        // empty until a refresh succeeds.
        if(new CheckConnection().isNetworkConnected(context)) {
            new Get_Notification().execute();
        }else {
            Toast.makeText(context,getResources().getString(R.string.offline),Toast.LENGTH_SHORT).show();
        }
        referesher = view.findViewById(R.id.referesher);
        referesher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(new CheckConnection().isNetworkConnected(context)) {
                    new Get_Notification().execute();
                }else {
                    // The swipe started the spinner and no task will run to stop it, so it is
                    // stopped here.
                    referesher.setRefreshing(false);
                    Toast.makeText(context,getResources().getString(R.string.offline),Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }
    public static class Get_Notification extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Saved_Local_Data saved_local_data = new Saved_Local_Data(context);
            SharedPreferences sp = saved_local_data.getData();
            // The URL is the server base string followed by the notifications path, both taken
            // from string resources; the token comes from the saved preferences.
            Request request = new Request.Builder()
                    .url(context.getResources().getString(R.string.server)+context.getString(R.string.api_notifications))
                    .header("Accept","application/json")
                    .header("Authorization","Bearer "+sp.getString("token", null))
                    .build();
            // execute() blocks until the reply arrives, which is allowed because doInBackground
            // runs off the main thread.
            client = new OkHttpClient();
            try {
                // On IOException, response is cleared, so an earlier reply is never read again.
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
            // The request failed before any response arrived
            if (response == null) {
                referesher.setRefreshing(false);
                Toast.makeText(context,context.getResources().getString(R.string.offline),Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject jsonObject = null;
            JSONArray jsonArray = null;
            try {
                // The body is read before the status is checked, so error replies are consumed
                // too. OkHttp's string() drains the body, so it can only be read once.
                response_Data =  response.body().string();
                int res_code = response.code();
                // The spinner is stopped for every status code before parsing, so it also stops
                // when parsing below throws.
                referesher.setRefreshing(false);
                // Only status 200 is parsed. Any other code is turned into a message by
                // Response_Code and shown as a long toast.
                if(res_code == 200){
                    jsonObject = new JSONObject(response_Data);
                    // The expected shape is success.notifications.data, an array. A 200 body
                    // without a success key leaves the screen unchanged.
                    if(jsonObject.has("success")){
                        jsonObject = jsonObject.getJSONObject("success");
                        jsonArray = jsonObject.getJSONObject("notifications").getJSONArray("data");
                        // New list objects are made on each load, so an adapter from an earlier
                        // load keeps its own lists.
                        list_title = new ArrayList<>();
                        list_message = new ArrayList<>();
                        read_at = new ArrayList<>();
                        notif_id = new ArrayList<>();
                        date = new ArrayList<>();
                        for(int i = 0;i<jsonArray.length();i++){
                            String check_lang = "";
                            Saved_Local_Data savedLocalData = new Saved_Local_Data(context);
                            SharedPreferences sp = savedLocalData.getData();
                            // The language defaults to en when none is saved. With en, the suffix
                            // gives the key text_en; any other value reads plain text.
                            String lang = sp.getString("lang","en");
                            if(lang.equals("en"))
                                check_lang = "_en";
                            list_title.add(jsonArray.getJSONObject(i).getString("text"+check_lang));
                            // The message comes from the same key as the title, so both lists hold
                            // the same text for each item.
                            list_message.add(jsonArray.getJSONObject(i).getString("text"+check_lang));
                            read_at.add(jsonArray.getJSONObject(i).getString("read_at"));
                            notif_id.add(jsonArray.getJSONObject(i).getString("id"));
                            date.add(jsonArray.getJSONObject(i).getString("date"));
                        }
                        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
                        notification.setLayoutManager(layoutManager);
                        NotificationAdapter notificationAdapter = new NotificationAdapter(context,list_title,list_message,read_at,notif_id,date);
                        notification.setAdapter(notificationAdapter);
                        // Marking as seen starts only after the list is bound and this body has
                        // been read, because the next task overwrites the shared response field.
                        new SetSeen_notification().execute();
                    }
                }else {
                    Toast.makeText(context,new Response_Code().responseCode(res_code,context),Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends a GET to the seen-notifications endpoint with the same token. Its reply is read but
     * nothing on screen depends on it.
     */
    public static class SetSeen_notification extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Saved_Local_Data saved_local_data = new Saved_Local_Data(context);
            SharedPreferences sp = saved_local_data.getData();
            Request request = new Request.Builder()
                    .url(context.getResources().getString(R.string.server)+context.getResources().getString(R.string.api_seen_notification))
                    .header("Accept","application/json")
                    .header("Authorization","Bearer "+sp.getString("token", null))
                    .build();
            client = new OkHttpClient();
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
                // Reading the body drains it, and its text is kept only in response_Data.
                response_Data =  response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
