/*
 * Confirmation screen that fills in the date, product name and product size from the launching
 * intent's extras and offers two buttons that return to Main_Fragmenter.
 */
package mn.project.bidapp.Main_Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;

public class Buy_Ticket_Success extends AppCompatActivity {
    TextView date, product_size,product_name, purchase_history;
    Button go_to_main_menu;
    LinearLayout isHemjee_layout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_ticket_success);
        // The theme must supply an action bar, because hide() is called on getSupportActionBar()
        // without a null check.
        getSupportActionBar().hide();
        // The light status bar flag draws dark status icons for a light background.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);


        date = findViewById(R.id.date);
        date.setText(getIntent().getStringExtra("launching_date"));

        product_size = findViewById(R.id.product_size);
        product_size.setText(getIntent().getStringExtra("product_size"));
        product_name = findViewById(R.id.product_name);
        product_name.setText(getIntent().getStringExtra("title"));
        isHemjee_layout = findViewById(R.id.isHemjee_layout);
        // The size row is hidden when product_size is the text 0 or null; the extra must be
        // present, because equals is called on it directly.
        if (getIntent().getStringExtra("product_size").equals("0")||getIntent().getStringExtra("product_size").equals("null"))
            isHemjee_layout.setVisibility(View.GONE);
        else isHemjee_layout.setVisibility(View.VISIBLE);
        purchase_history = findViewById(R.id.purchase_history);
        purchase_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Buy_Ticket_Success.this, Main_Fragmenter.class);
                // The extra fragment=5 asks Main_Fragmenter for a specific screen, while the main
                // menu button below sends no extra.
                intent.putExtra("fragment", 5);
                startActivity(intent);
            }
        });



        go_to_main_menu=findViewById(R.id.go_to_main_menu);
        go_to_main_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(Buy_Ticket_Success.this,Main_Fragmenter.class);
                startActivity(intent);
            }
        });
    }
}
