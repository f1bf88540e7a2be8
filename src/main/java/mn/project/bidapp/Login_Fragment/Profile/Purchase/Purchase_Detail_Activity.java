/*
 * Shows one purchase in full, using only the string extras of the Intent that started it: title,
 * order id, image, order and paid dates, amount, shipping address, ticket count and a three-column
 * grid of ticket codes. Purchase_Fragment sets these extras under the same keys. The "tickets"
 * extra holds JSON array text, and the "code" field of each object in it feeds
 * Purchased_Data_Adapter. The toolbar arrow and the back key both end the activity with a slide
 * animation.
 */
package mn.project.bidapp.Login_Fragment.Profile.Purchase;

import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import mn.project.bidapp.R;

import org.json.JSONArray;
import org.json.JSONException;

public class Purchase_Detail_Activity extends AppCompatActivity {
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_profile_purchase_items_details);

        // The action bar is hidden; the layout's toolbar acts as the back button instead.
        getSupportActionBar().hide();
        View decorView = getWindow().getDecorView();
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR asks for dark status bar icons on a light bar;
        // setSystemUiVisibility replaces any flags that were set before.
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);

        toolbar = findViewById(R.id.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        TextView order_id = findViewById(R.id.order_id);
        CircleImageView ticket_image = findViewById(R.id.ticket_image);
        TextView ordered_date = findViewById(R.id.ordered_date);
        TextView paid_date = findViewById(R.id.paid_date);
        TextView tv_available_price = findViewById(R.id.tv_available_price);
        TextView shipping_address = findViewById(R.id.shipping_address);
        TextView ticket_count = findViewById(R.id.ticket_count);

        TextView tittle = findViewById(R.id.tittle);

        tittle.setText(getIntent().getStringExtra("tittle"));

        // The order id is shown with a "#" in front, so "42" shows as "#42".
        order_id.setText("#"+getIntent().getStringExtra("order_id"));
        Glide.with(this)
                .load(getString(R.string.server) +"img/"+getIntent().getStringExtra("ticket_image"))
                .into(ticket_image);

        ordered_date.setText(getIntent().getStringExtra("ordered_date"));

        paid_date.setText(getIntent().getStringExtra("paid_date"));
        tv_available_price.setText(getIntent().getStringExtra("tv_available_price") + "\u20ae");
        String shipping_address_str = getIntent().getStringExtra("shipping_address");
        // The literal text "null" is shown as an empty address. The extra must be present, because
        // equals is called on it.
        if(!shipping_address_str.equals("null")){
            shipping_address.setText(shipping_address_str);
        }
        else{
            shipping_address.setText("");
        }
        // The ticket count is wrapped in parentheses, so "3" shows as "(3)".
        ticket_count.setText("("+getIntent().getStringExtra("ticket_count")+")");

        RecyclerView tickets = findViewById(R.id.tickets);
        // Three columns, scrolling vertically, so seven codes fill three rows.
        GridLayoutManager layoutManager = new GridLayoutManager(this,3, RecyclerView.VERTICAL,false);
        tickets.setLayoutManager(layoutManager);

        List<String> codes = new ArrayList<>();
        try {
            // Each array element must be an object with a "code" string. A JSONException stops the
            // loop before an adapter is set, so the grid stays empty.
            JSONArray tickets_array = new JSONArray(getIntent().getStringExtra("tickets").toString());
            for(int x=0;x<tickets_array.length();x++){
                codes.add(tickets_array.getJSONObject(x).getString("code"));
                Log.i("JSON PRODUCT",tickets_array.getJSONObject(x).getString("code"));
            }

            Purchased_Data_Adapter adapter = new Purchased_Data_Adapter(this,codes);
            adapter.notifyDataSetChanged();
            tickets.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
    @Override
    public void onBackPressed()
    {
        // super.onBackPressed already finishes the activity. overridePendingTransition must come
        // right after finish, so the slide animation replaces the default exit one.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
