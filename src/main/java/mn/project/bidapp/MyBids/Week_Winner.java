/*
 * Loads this week's winners from the server and shows them. The first winner goes into a
 * highlighted header with image, name and date, and the rest go into a RecyclerView through
 * WinnerAdapter. onCreateView stores the context and views in static fields, then starts
 * Get_Winners. That task shows a blocking progress dialog, makes the request on a background
 * thread and parses the JSON back on the main thread. Because the task is a static nested class,
 * these fields are the only state it shares with the fragment, so they must be filled before the
 * task runs.
 */
package mn.project.bidapp.MyBids;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Week_Winner extends Fragment{
    private static Connection_Manager cmanager;
    private static Response response;
    private static String response_Data;
    private static ProgressDialog mProgressDialog;
    private static Context context;
    private static CircleImageView first_product;
    private static TextView first_name;
    private static TextView first_date;
    private static List<String> lst_image;
    private static List<String> lst_date;
    private static List<String> lst_name;
    private static RecyclerView winner_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_bid_week_winner,container,false);
        // Permits all operations on the main thread under StrictMode; the request itself runs in
        // doInBackground.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        cmanager= new Connection_Manager();
        context=getContext();

        first_product=view.findViewById(R.id.first_product);
        first_name=view.findViewById(R.id.first_name);
        first_date=view.findViewById(R.id.first_date);
        winner_view=view.findViewById(R.id.winner);
        new Week_Winner.Get_Winners().execute();

        return view;
    }
    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
     * so the static response field carries the result between them.
     */
    public static class Get_Winners extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog=new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The URL joins the server base string with the week-winners path.
            response= cmanager.execute(context.getResources().getString(R.string.server)+
                            context.getString(R.string.api_week_winners)
                    ,null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            // The request failed before any response arrived
            if (response == null) {
                Toast.makeText(context, context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // The body is read once into response_Data; a failure to read it falls to the
                // IOException handler.
                response_Data= response.body().string();
                int responseCode= response.code();

                if(responseCode == 200){
                    JSONObject jsonObjects=new JSONObject(response_Data);
                    // A 200 response without a success key is ignored: nothing is shown and no
                    // toast appears.
                    if(jsonObjects.has("success")){
                        JSONArray jsonarray= jsonObjects.getJSONObject("success").getJSONArray("winners");
                        lst_image=new ArrayList<String>();
                        lst_date=new ArrayList<String>();
                        lst_name=new ArrayList<String>();
                        // Index 0 fills the header and indexes 1 onward go to the list, so three
                        // winners give one header and a two-row list. An empty array leaves the
                        // header untouched and the list empty.
                        if(jsonarray.length()>0){
                            Glide.with(context).load(context.getString(R.string.server)+"img/"+
                                    jsonarray.getJSONObject(0).getString("image"))
                                    .into(first_product);
                            first_name.setText(jsonarray.getJSONObject(0).getString("name"));
                            // Only the text before the first space of created_at is shown; a value
                            // with no space is shown whole.
                            first_date.setText(jsonarray.getJSONObject(0).getString("created_at").split(" ")[0]);
                            for(int i=1; i<jsonarray.length();i++) {
                                lst_image.add(jsonarray.getJSONObject(i).getString("image"));
                                lst_date.add(jsonarray.getJSONObject(i).getString("created_at"));
                                lst_name.add(jsonarray.getJSONObject(i).getString("name"));
                            }
                        }
                        // The adapter is set even when the array is empty, which replaces any
                        // earlier list.
                        winner_view.setLayoutManager(new LinearLayoutManager(context));
                        WinnerAdapter adapter = new WinnerAdapter(context, lst_image, lst_name, lst_date);
                        winner_view.setAdapter(adapter);
                    }
                }else{
                    // Non-200 codes are shown as the message Response_Code returns for them.
                    Toast.makeText(context,
                            new Response_Code().responseCode(responseCode,context),Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing key ends here, after the progress dialog has already
                // been dismissed.
                e.printStackTrace();
                Toast.makeText(context, context.getResources().getString(R.string.responseEmpty), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getResources().getString(R.string.responseEmpty), Toast.LENGTH_LONG).show();
            }
        }
    }
}
