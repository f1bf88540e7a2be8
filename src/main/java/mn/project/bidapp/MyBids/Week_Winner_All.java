/*
 * Shows every past winner in a ListView and loads the server's paged list one page at a time as
 * the user scrolls to the bottom. current_page, last_page and loading are static fields shared
 * between the scroll listener and the Get_Winners task. The listener advances current_page and
 * starts a task. The task sets loading while its request is in flight and, on success, records
 * last_page and appends rows to winnerDatas. One Winner_All_Adapter is created over that list on
 * the first response and is notified on each later one.
 */
package mn.project.bidapp.MyBids;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

public class Week_Winner_All extends Fragment{
    private static Connection_Manager cmanager;
    private static Response response;
    private static String response_Data;
    private static Context context;
    private static ListView winner_view;
    private static Winner_All_Adapter adapter;
    /**
     * Grows across pages; the adapter holds this same list object, so appended rows appear after
     * notifyDataSetChanged.
     */
    private static List<WinnerData> winnerDatas;
    private static int current_page;
    private static int last_page;
    /**
     * True from onPreExecute until onPostExecute, which blocks a second page request in the
     * meantime.
     */
    private static boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_bid_week_winner_all,container,false);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Both values start at 1, so the first request asks for page 1. No further page is
        // requested until a response sets last_page.
        current_page=1;
        last_page=1;
        cmanager= new Connection_Manager();
        context=getContext();
        winner_view=view.findViewById(R.id.winner);
        winner_view.setDivider(null);
        winner_view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When the last row is visible, pages remain and no page is still loading, the
                // page number is advanced before the task starts, so the request reads the next
                // page.
                if(winner_view.getLastVisiblePosition() == winner_view.getCount() -1 ) {
                    if(current_page<last_page && !loading){
                        current_page++;
                        new Get_Winners().execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Reset before the first task, so a new view starts from an empty list rather than the
        // rows of an earlier one.
        winnerDatas=new ArrayList<>();
        new Get_Winners().execute();

        return view;
    }
    public static class Get_Winners extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the request starts, so a scroll event during the
            // request cannot start another one.
            loading=true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i("URLS",context.getResources().getString(R.string.server)+
                    context.getString(R.string.api_winners)
                    +"?page="+ current_page);
            // current_page is read when the worker runs, after the scroll listener has raised it,
            // for example from 1 to 2 for the second page.
            response= cmanager.execute(context.getResources().getString(R.string.server)+
                            context.getString(R.string.api_winners)
                            +"?page="+ current_page
                    ,null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared before any checks, so a failed response does not leave paging blocked.
            loading=false;
            // The request failed before any response arrived
            if (response == null) {
                Toast.makeText(context, context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                response_Data= response.body().string();
                int responseCode= response.code();

                if(responseCode == 200){
                    JSONObject jsonObjects=new JSONObject(response_Data);
                    if(jsonObjects.has("success")) {
                        // The winners object is paged: data holds this page's rows and last_page
                        // the number of pages, which bounds current_page in the scroll listener.
                        // For example, last_page 3 lets pages 2 and 3 be fetched after the first.
                        JSONArray jsonarray = jsonObjects.getJSONObject("success").getJSONObject("winners").getJSONArray("data");
                        last_page=jsonObjects.getJSONObject("success")
                                .getJSONObject("winners").getInt("last_page");
                        // An empty page hides the whole list and shows the not-found toast, even
                        // when earlier pages had rows.
                        if (jsonarray.length() > 0) {
                            for (int i = 0; i < jsonarray.length(); i++) {
                                WinnerData data = new WinnerData(jsonarray.getJSONObject(i).getString("name"),
                                        jsonarray.getJSONObject(i).getString("created_at"),
                                        jsonarray.getJSONObject(i).getString("image")
                                );
                                winnerDatas.add(data);
                            }
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.response404),
                                    Toast.LENGTH_LONG).show();
                            winner_view.setVisibility(View.GONE);
                        }
                        // The first response sets the adapter over the accumulated list; later pages
                        // only notify it, so the list keeps its scroll position.
                        if(winner_view.getAdapter() == null) {
                            adapter = new Winner_All_Adapter(context, winnerDatas);
                            winner_view.setAdapter(adapter);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    // Non-200 codes are shown as the message Response_Code returns for them.
                    Toast.makeText(context,new Response_Code().responseCode(responseCode,context),Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getResources().getString(R.string.responseEmpty), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getResources().getString(R.string.responseEmpty), Toast.LENGTH_LONG).show();
            }
        }
    }
}
