/*
 * Lists the user's purchases grouped under headings and opens a detail screen on tap. onCreateView
 * stores the context and a connection manager in static fields, wires the click listener, starts a
 * fresh list and launches Get_My_Purchase, which calls the purchases endpoint with the saved
 * token. onPostExecute walks a two-level JSON shape, where outer groups each hold a "products"
 * array, and flattens it into one list. The first item of each group carries the header flag.
 * Click positions index that same flattened list, so the list order and the adapter order must
 * stay the same.
 */
package mn.project.bidapp.Login_Fragment.Profile.Purchase;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class Purchase_Fragment extends Fragment {

    /**
     * All state is static so the static nested task can reach it; onCreateView resets these fields
     * each time the view is built.
     */
    private static Purchase_Adapter adapter;
    private static Connection_Manager cmanager;
    private static Context context;

    private static ListView lv_my_purchase;
    private static List<Purchase_Data> purchase_data;

    /**
     * doInBackground sets this field and onPostExecute reads it after AsyncTask has switched back
     * to the UI thread.
     */
    private static Response response;
    private static String response_Data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView =  inflater.inflate(R.layout.fragment_profile_purchase,container,false);

        // permitAll turns off StrictMode's checks for the current thread, so disk or network
        // access there raises no StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        cmanager = new Connection_Manager();
        context = getContext();

        lv_my_purchase = rootView.findViewById(R.id.lv_my_purchase);
        lv_my_purchase.setDivider(null);

        // Every field the detail screen shows is passed as a string extra.
        // Purchase_Detail_Activity reads the same keys, so renaming a key means changing both
        // sides.
        lv_my_purchase.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(context, Purchase_Detail_Activity.class);
                myIntent.putExtra("tittle", purchase_data.get(position).getTitle());
                myIntent.putExtra("order_id", purchase_data.get(position).getInvoice_id());
                myIntent.putExtra("ticket_image", purchase_data.get(position).getImage());
                myIntent.putExtra("ordered_date", purchase_data.get(position).getCreated_at());
                myIntent.putExtra("paid_date", purchase_data.get(position).getPaid_date());
                myIntent.putExtra("tv_available_price", purchase_data.get(position).getAmount());
                myIntent.putExtra("shipping_address", purchase_data.get(position).getAddress());
                myIntent.putExtra("ticket_count", purchase_data.get(position).getTickets_count());
                // tickets is the text form of the JSON array, which the detail screen parses again
                // to list the codes.
                myIntent.putExtra("tickets", purchase_data.get(position).getTickets());


                startActivity(myIntent);
            }
        });

        // The listener reads this list only on a tap, and rows exist only after the adapter wraps
        // this same list, so creating it after the listener is harmless.
        purchase_data = new ArrayList<>();
        new Get_My_Purchase().execute();
        return rootView;
    }
    public static class Get_My_Purchase extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... c) {
            // The server string and the api_purchases path are joined with no separator, so one of
            // the two resources must supply the slash.
            String myUrl = context.getResources().getString(R.string.server) + context.getString(R.string.api_purchases);

            Saved_Local_Data saved_local_data = new Saved_Local_Data(context);
            // When no token is saved, the empty string is sent in its place.
            String token = saved_local_data.getData().getString("token","");

            response = cmanager.execute(myUrl,token);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null response means no reply came back, and it is shown as the offline message.
            if (response == null) {
                Toast.makeText(context,context.getResources().getString(R.string.offline),Toast.LENGTH_LONG).show();
                return;
            }
            try {
                response_Data = response.body().string();
                Log.i("RESPONSE",response_Data);

                int responseCode = response.code();
                // Only code 200 is parsed; any other code becomes message text through
                // Response_Code.
                if(responseCode == 200)
                {
                    JSONObject json = new JSONObject(response_Data);
                    // A 200 body without "success" adds no rows, sets no adapter and shows no
                    // message.
                    if(json.has("success"))
                    {
                        JSONObject jsonObjectHeader = json.getJSONObject("success");
                        JSONArray productsArray = jsonObjectHeader.getJSONArray("products");

                        // When the saved language is "en" or none is saved, keys get the "_en"
                        // suffix, so "title" becomes "title_en". Any other language reads the
                        // plain keys.
                        String lang_code = "";
                        Saved_Local_Data saved_local_data = new Saved_Local_Data(context);
                        if(saved_local_data.getData().getString("lang","en").equals("en")){
                            lang_code = "_en";
                        }

                        // The outer loop goes over groups and the inner loop over each group's
                        // purchases; their rows are added in that order.
                        for(int i=0;i<productsArray.length();i++){
                            JSONArray data_array = productsArray.getJSONObject(i).getJSONArray("products");

                            for(int j=0;j<data_array.length();j++){

                                // j==0 sets the header flag only on a group's first purchase.
                                // Groups of 2 and 1 purchases give three rows flagged true, false,
                                // true. The header text is the group's title and the row text is
                                // the purchase's own title.
                                Purchase_Data purchase = new Purchase_Data(
                                        j==0,
                                        productsArray.getJSONObject(i).getString("title"+lang_code),
                                        data_array.getJSONObject(j).getString("title"+lang_code),
                                        data_array.getJSONObject(j).getString("id"),
                                        data_array.getJSONObject(j).getString("user_id"),
                                        data_array.getJSONObject(j).getString("shipping_address_id"),
                                        data_array.getJSONObject(j).getString("amount"),
                                        data_array.getJSONObject(j).getString("product_id"),
                                        data_array.getJSONObject(j).getString("paid_date"),
                                        data_array.getJSONObject(j).getString("payment_type"),
                                        data_array.getJSONObject(j).getString("invoice_id"),
                                        data_array.getJSONObject(j).getString("created_at"),
                                        data_array.getJSONObject(j).getString("expired_at"),
                                        data_array.getJSONObject(j).getString("is_expire"),
                                        data_array.getJSONObject(j).getString("image"),
                                        data_array.getJSONObject(j).getString("address"),
                                        data_array.getJSONObject(j).getString("tickets_count"),
                                        data_array.getJSONObject(j).getString("tickets")
                                );

                                purchase_data.add(purchase);
                            }


                        }

                        // A new adapter wraps the shared list; rows from earlier requests stay
                        // unless onCreateView has replaced the list.
                        adapter = new Purchase_Adapter(context,purchase_data);
                        adapter.notifyDataSetChanged();
                        lv_my_purchase.setAdapter(adapter);
                    }

                }
                else{
                    Toast.makeText(context,new Response_Code().responseCode(responseCode,context),Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // A missing key throws here. Rows added so far stay in the list, but no adapter is
                // set, so the user is told.
                e.printStackTrace();
                Toast.makeText(context,context.getResources().getString(R.string.responseEmpty),Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                // A failed read of the response body ends up here and is shown as the offline
                // message.
                e.printStackTrace();
                Toast.makeText(context,context.getResources().getString(R.string.offline),Toast.LENGTH_LONG).show();
            }

        }
    }
}
