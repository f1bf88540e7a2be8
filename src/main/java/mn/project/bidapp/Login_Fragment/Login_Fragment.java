/*
 * Signs a user in with email and password, or through a Firebase AuthUI Facebook or Google flow,
 * and then registers the device's Firebase instance token with the server. Email sign-in posts
 * straight to the login endpoint through Login. A social sign-in comes back through
 * onActivityResult, which posts the provider profile through Register_Social and falls back to
 * Login on a 422. Both successful paths store the returned success object and chain into
 * SaveToken, which opens Main_Fragmenter on a 200. The tasks share the static json, response,
 * context, token and mProgressDialog fields, so each step reads what the step before it wrote, and
 * onCreateView must have run first.
 */
package mn.project.bidapp.Login_Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_Fragment extends Fragment {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private Button btn_login, btn_facebook, btn_gmail;
    private EditText user_name, user_password;
    private TextView signup, forgot_password;
    /**
     * Request body for whichever task runs next. The click and result handlers set it just before
     * execute, and SaveToken replaces it with the token payload, so Login must already have read
     * it by then.
     */
    private static JSONObject json;
    /**
     * Written in doInBackground on the worker thread and read in onPostExecute of the same task.
     * Each task overwrites the previous task's value.
     */
    private static Response response;
    private static ProgressDialog mProgressDialog;
    /**
     * token stays null until the instance-ID listener in onCreateView succeeds. response_data
     * holds the last 200 body read as text.
     */
    private static String response_data, token;
    /**
     * Captured in onCreateView. Every AsyncTask below builds URLs, dialogs and toasts from it.
     */
    private static Context context;
    private static int loginType;
    /**
     * 1 means Facebook, 2 means Google and 3 means email. onActivityResult only tests for 1, so
     * any other value is sent as gmail.
     */
    private int login_type;
    /**
     * Set by a social button just before showSignOptions hands it to AuthUI.
     */
    private List<AuthUI.IdpConfig> providers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_, container, false);
        context = getContext();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        signup = rootView.findViewById(R.id.signup);
        signup.setPaintFlags(signup.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btn_login = rootView.findViewById(R.id.btn_login);
        user_name = rootView.findViewById(R.id.user_name);
        user_password = rootView.findViewById(R.id.user_password);
        forgot_password = rootView.findViewById(R.id.forgot_password);
        btn_facebook = rootView.findViewById(R.id.btn_facebook);
        // Makes Facebook sign-in started through AuthUI use the web flow only.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
        btn_gmail = rootView.findViewById(R.id.btn_gmail);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject main = null;
                JSONObject data = null;
                try {
                    String email = user_name.getText().toString().trim();
                    String password = user_password.getText().toString().trim();

                    // Email is checked before password, so when both are empty only the email
                    // field shows an error and nothing is sent.
                    if (!email.isEmpty()) {
                        if (!password.isEmpty()) {
                            login_type = 3;
                            data = new JSONObject();
                            data.put("email", email);
                            data.put("password", password);
                            // The saved language, with en as the default when none is stored, goes
                            // with the request.
                            data.put("lang",new Saved_Local_Data(getContext()).getData().getString("lang", "en"));
                            main = new JSONObject();
                            // The inner object is stored as a string, so the server receives data
                            // as a JSON-encoded string rather than a nested object.
                            main.put("data", data.toString());
                            json = main;
                            // Login reads the static json on its worker thread, so json must be
                            // assigned before execute.
                            new Login().execute();
                        }else {
                            user_password.setError(context.getResources().getString(R.string.responseEmpty));
                        }
                    }else {
                        user_name.setError(context.getResources().getString(R.string.responseEmpty));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        btn_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each social button passes a single provider, so AuthUI offers only that option.
                // login_type is recorded here because onActivityResult needs it to label the
                // account.
                providers = Arrays.asList(
                        new AuthUI.IdpConfig.FacebookBuilder().build());
                login_type=1;
                showSignOptions();
            }
        });

        btn_gmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                providers = Arrays.asList(
                        new AuthUI.IdpConfig.GoogleBuilder().build());
                login_type=2;
                showSignOptions();
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the sign-up form into the same fragment_loader container this fragment
                // sits in.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_loader, new Register_Fragment());
                ft.commit();
            }
        });

        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context,Forgot_Password.class));
                // overridePendingTransition has to follow startActivity to apply the slide
                // animation to that transition.
                getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        // Firebase Token
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // On failure token stays null, and SaveToken later sends no token value.
                if (!task.isSuccessful()) {
                    Log.w("MAIN...", "getInstanceId failed", task.getException());
                    return;
                }
                token = task.getResult().getToken();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 is the request code that showSignOptions passes. A result that is not RESULT_OK, such
        // as a cancelled sign-in, sends nothing.
        if (requestCode == 1) {
            IdpResponse.fromResultIntent(data);
            if (resultCode == Activity.RESULT_OK){
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                JSONObject main;
                JSONObject data_user;
                String type="";
                try {
                    if (login_type == 1){
                        type="facebook";
                    }else {
                        type="gmail";
                    }

                    data_user = new JSONObject();
                    String email = firebaseUser.getEmail();

                    // Without an email the user only sees a toast and no request is made.
                    if (email == null || email.equals("")){
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.txt_data_null),Toast.LENGTH_LONG).show();
                    }else {
                        data_user.put("email", email);
                        // The Firebase UID serves as the password. The same UID is resent if
                        // Register_Social falls back to Login.
                        data_user.put("password",firebaseUser.getUid() != null?firebaseUser.getUid():"login_social");
                        data_user.put("lang",new Saved_Local_Data(getContext()).getData().getString("lang", "en"));
                        // The photo URL gets a height=500 query appended. Without a photo, a fixed
                        // placeholder image address is sent.
                        data_user.put("image",firebaseUser.getPhotoUrl() != null?firebaseUser.getPhotoUrl()+"?height=500":"https://i.stack.imgur.com/l60Hf.png");
                        data_user.put("name",firebaseUser.getDisplayName() != null?firebaseUser.getDisplayName():"BID user");
                        data_user.put("type",type);
                        // The facebook key carries the UID for both providers.
                        data_user.put("facebook",firebaseUser.getUid()!=null?firebaseUser.getUid():"");
                        main = new JSONObject();
                        main.put("data", data_user.toString());
                        json = main;
                        // Without a display name, the text before the first @ of the email is
                        // stored instead.
                        new Saved_Local_Data(context).setDisplayName(firebaseUser.getDisplayName()!=null?firebaseUser.getDisplayName():firebaseUser.getEmail().split("@")[0]);
                        new Register_Social().execute();
                    }
                } catch (NullPointerException ex){
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.txt_data_null),Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    private void showSignOptions() {
        // Request code 1 is what onActivityResult matches on.
        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(providers).setTheme(R.style.SocialSign).build(),1
        );
    }

    private class Login extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by the user. onPostExecute always dismisses it first,
            // before any other check.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestBody body = RequestBody.create(json.toString(),JSON);
            // Passes null as the second argument, where SaveToken passes the saved token.
            response = new Connection_Manager().execute(context.getResources().getString(R.string.server)+context.getString(R.string.api_login),null,body);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            // When no response came back, an offline toast is shown and nothing is stored.
            if (response == null) {
                Toast.makeText(context,context.getResources().getString(R.string.offline),Toast.LENGTH_LONG).show();
                return;
            }
            try {
                int responseCode = response.code();
                if (responseCode == 200){
                    // OkHttp's string() reads and closes the body, so this branch needs no close.
                    // The other branches close the response themselves.
                    response_data = response.body().string();
                    JSONObject success = new JSONObject(response_data).getJSONObject("success");
                    // The success object is saved before SaveToken starts, and SaveToken reads the
                    // saved token preference for its own request.
                    new Saved_Local_Data(context).setDataLogin(success,true);
                    new SaveToken().execute();
                }else if(responseCode == 401){
                    response.close();
                    // A refused social log-in has already stored its display name: clear it, or the
                    // next user's profile shows it.
                    new Saved_Local_Data(context).setDataClear();
                    Toast.makeText(context,context.getResources().getString(R.string.wrong_email),Toast.LENGTH_LONG).show();
                }else{
                    response.close();
                    new Saved_Local_Data(context).setDataClear();
                    Toast.makeText(context,new Response_Code().responseCode(responseCode,context),Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class Register_Social extends AsyncTask<Void, Void, Void> {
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
            // Reuses the json built in onActivityResult. On a 422 the same body goes unchanged to
            // Login.
            RequestBody body = RequestBody.create(json.toString(),JSON);
            response = new Connection_Manager().execute(context.getResources().getString(R.string.server)+context.getString(R.string.register_facebook),null,body);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            try {
                // When no response came back, response is null here. The call throws and is
                // handled by the NullPointerException branch, which shows the response401 text.
                int responseCode = response.code();
                if (responseCode == 200){
                    response_data = response.body().string();
                    Log.i("RESPONSE",response_data);
                    JSONObject success = new JSONObject(response_data).getJSONObject("success");
                    new Saved_Local_Data(context).setDataLogin(success,true);
                    new SaveToken().execute();
                }else if(responseCode == 422){
                    response.close();
                    new Login().execute();
                }else{
                    response.close();
                    // Any other code clears the stored data, including the display name saved in
                    // onActivityResult.
                    new Saved_Local_Data(context).setDataClear();
                    Toast.makeText(context,new Response_Code().responseCode(responseCode,context),Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.response401),Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    private class SaveToken extends AsyncTask<Void, Void, Void>{
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject save_token = new JSONObject();
            try {
                // If token is still null, JSONObject.put with a null value leaves the token key
                // out of the body.
                save_token.put("token",token);
                save_token.put("os","android");
                json = new JSONObject();
                json.put("data",save_token.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Authorises with the token saved by setDataLogin, or an empty string when none is
            // stored.
            response = new Connection_Manager().execute(context.getResources().getString(R.string.server)+context.getString(R.string.api_save_token),new Saved_Local_Data(getContext()).getData().getString("token",""),RequestBody.create(json.toString(),JSON));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Only a 200 navigates. It shows Tab_Profile here and opens Main_Fragmenter with
                // login_social set to true, even after an email login. The response is closed in
                // every case that gets this far.
                if (response.code() == 200) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_loader, new Tab_Profile());
                    ft.commit();
                    Intent main = new Intent(context,Main_Fragmenter.class);
                    main.putExtra("login_social",true);
                    startActivity(main);
                }
                response.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
