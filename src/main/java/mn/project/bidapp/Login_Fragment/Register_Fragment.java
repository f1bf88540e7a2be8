/*
 * Shows the sign-up form, checks it locally and posts the email and password to the register
 * endpoint with a new OkHttp client. Meanwhile Get_Terms loads the privacy text in the background
 * as soon as the view is created. The tasks read the static context, json and client fields set in
 * onCreateView and the sign-up handler. Get_Terms leaves the text in the static response_terms,
 * which the privacy link passes to AlertTerms. A 200 from registration saves the success object
 * and swaps in Tab_Profile; any other code only shows a toast.
 */
package mn.project.bidapp.Login_Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;

import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Register_Fragment extends Fragment {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private TextView tv_login,privacy_short;
    private Button btn_sign_up;
    private EditText tv_email_add,tv_pass,tv_pass_again;
    private static JSONObject json;
    private static ProgressDialog mProgressDialog;
    private static OkHttpClient client;
    private static Response response;
    /**
     * response_terms stays null until Get_Terms stores a privacy text, and the privacy link checks
     * for that.
     */
    private static String response_data,response_terms;
    /**
     * Static so the static Get_Terms class can use it. It is set on each onCreateView.
     */
    private static Context context;
    /**
     * The container from onCreateView. AlertTerms takes its inflater context from it.
     */
    private static ViewGroup parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View register = inflater.inflate(R.layout.fragment_register, container, false);
        context = getContext();
        parent = container;
        tv_login = register.findViewById(R.id.tv_login);
        tv_login.setPaintFlags(tv_login.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
        btn_sign_up = register.findViewById(R.id.btn_sign_up);
        tv_email_add = register.findViewById(R.id.tv_email_add);
        tv_pass = register.findViewById(R.id.tv_pass);
        tv_pass_again = register.findViewById(R.id.tv_pass_again);
        privacy_short = register.findViewById(R.id.privacy_short);

        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Puts the login tab back into the fragment_loader container.
                ft.replace(R.id.fragment_loader, new Tab_Login());
                ft.commit();
            }
        });

        btn_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = tv_email_add.getText().toString().trim();
                String pass = tv_pass.getText().toString().trim();
                String pass_again = tv_pass_again.getText().toString().trim();

                // Fields are checked in order: email, password, repeated password, then whether
                // the passwords match. Only the first failure gets an error, and no request is
                // sent.
                if (!email.isEmpty()){
                    if (!pass.isEmpty()){
                        if (!pass_again.isEmpty()){
                            if (pass.equals(pass_again)){
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("email",email);
                                    data.put("password",pass);
                                    json = new JSONObject();
                                    // The inner object is sent as a JSON string under data, and
                                    // unlike login it carries no lang.
                                    json.put("data",data.toString());
                                    new Register().execute();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                // Both passwords are filled in but differ, so the repeat field
                                // shows the response402 text.
                                tv_pass_again.setError(getString(R.string.response402));
                            }
                        }else {
                            tv_pass_again.setError(getString(R.string.responseEmpty));
                        }
                    }else {
                        tv_pass.setError(getString(R.string.responseEmpty));
                    }
                }else {
                    tv_email_add.setError(getString(R.string.responseEmpty));
                }

            }
        });

        privacy_short.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to show until the terms have loaded.
                if (response_terms != null) AlertTerms(response_terms);
            }
        });

        // The terms are fetched every time the view is created, before the user can tap the
        // privacy link.
        new Get_Terms().execute();

        return register;
    }

    private class Register extends AsyncTask<Void, Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestBody body = RequestBody.create(json.toString(),JSON);
            // A JSON POST with an Accept header asking for JSON back.
            Request request = new Request.Builder()
                    .url(context.getResources().getString(R.string.server)+context.getString(R.string.register))
                    .header("Accept", "application/json")
                    .post(body)
                    .build();
            client = new OkHttpClient();
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
                // A network failure leaves response null, which onPostExecute reports as offline.
                response = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            if (response == null) {
                Toast.makeText(context,context.getResources().getString(R.string.offline),Toast.LENGTH_LONG).show();
                return;
            }
            try {
                int responseCode = response.code();
                if (responseCode == 200){
                    // string() reads and closes the body, so only the non-200 branch closes
                    // explicitly.
                    response_data = response.body().string();
                    JSONObject success = new JSONObject(response_data).getJSONObject("success");
                    new Saved_Local_Data(context).setDataRegister(success);
                    // The 200 message also comes from Response_Code.
                    Toast.makeText(context,new Response_Code().responseCode(responseCode,context),Toast.LENGTH_LONG).show();
                    // The user may have left this screen, or the app, while signing up.
                    if (isAdded()) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment_loader, new Tab_Profile());
                        // commitAllowingStateLoss lets the swap go ahead after state has been
                        // saved, where a plain commit would throw.
                        ft.commitAllowingStateLoss();
                    }
                }else{
                    response.close();
                    Toast.makeText(context,new Response_Code().responseCode(responseCode,context),Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Being static, it reaches only the static fields of the outer class: context, client and
     * response_terms.
     */
    public static class Get_Terms extends AsyncTask<Void, Void, Void> {
        // Its own response, so a sign-up running at the same time does not take it.
        private Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Request request = new Request.Builder()
                    .url(context.getResources().getString(R.string.server)+context.getString(R.string.api_privacy))
                    .header("Accept", "application/json")
                    .build();
            client = new OkHttpClient();
            try {
                // On IOException response stays null, which onPostExecute reports as offline.
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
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
                // The body is read before the code is checked, so it is consumed and closed on
                // every branch.
                String response_data = response.body().string();
                int responseCode = response.code();
                if (responseCode == 200){
                    JSONObject response_obj = new JSONObject(response_data);
                    // A 200 without a success object leaves response_terms unchanged, so tapping
                    // the privacy link does nothing.
                    if (response_obj.has("success")){
                        String lang = new Saved_Local_Data(context).getData().getString("lang", "en");
                        // With lang en the key read is privacy_en. Any other saved lang reads
                        // privacy.
                        String code = lang.equals("en")?"_en":"";
                        JSONObject success = response_obj.getJSONObject("success");
                        response_terms = success.getString("privacy"+code);

                    }
                }else{
                    Toast.makeText(context,new Response_Code().responseCode(responseCode,context),Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void AlertTerms(String term) {
        // Builds a dialog from the privacy_viewer layout that shows the term text as HTML.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
        View termview = LayoutInflater.from(parent.getContext()).inflate(R.layout.privacy_viewer, null);
        TextView terms = termview.findViewById(R.id.terms);

        // Html.fromHtml with a mode flag exists from API 24. Older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            terms.setText(Html.fromHtml(term, Html.FROM_HTML_MODE_LEGACY));
        } else {
            terms.setText(Html.fromHtml(term));
        }

        mBuilder.setView(termview);
        final AlertDialog termDia = mBuilder.create();
        // A transparent window lets the layout's own background show at the edges.
        termDia.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A tap anywhere on the layout root closes the dialog. Agree also only closes it and
        // records nothing.
        termview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termDia.dismiss();
            }
        });
        Button agree = termview.findViewById(R.id.agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termDia.dismiss();
            }
        });
        termDia.show();
    }

}
