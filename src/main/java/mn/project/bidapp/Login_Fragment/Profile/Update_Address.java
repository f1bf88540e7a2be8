/*
 * Edits an existing postal address, or adds a new one when the activity is an Add_New_Address. On
 * start it prefills the form from the "currentAddress" JSON extra and runs GetContry, which
 * downloads every country with its nested cities and fills the country spinner. Choosing a country
 * rebuilds the city spinner from that country's cities and tries to reselect the stored city id.
 * Saving checks that each field is filled, then posts the form through UpdateAddress. The activity
 * and both tasks pass data through static fields, so onCreate must set context and the current ids
 * before GetContry runs.
 */
package mn.project.bidapp.Login_Fragment.Profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Update_Address extends AppCompatActivity {

    /**
     * Static so that the static GetContry task can read and write the same state as the activity.
     * The values live on the class, not the instance, so they outlast the screen and carry over to
     * the next one opened.
     */
    private static Request request;
    private static Response response;
    private static String response_Data;
    private static OkHttpClient client;
    private static Context context;
    private static ProgressDialog mProgressDialog;
    private static AppCompatSpinner country,city;
    /**
     * lst_city holds one JSON string per country, which is that country's "cities" array, at the
     * same position as the country in the spinner. getcity and getcityID are the titles and ids of
     * the cities of the selected country.
     */
    private static List<String> lst_city,getcity,getcityID;
    /**
     * Ids lined up by position with the country and city spinners, so a spinner position maps
     * straight to a server id.
     */
    private static List<Integer> selectCountryID,selectCityID;
    /**
     * The ids the spinners try to reselect whenever their lists are rebuilt. They start from the
     * edited address and then follow the user's picks.
     */
    private static int currentCountryID,currentCityID;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private EditText title, address, apartment, postal_code;
    private String title_txt, country_txt, city_txt, address_txt, apartment_txt, postal_code_txt;
    private Saved_Local_Data saved_local_data;
    private Toolbar btn_back;
    private Button btn_save;
    private TextView tittle_header;
    private JSONObject currentAddress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_profile_address);
        getSupportActionBar().hide();
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        context = this;
        // Add_New_Address reuses this screen: its own texts, no prefill, the add path.
        final boolean add = this instanceof Add_New_Address;
        saved_local_data = new Saved_Local_Data(context);
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        title = findViewById(R.id.title);
        country = findViewById(R.id.country);
        city = findViewById(R.id.city);
        address = findViewById(R.id.address);
        apartment = findViewById(R.id.apartment);
        postal_code = findViewById(R.id.postal_code);
        btn_save = findViewById(R.id.btn_save);
        btn_save.setText(context.getResources().getString(add ? R.string.save : R.string.update));
        tittle_header = findViewById(R.id.tittle_header);
        tittle_header.setText(context.getResources().getString(add ? R.string.add_address : R.string.update_address));
        Log.i("addressID", "" + getIntent().getStringExtra("addressID"));
        Log.i("CURRENT_ADDRESS", "" + getIntent().getStringExtra("currentAddress"));
        // Only edit mode reads the extra. If the JSON is bad, the catch leaves the remaining
        // fields blank and the ids unchanged. In add mode the ids keep whatever the statics
        // already hold, which is 0 if they were never set.
        if (!add) try {
            currentAddress = new JSONObject(getIntent().getStringExtra("currentAddress"));
            title.setText(currentAddress.getString("title"));
            // Stored before GetContry finishes, so its setSelection can find this country in the
            // downloaded list.
            currentCountryID = currentAddress.getInt("country_id");
            currentCityID = currentAddress.getInt("city_id");
            address.setText(currentAddress.getString("address"));
            apartment.setText(currentAddress.getString("apartment"));
            postal_code.setText(currentAddress.getString("postal_code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Rebuild the city list for the chosen country and preselect the current city
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The same position indexes lst_city, selectCountryID and the spinner, because
                    // GetContry builds all three in one loop.
                    JSONArray citys = new JSONArray(lst_city.get(position));
                    selectCityID = new ArrayList<>();
                    getcity = new ArrayList<>();
                    getcityID = new ArrayList<>();
                    for (int i = 0; i < citys.length(); i++) {
                        getcity.add(citys.getJSONObject(i).getString("title"));
                        getcityID.add(citys.getJSONObject(i).getString("id"));
                        selectCityID.add(citys.getJSONObject(i).getInt("id"));
                    }

                    ArrayAdapter dataAdapter_city = new ArrayAdapter(context,
                            android.R.layout.simple_spinner_item, getcity);
                    dataAdapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    city.setAdapter(dataAdapter_city);
                    // Updated only after the city list is built. Any failure above it falls to a
                    // catch and leaves the previous country id in place.
                    currentCountryID = selectCountryID.get(position);
                    Log.i("COUNTRY_SELECT",  selectCityID.toString() + " - " + currentCityID);
                    // For example, if selectCityID is [4, 7, 9] and currentCityID is 7, indexOf
                    // gives 1 and the second city is shown. A city id that is not in this country
                    // gives -1.
                    city.setSelection(selectCityID.indexOf(currentCityID));
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the picked city's id, so a later country change can reselect it if the new
                // country has it too.
                currentCityID = selectCityID.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title_txt = title.getText().toString();
                // A spinner with no entries (no country list, or a country with no cities) has no
                // selected item.
                country_txt = country.getSelectedItem() != null ? country.getSelectedItem().toString() : "";
                city_txt = city.getSelectedItem() != null ? city.getSelectedItem().toString() : "";
                address_txt = address.getText().toString();
                apartment_txt = apartment.getText().toString();
                postal_code_txt = postal_code.getText().toString();
                // The checks run in form order, and only the first empty field gets an error. When
                // the country or city is empty, no error is set and the tap does nothing.
                if (!title_txt.isEmpty()) {
                    if (!country_txt.isEmpty() && !city_txt.isEmpty()) {
                        if (!address_txt.isEmpty()) {
                            if (!apartment_txt.isEmpty()) {
                                if (!postal_code_txt.isEmpty()) {
                                    // The body carries the country and city titles shown in the
                                    // spinners, not their ids.
                                    JSONObject updateAddressOBJ = new JSONObject();
                                    try {
                                        updateAddressOBJ.put("country_name", country_txt);
                                        updateAddressOBJ.put("city_name", city_txt);
                                        updateAddressOBJ.put("address", address_txt);
                                        updateAddressOBJ.put("apartment", apartment_txt);
                                        updateAddressOBJ.put("postal_code", postal_code_txt);
                                        updateAddressOBJ.put("title", title_txt);
                                        // A form multipart with a single "data" part that holds
                                        // the whole address as a JSON string.
                                        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
                                        body.addFormDataPart("data", updateAddressOBJ.toString());
                                        MultipartBody requestBody = body.build();
                                        // A new address goes to the add path. The address being
                                        // edited is named only by the addressID extra appended to
                                        // the path.
                                        String url = getResources().getString(R.string.server) + (add ? getString(R.string.api_add_address)
                                                : getString(R.string.api_update_address) + "/" + getIntent().getStringExtra("addressID"));
                                        Log.i("ADDRESS_URL", url);
                                        // Kept in a static field because UpdateAddress sends
                                        // whatever request that field holds, so it must be built
                                        // before execute().
                                        request = new Request.Builder()
                                                .url(url)
                                                .header("Accept", "application/json")
                                                .header("Authorization", "Bearer " + saved_local_data.getData().getString("token", null))
                                                .post(requestBody)
                                                .build();
                                        // The call runs on the task's background thread; this
                                        // handler returns at once.
                                        new UpdateAddress().execute();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else
                                    postal_code.setError(getResources().getString(R.string.input_empty));
                            } else
                                apartment.setError(getResources().getString(R.string.input_empty));
                        } else
                            address.setError(getResources().getString(R.string.input_empty));
                    }
                } else
                    title.setError(getResources().getString(R.string.input_empty));
            }
        });
        new GetContry().execute();
    }

    @Override
    public void onBackPressed() {
        // finish() and the slide animation give a left-to-right exit, whether the user goes back
        // or a successful save triggers it.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Not static, so onPostExecute can use the activity's intent, startActivity and onBackPressed.
     */
    public class UpdateAddress extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, which blocks the screen until onPostExecute
            // dismisses it. It shares the static field with GetContry.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            client = new OkHttpClient();
            try {
                // Any failure, such as a network error, becomes a null response. onPostExecute
                // then closes the dialog and shows nothing.
                response = client.newCall(request).execute();
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            if (response == null) {
                return;
            }
            // Only the status code is used. The body is never read, and the response is closed
            // before the toast.
            int statusCode = response.code();
            response.close();
            // Response_Code turns the status code into the toast text, for both success and
            // failure.
            Toast.makeText(context, new Response_Code().responseCode(statusCode, context), Toast.LENGTH_SHORT).show();
            if (statusCode == 200) {
                // A missing or zero "paying_address" extra sends the user to Main_Fragmenter with
                // fragment 5. Any other value returns to the screen that opened this one.
                if (getIntent().getIntExtra("paying_address", 0) == 0) {
                    startActivity(new Intent(context, Main_Fragmenter.class).putExtra("fragment", 5));
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                } else {
                    onBackPressed();
                }
            }
        }
    }

    /**
     * Static, so it reaches the views and lists only through the static fields that onCreate sets.
     */
    public static class GetContry extends AsyncTask<Void, Void, Void> {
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
        protected Void doInBackground(Void... params) {
            new Saved_Local_Data(context).getData();
            // Sent without an Authorization header, unlike the save request.
            Request request = new Request.Builder()
                    .url(context.getResources().getString(R.string.server) + context.getString(R.string.api_country))
                    .header("Accept", "application/json")
                    .build();
            // Only an IOException is caught here. It sets response to null so that onPostExecute
            // stops after closing the dialog.
            client = new OkHttpClient();
            try {
                response = client.newCall(request).execute();
                // Read here, off the main thread: reading the body is network access.
                response_Data = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            if (response == null) {
                return;
            }
            try {
                int statusCode = response.code();
                // Expects {"success":{"countries":[{"id","title","cities":[...]}]}}. A 200 with no
                // "success" key leaves the spinner empty, and a non-200 only shows a toast.
                if (statusCode == 200) {
                    JSONObject respon_DataOBJ = new JSONObject(response_Data);
                    if (respon_DataOBJ.has("success")) {
                        JSONObject success = respon_DataOBJ.getJSONObject("success");
                        JSONArray countries = success.getJSONArray("countries");
                        List<String> contry = new ArrayList<>();
                        lst_city = new ArrayList<>();
                        Log.i("COUNTRY", countries.toString());
                        selectCountryID = new ArrayList<>();
                        // One loop fills the ids, the titles and the city arrays, which keeps the
                        // three lists lined up by position.
                        for (int i = 0; i < countries.length(); i++) {
                            selectCountryID.add(countries.getJSONObject(i).getInt("id"));
                            contry.add(countries.getJSONObject(i).getString("title"));
                            // Each city array is kept as a string and parsed again by the country
                            // listener when that country is chosen.
                            lst_city.add(countries.getJSONObject(i).getJSONArray("cities").toString());
                        }
                        ArrayAdapter dataAdapter_Contry = new ArrayAdapter(context, android.R.layout.simple_spinner_item, contry);
                        dataAdapter_Contry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        country.setAdapter(dataAdapter_Contry);
                        // Selects the edited address's country, which leads the country listener
                        // to fill the cities. For example, with ids [3, 5] and currentCountryID 5,
                        // index 1 is selected.
                        country.setSelection(selectCountryID.indexOf(currentCountryID));
                    }
                } else
                    Toast.makeText(context, new Response_Code().responseCode(statusCode, context), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
