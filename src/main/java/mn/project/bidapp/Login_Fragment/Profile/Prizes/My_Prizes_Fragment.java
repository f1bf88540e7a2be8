/*
 * Shows the user's won prizes in a list. onCreateView inflates the layout, stores a connection
 * manager and the context in static fields, starts a fresh data list and launches Get_My_Prizes.
 * The task's background step sends the prizes endpoint URL with the saved token, and onPostExecute
 * on the UI thread parses the JSON body, fills the shared list and attaches a new
 * My_Prizes_Adapter. The static fields are the only hand-off between the fragment and the static
 * task, so the task must not run before onCreateView has set them.
 */
package mn.project.bidapp.Login_Fragment.Profile.Prizes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class My_Prizes_Fragment extends Fragment {

    /**
     * Every field is static so the static nested task can reach it without a reference to the
     * fragment instance.
     */
    private static My_Prizes_Adapter adapter;

    private static ListView lv_my_prizes;
    private static List<My_Prizes_Data> my_prizes_data;

    private static Connection_Manager cmanager;
    private static Context context;

    /**
     * doInBackground writes this field and onPostExecute reads it; AsyncTask runs onPostExecute
     * only after doInBackground returns, so the value is in place when it is read.
     */
    private static Response response;
    private static String response_Data;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView =  inflater.inflate(R.layout.fragment_profile_my_prizes,container,false);

        // permitAll turns off StrictMode's checks for the current thread, so disk or network
        // access there raises no StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        cmanager = new Connection_Manager();
        context = getContext();

        lv_my_prizes = rootView.findViewById(R.id.lv_my_prizes);
        // Passing null removes the line drawn between rows.
        lv_my_prizes.setDivider(null);

        // A new list on each view creation keeps a re-created view from adding rows onto the
        // previous ones.
        my_prizes_data = new ArrayList<>();
        new Get_My_Prizes().execute();
        return rootView;
    }
    public static class Get_My_Prizes extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... c) {
            // The server string and the api_prizes path are joined with no separator, so one of
            // the two resources must supply the slash.
            String myUrl = context.getResources().getString(R.string.server) + context.getString(R.string.api_prizes);

            Saved_Local_Data saved_local_data = new Saved_Local_Data(context);
            // When no token is saved, the empty string is sent in its place.
            String token = saved_local_data.getData().getString("token","");

            // A null return means no response came back; onPostExecute checks for it before
            // touching the body.
            response = cmanager.execute(myUrl,token);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (response == null) {
                Toast.makeText(context,context.getResources().getString(R.string.offline),Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // The whole body is read into a string once; a failed read throws IOException and
                // falls to the offline message below.
                response_Data = response.body().string();
                Log.i("RESPONSE",response_Data);

                int responseCode = response.code();
                // Only code 200 is parsed; any other code is turned into message text by
                // Response_Code and shown as a toast.
                if(responseCode == 200)
                {
                    JSONObject json = new JSONObject(response_Data);
                    // A 200 body without a "success" key adds no rows, sets no adapter and shows
                    // no message.
                    if(json.has("success"))
                    {
                        JSONObject jsonObjectHeader = json.getJSONObject("success");
                        JSONArray productsArray = jsonObjectHeader.getJSONArray("products");
                        for(int i=0;i<productsArray.length();i++){
                            // The draw date keeps only the text before the first space, so a "day
                            // time" value becomes "day"; a value with no space stays whole.
                            My_Prizes_Data prize = new My_Prizes_Data(
                                    productsArray.getJSONObject(i).getString("id"),
                                    productsArray.getJSONObject(i).getString("lottery_id"),
                                    productsArray.getJSONObject(i).getString("user_id"),
                                    productsArray.getJSONObject(i).getString("product_id"),
                                    productsArray.getJSONObject(i).getString("lottery_date").split(" ")[0],
                                    productsArray.getJSONObject(i).getString("image"),
                                    productsArray.getJSONObject(i).getString("title")
                            );
                            my_prizes_data.add(prize);
                        }

                        // A new adapter wraps the same shared list each time the request
                        // completes.
                        adapter = new My_Prizes_Adapter(context,my_prizes_data);
                        adapter.notifyDataSetChanged();
                        lv_my_prizes.setAdapter(adapter);
                    }

                }
                else{
                    Toast.makeText(context,new Response_Code().responseCode(responseCode,context),Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // The list stays without an adapter, so the user is told.
                e.printStackTrace();
                Toast.makeText(context,context.getResources().getString(R.string.responseEmpty),Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context,context.getResources().getString(R.string.offline),Toast.LENGTH_LONG).show();
            }

        }
    }
}
