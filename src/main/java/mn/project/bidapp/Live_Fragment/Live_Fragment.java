/*
 * Shows the live products. onCreateView checks the network first, and then a Get_Live task fetches
 * the live list in the background with the stored token. On the main thread the task hands the
 * products array to a main_your_tickets child fragment placed in live_container. The static fields
 * carry state between the fragment and the task: onCreateView sets context and height before the
 * task starts, doInBackground writes response, and onPostExecute reads it. When offline, no
 * request is made and only a toast is shown.
 */
package mn.project.bidapp.Live_Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import mn.project.bidapp.CheckConnection;
import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.Main_Fragment.main_your_tickets;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Live tab: loads the live products and lists them with the same list as Home.
 */
public class Live_Fragment extends Fragment {
    /**
     * Set in onCreateView and used by the task for resources, the progress dialog, the stored
     * token and toasts, so the task must not start before it is set.
     */
    private static Context context;
    private static ProgressDialog mProgressDialog;
    /**
     * Written on the background thread and read in onPostExecute; null means there is no reply to
     * show.
     */
    private static Response response;
    /**
     * Card height in pixels, passed on to main_your_tickets; on a screen 1080 pixels wide it is
     * 540.
     */
    private static int height;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.live_fragment, container, false);
        context = getContext();
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // Card height is half the screen width, as on Home.
        height = size.x / 2;
        if (new CheckConnection().isNetworkConnected(context)) {
            new Get_Live().execute();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
        }
        return view;
    }

    /**
     * onPreExecute shows a blocking dialog, doInBackground stores the reply in response, and
     * onPostExecute dismisses the dialog and builds the list.
     */
    private class Get_Live extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            // The user cannot cancel the dialog, so it stays until onPostExecute dismisses it,
            // including on the early return.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A stored token is sent; without one the request goes without it.
            String token = new Saved_Local_Data(context).getData().getString("token", "");
            response = new Connection_Manager().execute(context.getResources().getString(R.string.server) + context.getString(R.string.api_live),
                    token.equals("") ? null : token);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            // Nothing to show into once the user has left this tab.
            if (response == null || !isAdded()) {
                return;
            }
            try {
                int responseCode = response.code();
                // Only 200 is parsed, as {"success": {"products": [...]}}; any other code becomes
                // a toast with the text Response_Code gives for it.
                if (responseCode == 200) {
                    JSONArray products = new JSONObject(response.body().string()).getJSONObject("success").getJSONArray("products");
                    // The live list mixes categories, so each product's own "hemjee" is read ("0"
                    // where a product has no size).
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.live_container, new main_your_tickets(products, 1, height, false))
                            .commit();
                } else {
                    Toast.makeText(context, new Response_Code().responseCode(responseCode, context), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // A body that fails to parse or read leaves the container empty and shows no
                // message.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
