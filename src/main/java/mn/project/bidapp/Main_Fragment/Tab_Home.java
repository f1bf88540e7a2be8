/*
 * Builds the home screen's category tabs from a server response. onCreateView inflates the layout,
 * sets the card height to half the screen width and, if a network is available, starts
 * Get_Home_Data. That task shows a progress dialog that cannot be cancelled, then calls the user
 * or the anonymous home endpoint depending on whether a token is stored. onPostExecute turns the
 * categories into tabs, with parallel lists of product arrays, hemjee values and own-item flags,
 * and gives them to a Main_pager on the ViewPager. Views and settings are kept in static fields
 * shared by the fragment and the static task, so onCreateView must run first.
 */
package mn.project.bidapp.Main_Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mn.project.bidapp.CheckConnection;
import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.R;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab_Home extends Fragment {

    /**
     * Static so that the static Get_Home_Data task can reach these views and settings; a new
     * onCreateView overwrites them all.
     */
    private static ViewPager viewPager;
    private static TabLayout tabLayout;
    private static ProgressDialog mProgressDialog;
    private static Connection_Manager cmanager;
    private static Response response;
    private static View view;
    private static Context context;
    private static FragmentManager fm;
    private static int height;




    private static Main_pager adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A permit-all thread policy turns off StrictMode's checks for this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        view = inflater.inflate(R.layout.tab_home_fragment, container, false);
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabIndicatorFullWidth(false);

        context = getContext();
        fm = getActivity().getSupportFragmentManager();

        //Initializing viewPager
        viewPager = view.findViewById(R.id.pager);
        cmanager = new Connection_Manager();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Cards are half as tall as the screen is wide, e.g. 1080 px width gives 540 px.
        height = size.x/2;

        boolean status = new CheckConnection().isNetworkConnected(getContext());
        if (status) {
            // When there is no network, no request is made and the pager gets no adapter.
            new Get_Home_Data().execute();
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
        }

        return view;
    }


    public static class Get_Home_Data extends AsyncTask<Void, Void, Void> {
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

            // An empty string stands for a missing token and selects the anonymous request below.
            String token = new Saved_Local_Data(context).getData().getString("token", "");

            if (!token.isEmpty() && !token.equals(""))
            {
                // A logged-in user gets the user-specific home endpoint, with the token passed to
                // the connection manager.
                response = cmanager.execute(context.getResources().getString(R.string.server)+context.getString(R.string.api_home_user), token);
            }

            else
            {
                response = cmanager.execute(context.getResources().getString(R.string.server)+context.getString(R.string.home), null);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is dismissed before anything else, so it also closes on the failure paths
            // below.
            mProgressDialog.dismiss();
            // The request failed before any response arrived
            if (response == null) {
                Toast.makeText(context, context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                try {
                    String body = response.body().string();
                    // All data is read from the "success" object; if that key is missing, a
                    // JSONException skips building tabs.
                    JSONObject object = new JSONObject(body).getJSONObject("success");

                    JSONArray categories = object.getJSONArray("categories");
                    List<JSONArray> orders = new ArrayList<>();
                    List<Integer> hemjees = new ArrayList<>();
                    List<Boolean> check_myitems = new ArrayList<>();

                    for (int i = 0; i < categories.length(); i++) {
                        // Each category is copied through its string form before it is read.
                        JSONObject category = new JSONObject(categories.getJSONObject(i).toString());


                        // Count products whose lottery date is still in the future
                        int categorytimer = 0;
                        // A product whose lottery_date does not parse raises ParseException, which
                        // ends the whole loop, so tabs added before that point stay but no adapter
                        // is set.
                        for (int j = 0; j < category.getJSONArray("products").length(); j++) {
                            SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date CheckLotterydate = dates.parse(category.getJSONArray("products").getJSONObject(j).getString("lottery_date"));
                            Date CurrentDate = dates.parse(dates.format(new Date()));
                            long check_lotterydate = (CheckLotterydate.getTime() - CurrentDate.getTime()) / 1000;
                            if (check_lotterydate>0)
                                categorytimer++;

                        }

                        // A category gets a tab if at least one of its products still has a future
                        // lottery date; "Your items" always gets one, even when it is empty or
                        // closed.
                        if ((category.getJSONArray("products").length() > 0 && categorytimer > 0)||category.getString("title_en").equals("Your items")) {
                            // The stored language defaults to "en"; "en" reads title_en, and any
                            // other value reads the plain "title" field.
                            String lang = new Saved_Local_Data(context).getData().getString("lang", "en");

                            String language="";
                            if (lang.equals("en"))
                            {
                                language="_en";
                            }



                            tabLayout.addTab(tabLayout.newTab().setText(" " + category.getString("title" + language) + " "));
                            // orders, hemjees and check_myitems are appended only together with a
                            // tab, so their indexes match tab positions.
                            orders.add(category.getJSONArray("products"));
                            if (category.getString("title_en").equals("Your items")){
                                check_myitems.add(true);
                            }else {
                                check_myitems.add(false);
                            }

                            try {
                                // A JSON null reads as the string "null" and maps to 0, as does a
                                // missing or non-numeric value through the catch.
                                if (category.getString("is_hemjee").equals("null")) {
                                    hemjees.add(0);
                                } else {
                                    hemjees.add( category.getInt("is_hemjee"));
                                }
                            } catch (Exception e) {
                                hemjees.add(0);
                            }
                        }
                    }

                    //Creating our pager adapter
                    adapter = new Main_pager(fm, tabLayout.getTabCount(), orders, hemjees, height,check_myitems);

                    //Adding adapter to pager
                    viewPager.setAdapter(adapter);

                    //Adding onTabSelectedListener to swipe views
                    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            // Selecting a tab moves the pager to the same index, so tabs and pages
                            // stay in step both ways.
                            viewPager.setCurrentItem(tab.getPosition());
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });



                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    // A NullPointerException while reading starts a fresh Get_Home_Data, which
                    // shows a new dialog and sends the request again.
                    new Get_Home_Data().execute();
                }

            } catch (Exception e ) {
                // Anything else thrown here is only logged, and the screen stays without an
                // adapter.
                e.printStackTrace();
            }
        }
    }

}
