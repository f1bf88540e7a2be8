/*
 * Shows a list of product tickets in a RecyclerView, built from a JSON array of products passed in
 * through the fragment arguments. The constructor packs the array, as text, and three flags into a
 * Bundle. onCreateView unpacks them and walks each product object, appending its fields to a set
 * of parallel lists that are handed together to RequestAdapter. A product counts as a winner when
 * any ticket in any of its orders has is_winner equal to 1. Pulling to refresh starts
 * Main_Fragmenter as a new activity.
 */
package mn.project.bidapp.Main_Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;
import mn.project.bidapp.Saved_Local_Data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class main_your_tickets extends Fragment {
    /**
     * Parallel per-product lists, appended in the same order in onCreateView and passed to
     * RequestAdapter in one call.
     */
    private List<String> id;
    private List<String> title;
    private List<String> category_id;
    private List<String> hemjee;
    private List<String> description;
    private List<String> price;
    private List<String> lottery_date;
    private List<String> image;
    private List<String> ticket_count;
    private List<String> created_at;
    private List<String> updated_at;
    /**
     * True when some ticket in the product's orders has is_winner 1; false when orders cannot be
     * read.
     */
    private List<Boolean> check_winner;
    /**
     * Each product's orders array, or null when reading it failed.
     */
    private List<JSONArray> orders;
    private JSONArray products;
    /**
     * When 1, each product's hemjee value is read; otherwise "0" is stored in its place.
     */
    private int isHemjee;
    private int height;
    private RecyclerView tickets;
    boolean checkmyitem;
    /**
     * Used when the system recreates the page; its arguments bring back the values below.
     */
    public main_your_tickets(){
    }
    /**
     * The values go into the arguments Bundle rather than into fields, so they survive the system
     * recreating the fragment through the empty constructor. products must be non-null, since
     * toString is called on it, and it is parsed again from that text in onCreateView.
     */
    public main_your_tickets(JSONArray products,int isHemjee,int height,boolean checkmyitem){
        Bundle arguments=new Bundle();
        arguments.putString("products",products.toString());
        arguments.putInt("isHemjee",isHemjee);
        arguments.putInt("height",height);
        arguments.putBoolean("checkmyitem",checkmyitem);
        setArguments(arguments);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_main_your_tickets, container, false);
        try{
            // Text that does not parse falls back to an empty array, so the page shows the
            // not-found message instead of failing.
            products=new JSONArray(getArguments().getString("products"));
        }catch (JSONException ex){
            products=new JSONArray();
        }
        isHemjee=getArguments().getInt("isHemjee");
        height=getArguments().getInt("height");
        checkmyitem=getArguments().getBoolean("checkmyitem");
        id=new ArrayList<String>();
        title=new ArrayList<String>();
        category_id=new ArrayList<String>();
        hemjee=new ArrayList<String>();
        description=new ArrayList<String>();
        price=new ArrayList<String>();
        lottery_date=new ArrayList<>();
        image=new ArrayList<String>();
        ticket_count=new ArrayList<String>();
        created_at=new ArrayList<String>();
        updated_at=new ArrayList<String>();
        check_winner=new ArrayList<Boolean>();
        orders=new ArrayList<JSONArray>();

        // With zero products the not-found text is shown and the list stays empty; otherwise the
        // text is hidden.
        int length_Items=products.length();
        if(length_Items==0){
            TextView textView=view.findViewById(R.id.tv_data_not_found);
            textView.setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.tv_data_not_found).setVisibility(View.GONE);
        }
        for(int i=0;i<length_Items;i++){
            try{
                JSONObject jsonObject = new JSONObject(products.getJSONObject(i).toString());
                String sp="";
                // When the saved lang is en, or none is saved, since the default is en, sp becomes
                // _en and the title and description come from title_en and description_en. For any
                // other language the plain keys are read.
                if(new Saved_Local_Data(getContext()).getData().getString("lang","en").equals("en"))sp="_en";
                id.add(jsonObject.getString("id"));
                title.add(jsonObject.getString("title"+sp));
                category_id.add(jsonObject.getString("category_id"));
                if(isHemjee==1)hemjee.add(jsonObject.getString("hemjee"));
                else hemjee.add("0");
                description.add(jsonObject.getString("description"+sp));
                price.add(jsonObject.getString("price"));
                lottery_date.add(jsonObject.getString("lottery_date"));
                image.add(jsonObject.getString("image"));
                ticket_count.add(jsonObject.getString("ticket_count"));
                created_at.add(jsonObject.getString("created_at"));
                updated_at.add(jsonObject.getString("updated_at"));
                // isIt turns true at the first ticket with is_winner 1 and stays true; the loops
                // still run to the end.
                boolean isIt=false;
                // Any failure while reading orders, such as a missing key or a ticket without
                // is_winner, is caught here. The product is kept, with orders null and no winner.
                try {
                    for(int j=0;j<jsonObject.getJSONArray("orders").length();j++){
                        JSONArray arr=jsonObject.getJSONArray("orders").getJSONObject(j).getJSONArray("tickets");
                        for(int t=0;t<arr.length();t++){
                            if(arr.getJSONObject(t).getInt("is_winner")==1){
                                isIt=true;
                            }
                        }
                    }
                    // Added only after the winner scan finishes, so a failure inside the scan adds
                    // null instead.
                    orders.add(jsonObject.getJSONArray("orders"));
                }catch (Exception e){
                    orders.add(null);
                    isIt=false;
                }

                check_winner.add(isIt);
            }catch (JSONException ex){
                // A JSON error is logged and the loop moves on to the next product.
                ex.printStackTrace();
            }
        }
        // height, checkmyitem and the winner flags go to the adapter unchanged from the arguments
        // and the scan above.
        RequestAdapter requestAdapter=new RequestAdapter(getContext(),id,title,category_id, hemjee,description,price,lottery_date,image,ticket_count,created_at,updated_at,height,check_winner,checkmyitem,orders);

        tickets=view.findViewById(R.id.tickets);
        // Content changes do not resize the RecyclerView itself, so it can skip a full layout pass
        // when items change.
        tickets.setHasFixedSize(true);
        LinearLayoutManager manager=new LinearLayoutManager(getContext());
        // Leaving the screen recycles the rows, which stops their countdowns.
        manager.setRecycleChildrenOnDetach(true);
        tickets.setLayoutManager(manager);
        tickets.setAdapter(requestAdapter);
        SwipeRefreshLayout mSwipeRefreshLayout=view.findViewById(R.id.referesher);
        // Refreshing does not reload this fragment's data; it starts Main_Fragmenter as a new
        // activity.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Intent intent=new Intent(getContext(),Main_Fragmenter.class);
                        startActivity(intent);
                    }
                }
        );
        return view;
    }
}
