/*
 * Shows the FAQ text. onCreateView stores the context and the TextView in static fields and starts
 * Get_Faq, which requests the FAQ without a token. On a 200 reply, the task reads the HTML for the
 * stored language from the success object and renders it into the TextView. Any other code becomes
 * a toast, and no progress dialog is shown while loading.
 */
package mn.project.bidapp.Login_Fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FAQ page of the log-in tab: fetches the FAQ HTML and shows it in the stored language.
 */
public class Faq_Fragment extends Fragment {
    private static Context context;
    private static Response response;
    /**
     * Static so that the static Get_Faq can reach it; it must be set before the task's
     * onPostExecute runs.
     */
    private static TextView faq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.faq_fragment, container, false);
        context = getContext();
        faq = view.findViewById(R.id.faq);
        new Get_Faq().execute();
        return view;
    }

    /**
     * Declared static, so it reaches the fragment only through the static fields that onCreateView
     * sets.
     */
    public static class Get_Faq extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            response = new Connection_Manager().execute(context.getResources().getString(R.string.server) + context.getString(R.string.api_faq), null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (response == null) {
                return;
            }
            try {
                int responseCode = response.code();
                if (responseCode == 200) {
                    JSONObject success = new JSONObject(response.body().string()).getJSONObject("success");
                    // "en" reads faq_en, any other language the plain faq.
                    String code = new Saved_Local_Data(context).getData().getString("lang", "en").equals("en") ? "_en" : "";
                    // A missing lang entry defaults to "en" and so reads faq_en; any other stored
                    // value reads faq.
                    String text = success.getString("faq" + code);
                    // FROM_HTML_MODE_LEGACY needs API 24, so older devices use the one-argument
                    // form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        faq.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        faq.setText(Html.fromHtml(text));
                    }
                } else {
                    Toast.makeText(context, new Response_Code().responseCode(responseCode, context), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
