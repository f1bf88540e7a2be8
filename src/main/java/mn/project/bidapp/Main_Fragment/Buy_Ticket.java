/*
 * Runs a four-step ticket checkout for one product: choose tickets, choose a shipping address,
 * review and pick QPay, then pay in a bank app. task_index holds the step, and taskViewer shows
 * that step's panel and colors the step bar; the next and back buttons and onBackPressed move
 * between steps. Network work runs in AsyncTasks that share static fields such as context,
 * cmanager, response and mProgressDialog, so the tasks run one after another: getTickets starts
 * getAddress, and step 3 starts orderSave, which fills invoice_id and the bank deep links for
 * GETQPAY. Returning from a bank app runs checkOrder.
 */
package mn.project.bidapp.Main_Fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.circularprogressbar.CircularProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.Login_Fragment.Profile.Add_New_Address;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;
import mn.project.bidapp.Response_Code;
import mn.project.bidapp.Saved_Local_Data;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose static fields let the nested static AsyncTasks and the static GETQPAY reach views
 * and results; onCreate sets the state they share.
 */
public class Buy_Ticket extends AppCompatActivity {
    private TextView task_number1,task_number2,task_number3,task_number4;
    private TextView product_name;
    private CircularProgressBar  task1,task2,task3,task4;
    private ImageView task1_done,task2_done,task3_done;
    private TextView back_task,next_task;
    private TextView task1_title,task2_title,task3_title,task4_title;
    /**
     * Static so the static task classes can reach it; getTickets sets its adapter once the ticket
     * list arrives.
     */
    private static RecyclerView rv_tickets;
    private GridLayoutManager manager3;
    /**
     * Current step, from 0 to 3; the next and back buttons, the QPay button and onBackPressed
     * change it and then pass it to taskViewer.
     */
    private int task_index = 0;
    private LinearLayout task1_endline,task2_startline,task2_endline,task3_startline,task3_endline,task4_startline;
    private static View payment_type;
    private static View payment_qpay;
    private static Context context;
    private static Connection_Manager cmanager;
    /**
     * Shared result slot: each task's doInBackground writes it and its onPostExecute reads it, so
     * only one task may run at a time or one reply would replace another.
     */
    private static Response response;
    private static String response_data;
    /**
     * Shared progress dialog; most tasks make a new one in onPreExecute, while orderSave reuses
     * whichever one an earlier task left here.
     */
    private static ProgressDialog mProgressDialog;
    private static OkHttpClient client;
    private static String id;
    private static RelativeLayout address;
    private static ListView lv_address;
    private TextView add_address;
    private static boolean gotAddress = false;
    private static Address_Adapter_Buy adapter_address;
    /**
     * Text of the chosen address row, shown again on the review step.
     */
    private static String shippingAdd;
    /**
     * Server id of the chosen address, sent as address_id in the order.
     */
    private static int addressID;
    /**
     * Order request built when step 3 opens and posted by orderSave.
     */
    private static JSONObject order_json;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * qpayLayouts, qpayBankName and txt_banks line up by index: entry i of each belongs to the
     * same bank button, and choosedQpay holds that index after a tap.
     */
    private static List<LinearLayout> qpayLayouts;
    private static List<String> qpayBankName;
    private static int choosedQpay;
    private static List<TextView> txt_banks;
    /**
     * Parallel lists filled by orderSave: qPay_deeplinkName.get(i) is the bank name the server
     * gave for the link qPay_deeplink.get(i).
     */
    private static List<String> qPay_deeplink;
    private static List<String> qPay_deeplinkName;
    /**
     * Raised when a bank app is launched, so onRestart checks the payment instead of reloading
     * addresses.
     */
    private static boolean call_banks = false;
    /**
     * Unit price text; onCreate replaces it with the price extra, and GETQPAY strips the ₮ sign
     * and multiplies by the ticket count.
     */
    private static String pay_amount="0₮";
    private static TextView txt_khaan,txt_state,txt_xac,txt_ub,txt_most,txt_capitron,txt_tdb;
    private static LinearLayout qpay_khaanbank,qpay_statebank,qpay_xasbank,qpay_ubbank,qpay_mostmoneybank,qpay_capitron,qpay_tdb;
    private static TextView qpay_pay;
    /**
     * Invoice of the order made on step 3; checkOrder and deleteOrder send it as the invoice_id
     * query value, and step 2 deletes its order whenever it is set.
     */
    private static String invoice_id;


    /**
     * Binds the step views, reads the title, id and price extras from the launching intent, starts
     * getTickets (which then starts getAddress) and shows step 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_ticket);
        getSupportActionBar().hide();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        context = this;
        cmanager = new Connection_Manager();
        // Each checkout preselects the first address of the logged-in user again.
        gotAddress = false;
        task1_endline = findViewById(R.id.task1_endline);
        task2_startline = findViewById(R.id.task2_startline);
        task2_endline = findViewById(R.id.task2_endline);
        task3_startline = findViewById(R.id.task3_startline);
        task3_endline = findViewById(R.id.task3_endline);
        task4_startline = findViewById(R.id.task4_startline);
        back_task = findViewById(R.id.back_task);
        next_task = findViewById(R.id.next_task);
        task_number1= findViewById(R.id.task_number1);
        task_number2= findViewById(R.id.task_number2);
        task_number3= findViewById(R.id.task_number3);
        task_number4= findViewById(R.id.task_number4);
        product_name = findViewById(R.id.product_name);
        product_name.setText(getIntent().getStringExtra("title"));
        // Product id used in the tickets URL and passed on to the success screen.
        id = getIntent().getStringExtra("id");
        task1 = findViewById(R.id.task1);
        task2 = findViewById(R.id.task2);
        task3 = findViewById(R.id.task3);
        task4 = findViewById(R.id.task4);
        task1_done = findViewById(R.id.task1_done);
        task2_done = findViewById(R.id.task2_done);
        task3_done = findViewById(R.id.task3_done);
        task1_title = findViewById(R.id.task1_title);
        task2_title = findViewById(R.id.task2_title);
        task3_title = findViewById(R.id.task3_title);
        task4_title = findViewById(R.id.task4_title);
        payment_type = findViewById(R.id.payment_type);
        payment_qpay = findViewById(R.id.payment_qpay);
        pay_amount = getIntent().getStringExtra("price");
        rv_tickets = findViewById(R.id.tickets);
        // Four columns for the ticket picker; manager3 uses three columns for the chosen-ticket
        // grid on the review step.
        GridLayoutManager manager2 = new GridLayoutManager(this,4,GridLayoutManager.VERTICAL,false);
        manager3 = new GridLayoutManager(this,3,GridLayoutManager.VERTICAL,false);
        rv_tickets.setLayoutManager(manager2);
        address = findViewById(R.id.address);
        lv_address = findViewById(R.id.lv_address);
        add_address = findViewById(R.id.add_address);
        // Opens the address form; when the user comes back, onRestart sees call_banks false and
        // reloads the list through getAddress.
        add_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Add_New_Address.class);
                intent.putExtra("paying_address",1);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
            }
        });

        // getTickets runs before any step change, so it creates the first mProgressDialog, which
        // orderSave later reuses.
        new getTickets().execute();



        taskViewer(task_index);

        // A short 30 ms buzz on each back tap.
        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        back_task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibe.vibrate(30);
                // Step 0 has no earlier step, so this button does nothing there, unlike
                // onBackPressed.
                if(task_index>0) {
                    task_index--;
                    taskViewer(task_index);
                }
            }
        });
        next_task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next advances only below step 3 and only while at least one ticket is chosen; at
                // step 3 this handler does nothing. Example: index 1 with two tickets picked
                // becomes 2 and shows the review panel.
                if(task_index<3) {
                    // The selection is read from a new Buy_Tickets_Adapter instance, not from the
                    // adapter set on rv_tickets.
                    if(new Buy_Tickets_Adapter().getChoosed_items().size()>0) {
                        task_index++;
                        taskViewer(task_index);
                    } else{
                        Toast.makeText(context,getResources().getString(R.string.ticket_zero_alert), Toast.LENGTH_LONG).show();
                    }
                    Log.i("task_index ","" + task_index);
                }

            }
        });


    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("task_index ","" + task_index);
        if(call_banks)
        {
            // One check per trip to the bank app; later returns reload the addresses.
            call_banks = false;
            new checkOrder().execute();
        }else{
            // Any other return, such as from Add_New_Address, reloads the address list so a newly
            // added entry shows.
            new getAddress().execute();
        }

    }

    /**
     * Asks the server whether the invoice from orderSave is paid, then opens the success screen or
     * steps back to the review step.
     */
    public class checkOrder extends AsyncTask<Void,Void,Void> {

        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Each task builds its dialog from the static context, which onCreate sets to this
            // activity.
            mProgressDialog = new ProgressDialog(context);
            cmanager = new Connection_Manager();

            // Set progressdialog message
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Saved_Local_Data local_data = new Saved_Local_Data(context);
            SharedPreferences pref = local_data.getData();
            String token = pref.getString("token", null);
            // Sends the check with the invoice id as the invoice_id query value and the saved
            // login token.
            response = cmanager.execute(context.getResources().getString(R.string.server)+context.getString(R.string.api_check_order) + "?invoice_id=" + invoice_id,token);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            // Without a reply the invoice and step stay as they are, so the user remains on the
            // QPay panel.
            if (response == null) {
                Toast.makeText(context,context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject json = null;
                try {
                    json=new JSONObject(response.body().string());
                    Boolean success = json.getBoolean("success");

                    // A paid order opens Buy_Ticket_Success with the product id, plus the title,
                    // product_size and launching_date extras copied from this activity's own
                    // intent.
                    if(success) {
                        Intent intent = new Intent(context, Buy_Ticket_Success.class);
                        intent.putExtra("id", id);
                        intent.putExtra("title", getIntent().getStringExtra("title"));
                        intent.putExtra("product_size", getIntent().getStringExtra("product_size"));
                        intent.putExtra("launching_date", getIntent().getStringExtra("launching_date"));
                        context.startActivity(intent);

                    } else {
                        Toast.makeText(context,context.getResources().getString(R.string.txt_error_payment), Toast.LENGTH_LONG).show();
                        // From step 3 this moves to step 2, whose taskViewer branch sees
                        // invoice_id set and starts deleteOrder for the unpaid order.
                        onBackPressed();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without a readable success flag is an unpaid order too.
                    Toast.makeText(context,context.getResources().getString(R.string.txt_error_payment), Toast.LENGTH_LONG).show();
                    onBackPressed();
                } catch (IOException e) {
                    // If the body can't be read, the dialog is already gone but no message shows
                    // and the step stays as it is.
                    e.printStackTrace();
                }
            
        }
    }

    /**
     * Shows exactly one of the four panels for the step and paints the step bar: steps before it
     * get a done tick in place of their number, steps up to it get black rings and connector
     * lines, and later ones stay light gray. Indexes outside 0 to 3 change nothing.
     */
    private void taskViewer(int task_index) {
        // Light gray marks steps not reached yet.
        int color =context.getResources().getColor(R.color.colorLightGray);
        switch (task_index) {
            case 0:
                rv_tickets.setVisibility(View.VISIBLE);
                address.setVisibility(View.GONE);
                payment_type.setVisibility(View.GONE);
                payment_qpay.setVisibility(View.GONE);

                task1_title.setVisibility(View.VISIBLE);
                task2_title.setVisibility(View.INVISIBLE);
                task3_title.setVisibility(View.INVISIBLE);
                task4_title.setVisibility(View.INVISIBLE);

                task1_done.setVisibility(View.GONE);
                task2_done.setVisibility(View.GONE);
                task3_done.setVisibility(View.GONE);

                task_number1.setVisibility(View.VISIBLE);
                task_number1.setTextColor(Color.BLACK);
                task_number2.setVisibility(View.VISIBLE);
                task_number2.setTextColor(color);
                task_number3.setVisibility(View.VISIBLE);
                task_number3.setTextColor(color);
                task_number4.setVisibility(View.VISIBLE);
                task_number4.setTextColor(color);

                task1.setForegroundStrokeColor(Color.BLACK);
                task2.setForegroundStrokeColor(color);
                task3.setForegroundStrokeColor(color);
                task4.setForegroundStrokeColor(color);

                task1_endline.setBackgroundColor(color);
                task2_endline.setBackgroundColor(color);
                task3_endline.setBackgroundColor(color);
                task2_startline.setBackgroundColor(color);
                task3_startline.setBackgroundColor(color);
                task4_startline.setBackgroundColor(color);

                next_task.setText(getResources().getString(R.string._continue));
                break;
            case 1:
                rv_tickets.setVisibility(View.GONE);
                address.setVisibility(View.VISIBLE);
                payment_type.setVisibility(View.GONE);
                payment_qpay.setVisibility(View.GONE);

                task1_title.setVisibility(View.INVISIBLE);
                task2_title.setVisibility(View.VISIBLE);
                task3_title.setVisibility(View.INVISIBLE);
                task4_title.setVisibility(View.INVISIBLE);

                task1_done.setVisibility(View.VISIBLE);
                task2_done.setVisibility(View.GONE);
                task3_done.setVisibility(View.GONE);

                task_number1.setVisibility(View.GONE);
                task_number1.setTextColor(Color.BLACK);
                task_number2.setVisibility(View.VISIBLE);
                task_number2.setTextColor(Color.BLACK);
                task_number3.setVisibility(View.VISIBLE);
                task_number3.setTextColor(color);
                task_number4.setVisibility(View.VISIBLE);
                task_number4.setTextColor(color);

                task1.setForegroundStrokeColor(Color.BLACK);
                task2.setForegroundStrokeColor(Color.BLACK);
                task3.setForegroundStrokeColor(color);
                task4.setForegroundStrokeColor(color);

                task1_endline.setBackgroundColor(Color.BLACK);
                task2_endline.setBackgroundColor(color);
                task3_endline.setBackgroundColor(color);
                task2_startline.setBackgroundColor(Color.BLACK);
                task3_startline.setBackgroundColor(color);
                task4_startline.setBackgroundColor(color);

                next_task.setText(getResources().getString(R.string._continue));

                break;
            case 2:
                rv_tickets.setVisibility(View.GONE);
                address.setVisibility(View.GONE);
                payment_type.setVisibility(View.VISIBLE);
                payment_qpay.setVisibility(View.GONE);

                task1_title.setVisibility(View.INVISIBLE);
                task2_title.setVisibility(View.INVISIBLE);
                task3_title.setVisibility(View.VISIBLE);
                task4_title.setVisibility(View.INVISIBLE);

                task1_done.setVisibility(View.VISIBLE);
                task2_done.setVisibility(View.VISIBLE);
                task3_done.setVisibility(View.GONE);

                task_number1.setVisibility(View.GONE);
                task_number2.setVisibility(View.GONE);
                task_number3.setVisibility(View.VISIBLE);
                task_number3.setTextColor(Color.BLACK);
                task_number4.setVisibility(View.VISIBLE);
                task_number4.setTextColor(color);

                task1.setForegroundStrokeColor(Color.BLACK);
                task2.setForegroundStrokeColor(Color.BLACK);
                task3.setForegroundStrokeColor(Color.BLACK);
                task4.setForegroundStrokeColor(color);

                task1_endline.setBackgroundColor(Color.BLACK);
                task2_endline.setBackgroundColor(Color.BLACK);
                task3_endline.setBackgroundColor(color);
                task2_startline.setBackgroundColor(Color.BLACK);
                task3_startline.setBackgroundColor(Color.BLACK);
                task4_startline.setBackgroundColor(color);
                next_task.setText(getResources().getString(R.string._continue));
                // The review panel repeats the chosen address text and lists the chosen ticket
                // names in the three-column grid.
                TextView choosed_address = payment_type.findViewById(R.id.address);
                choosed_address.setText(shippingAdd);
                RecyclerView rv_ticket = payment_type.findViewById(R.id.recycler_view);
                rv_ticket.setLayoutManager(manager3);
                List<Integer> choosed_ids = new Buy_Tickets_Adapter().getChoosed_items();
                List<String> choosed_names = new Buy_Tickets_Adapter().getChoosed_Name();
                // The names come from the same shared selection whose size the next button checks.
                Buy_Ticket_Tickets_Adapter adapter_tickets = new Buy_Ticket_Tickets_Adapter(context,choosed_names);
                rv_ticket.setAdapter(adapter_tickets);
                Button payqpay = payment_type.findViewById(R.id.qr_pay);
                // Coming back to this step from QPay, or after an unpaid check, deletes the order
                // created earlier; moving forward again posts a new one.
                if(invoice_id != null) {
                    new deleteOrder().execute();
                }
                payqpay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves to the QPay step as the continue button does, so back and the
                        // unpaid return step back to this step.
                        Buy_Ticket.this.task_index = 3;
                        taskViewer(3);
                    }
                });



                break;
            case 3:
                rv_tickets.setVisibility(View.GONE);
                address.setVisibility(View.GONE);
                payment_type.setVisibility(View.GONE);
                payment_qpay.setVisibility(View.VISIBLE);

                task1_title.setVisibility(View.INVISIBLE);
                task2_title.setVisibility(View.INVISIBLE);
                task3_title.setVisibility(View.INVISIBLE);
                task4_title.setVisibility(View.VISIBLE);

                task1_done.setVisibility(View.VISIBLE);
                task2_done.setVisibility(View.VISIBLE);
                task3_done.setVisibility(View.VISIBLE);

                task_number1.setVisibility(View.GONE);
                task_number2.setVisibility(View.GONE);
                task_number3.setVisibility(View.GONE);
                task_number4.setVisibility(View.VISIBLE);
                task_number4.setTextColor(Color.BLACK);

                task1.setForegroundStrokeColor(Color.BLACK);
                task2.setForegroundStrokeColor(Color.BLACK);
                task3.setForegroundStrokeColor(Color.BLACK);
                task4.setForegroundStrokeColor(Color.BLACK);

                task1_endline.setBackgroundColor(Color.BLACK);
                task2_endline.setBackgroundColor(Color.BLACK);
                task3_endline.setBackgroundColor(Color.BLACK);
                task2_startline.setBackgroundColor(Color.BLACK);
                task3_startline.setBackgroundColor(Color.BLACK);
                task4_startline.setBackgroundColor(Color.BLACK);
                next_task.setText(getResources().getString(R.string.proceed));

                address.setVisibility(View.GONE);
                payment_type.setVisibility(View.GONE);
                try {
                    // Builds the order, and the data field holds it as a JSON string, not as a
                    // nested object. Example: tickets 12 and 15 with addressID 7 give data as the
                    // text
                    // {"lotteries":[{"id":12},{"id":15}],"address_id":7,"payment_type":"qpay"}.
                    JSONObject order_ticket_data = new JSONObject();
                    JSONArray lotteries = new JSONArray();
                    List<Integer> choosed_items = new Buy_Tickets_Adapter().getChoosed_items();

                    for(int i=0;i<choosed_items.size();i++)
                    {
                        lotteries.put(new JSONObject()
                                .put("id",choosed_items.get(i)));
                    }

                    order_ticket_data.put("lotteries",lotteries);
                    order_ticket_data.put("address_id",addressID);
                    order_ticket_data.put("payment_type","qpay");
                    order_json = new JSONObject()
                            .put("data",order_ticket_data.toString());
                    Log.i("ORDER DATA",order_json.toString());
                    // Each entry to step 3, whether by next or by the QPay button, posts a new
                    // order.
                    new orderSave().execute();

                } catch (JSONException e) {
                    // If building the JSON fails, orderSave is not started and no bank links are
                    // fetched.
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }





    /**
     * Back steps one panel at a time; from step 0 it opens Main_Fragmenter without calling super,
     * so this activity is not finished here.
     */
    @Override
    public void onBackPressed() {
        if(task_index == 0)
        {
            startActivity(new Intent(this, Main_Fragmenter.class));
        } else if(task_index == 1){
            task_index--;
            taskViewer(task_index);
        } else if(task_index == 2){
            task_index--;
            taskViewer(task_index);
        } else if(task_index == 3){
            task_index--;
            taskViewer(task_index);
        }
    }

    /**
     * Posts order_json and keeps the invoice id and bank deep links from the reply for GETQPAY and
     * the later check.
     */
    public static class orderSave extends AsyncTask<Void,Void,Void> {



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the shared dialog and cmanager as earlier tasks left them; this task creates
            // neither.
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The body is the whole order_json text, sent as UTF-8 JSON together with the saved
            // token.
            RequestBody body = RequestBody.create(order_json.toString(),JSON);
            Saved_Local_Data local_data = new Saved_Local_Data(context);
            SharedPreferences pref = local_data.getData();
            String token = pref.getString("token", null);
            response = cmanager.execute(context.getResources().getString(R.string.server)+context.getString(R.string.api_order_save),token,body);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            // Without a reply, invoice_id keeps its earlier value, if any, and no bank links are
            // set.
            if (response == null) {
                Toast.makeText(context,context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject json = null;
            try {

                int responseCode = response.code();
                if (responseCode == 200) {
                    json=new JSONObject(response.body().string());
                    Log.i("QPAYRESPONSE:",json.toString());
                    // Expected reply: success.order.invoice_id and success.qpay.qPay_deeplink, an
                    // array of objects with name and link. A missing key stops parsing at that
                    // point with a logged JSONException.
                    invoice_id = json.getJSONObject("success").getJSONObject("order").getString("invoice_id");
                    JSONArray qPay_deeplinks = json.getJSONObject("success").getJSONObject("qpay").getJSONArray("qPay_deeplink");
                    // New lists replace those of any earlier order, so links from an old invoice
                    // are dropped.
                    qPay_deeplinkName = new ArrayList<>();
                    qPay_deeplink = new ArrayList<>();
                    for(int i=0;i<qPay_deeplinks.length();i++)
                    {
                        qPay_deeplinkName.add(qPay_deeplinks.getJSONObject(i).getString("name"));
                        qPay_deeplink.add(qPay_deeplinks.getJSONObject(i).getString("link"));
                        Log.i("DEEP name",qPay_deeplinks.getJSONObject(i).getString("name"));
                        // GETQPAY runs once per link and rebuilds the bank buttons each time; with
                        // an empty link array it never runs for this reply.
                        GETQPAY();
                    }
                }else
                {
                    // The error text comes from Response_Code for the status, and the body is
                    // closed unread.
                    Toast.makeText(context,new Response_Code().responseCode(responseCode,context), Toast.LENGTH_LONG).show();
                    response.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Binds the seven bank buttons on the QPay panel, shows the total, and gives each button a
     * listener that opens that bank's deep link.
     */
    private static void GETQPAY() {
        payment_qpay.setVisibility(View.VISIBLE);
        qpay_khaanbank = payment_qpay.findViewById(R.id.qpay_khaanbank);
        qpay_statebank = payment_qpay.findViewById(R.id.qpay_statebank);
        qpay_xasbank = payment_qpay.findViewById(R.id.qpay_xasbank);
        qpay_ubbank = payment_qpay.findViewById(R.id.qpay_ubbank);
        qpay_mostmoneybank = payment_qpay.findViewById(R.id.qpay_mostmoneybank);
        qpay_pay = payment_qpay.findViewById(R.id.qpay_pay);
        qpay_capitron = payment_qpay.findViewById(R.id.qpay_capitron);
        qpay_tdb = payment_qpay.findViewById(R.id.qpay_tdb);
        txt_khaan = payment_qpay.findViewById(R.id.txt_khaan);
        txt_state = payment_qpay.findViewById(R.id.txt_state);
        txt_xac = payment_qpay.findViewById(R.id.txt_xac);
        txt_ub = payment_qpay.findViewById(R.id.txt_ub);
        txt_most = payment_qpay.findViewById(R.id.txt_most);
        txt_capitron = payment_qpay.findViewById(R.id.txt_capitron);
        txt_tdb = payment_qpay.findViewById(R.id.txt_tdb);

        txt_banks = new ArrayList<>();
        txt_banks.add(txt_khaan);
        txt_banks.add(txt_state);
        txt_banks.add(txt_xac);
        txt_banks.add(txt_ub);
        txt_banks.add(txt_most);
        txt_banks.add(txt_capitron);
        txt_banks.add(txt_tdb);
        // Total is unit price times chosen tickets. Example: price "5000₮" with three tickets
        // gives 5000 × 3, shown as "15000₮". The price must be plain digits once ₮ is removed, or
        // parseInt throws NumberFormatException.
        qpay_pay.setText(Integer.parseInt(pay_amount.replace("₮",""))*new Buy_Tickets_Adapter().getChoosed_items().size() +"₮");
        qpayLayouts = new ArrayList<>();
        qpayBankName = new ArrayList<>();
        // The order of the adds fixes each bank's index; each name must sit at the same index as
        // its layout and text view.
        qpayLayouts.add(qpay_khaanbank);
        qpayBankName.add("Khan bank");
        qpayLayouts.add(qpay_statebank);
        qpayBankName.add("State bank");
        qpayLayouts.add(qpay_xasbank);
        qpayBankName.add("Xac bank");
        qpayLayouts.add(qpay_ubbank);
        qpayBankName.add("Ulaanbaatar city bank");
        qpayLayouts.add(qpay_mostmoneybank);
        qpayBankName.add("Most money");
        qpayLayouts.add(qpay_capitron);
        qpayBankName.add("Capitron bank");
        qpayLayouts.add(qpay_tdb);
        qpayBankName.add("Trade and Development bank");


        for(int i=0;i<qpayLayouts.size();i++)
        {
            // A per-iteration copy of i, so each listener keeps its own bank index.
            final int bankIndex = i;
            qpayLayouts.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets every button to the plain border and black text before marking the
                    // tapped one.
                    for(int i=0;i<qpayLayouts.size();i++)
                    {
                        qpayLayouts.get(i).setBackground(context.getResources().getDrawable(R.drawable.tv_border));
                        txt_banks.get(i).setTextColor(Color.BLACK);

                    }
                    choosedQpay=bankIndex;
                    txt_banks.get(bankIndex).setTextColor(Color.WHITE);
                    qpayLayouts.get(bankIndex).setBackground(context.getResources().getDrawable(R.drawable.ticket_click));
                    // Stays false unless a link for the bank is found, so a missing link doesn't
                    // start a payment check on return.
                    call_banks = false;

                    try {
                        // The bank display names double as lookup keys, so each must equal a
                        // "name" value from the server's deep-link list exactly. The lookup is by
                        // text, not by position, so the server list may come in any order or hold
                        // extra banks. A bank missing from it shows the invalid-data message.
                        int deeplink_id = qPay_deeplinkName.indexOf(qpayBankName.get(choosedQpay));
                        String url = qPay_deeplink.get(deeplink_id);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Set before launching, so onRestart runs checkOrder when the user returns
                        // from the bank app.
                        call_banks = true;
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e){
                        // No installed app handles the link; the message names the bank.
                        Toast.makeText(context, qpayBankName.get(choosedQpay) + " " + context.getResources().getString(R.string.txt_app_not_fount), Toast.LENGTH_LONG).show();
                    } catch (IndexOutOfBoundsException e){
                        Toast.makeText(context, context.getResources().getString(R.string.responseEmpty), Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

    }

    /**
     * Cancels the order named by invoice_id on the server; the reply is only logged.
     */
    public static class deleteOrder extends AsyncTask<Void,Void,Void> {



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(context);
            cmanager = new Connection_Manager();

            // Set progressdialog message
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Example: an invoice_id of abc gives the server address, then api_delete_order, then
            // "?invoice_id=abc".
            String url = context.getResources().getString(R.string.server)+context.getString(R.string.api_delete_order)+"?invoice_id="+invoice_id;
            Saved_Local_Data local_data = new Saved_Local_Data(context);
            SharedPreferences pref = local_data.getData();
            String token = pref.getString("token", null);
            response = cmanager.execute(url,token);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            if (response == null) {
                Toast.makeText(context,context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                return;
            }
            try {

                // Reading the body also releases the response; its content changes no state here.
                String string = response.body().string();
                Log.i("RESPONSE",string);


            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Loads the product's tickets into the picker grid, then starts getAddress unless the request
     * itself failed.
     */
    public static class getTickets extends AsyncTask<Void,Void,Void> {



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(context);
            // Set progressdialog message
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A plain OkHttp request without the login token, unlike the other tasks; the URL is
            // server plus tickets_api plus "/" plus the product id.
            Request request = new Request.Builder()
                    .url(context.getResources().getString(R.string.server)+context.getString(R.string.tickets_api)+"/"+id)
                    .build();
            client = new OkHttpClient();
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
                // null marks a failed call, so onPostExecute shows the offline message.
                response = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            if (response == null) {
                Toast.makeText(context,context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject json = null;
            JSONArray jsonArray;
            try {

                int responseCode = response.code();
                if (responseCode == 200) {

                    response_data = response.body().string();
                    json = new JSONObject(response_data);

                    // Each ticket object needs code, id, is_purchase and is_winner. The four lists
                    // stay parallel, so index i in each belongs to ticket i. A missing field
                    // throws JSONException and no adapter is set.
                    jsonArray = json.getJSONObject("success").getJSONArray("tickets");
                    List<String> codes = new ArrayList<String>();
                    List<Integer> ids = new ArrayList<Integer>();
                    List<Integer> is_purchases = new ArrayList<Integer>();
                    List<Integer> is_winners = new ArrayList<Integer>();
                    for(int i=0;i<jsonArray.length();i++)
                    {
                        JSONObject getTicket = jsonArray.getJSONObject(i);
                        codes.add(getTicket.getString("code"));
                        ids.add(getTicket.getInt("id"));
                        is_purchases.add(getTicket.getInt("is_purchase"));
                        is_winners.add(getTicket.getInt("is_winner"));
                    }

                    Buy_Tickets_Adapter adapter = new Buy_Tickets_Adapter(context,codes,ids,is_purchases,is_winners);
                    rv_tickets.setAdapter(adapter);


                }else
                {
                    Toast.makeText(context,new Response_Code().responseCode(responseCode,context), Toast.LENGTH_LONG).show();
                    response.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Runs after parsing even on an error status or bad JSON, but not when response is
            // null, because of the early return above.
            new getAddress().execute();
        }
    }

    /**
     * Loads the user's addresses into lv_address, preselects the first one once per checkout, and
     * keeps shippingAdd and addressID in step with the tapped row.
     */
    public static class getAddress extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(context);

            // Set progressdialog message
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Saved_Local_Data local_data = new Saved_Local_Data(context);
            SharedPreferences pref = local_data.getData();
            String token = pref.getString("token", null);
            // Uses the saved token; the reply is read in onPostExecute.
            response = cmanager.execute(context.getResources().getString(R.string.server)+context.getString(R.string.api_user_address),token);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            // When offline, the previous adapter, selection and click listener stay as they were.
            if (response == null) {
                Toast.makeText(context,context.getResources().getString(R.string.offline), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject json = null;
            JSONArray jsonArray;
            try {

                int responseCode = response.code();
                if (responseCode == 200) {

                    json=new JSONObject(response.body().string());
                    // Expects success.address to be an array, from which Address_Adapter_Buy
                    // builds the rows.
                    jsonArray = json.getJSONObject("success").getJSONArray("address");
                    adapter_address = new Address_Adapter_Buy(context,jsonArray);
                    lv_address.setAdapter(adapter_address);
                    if(jsonArray.length()>0)
                    {
                        // gotAddress is reset by onCreate, so the first address is preselected once
                        // per checkout. Later reloads keep the earlier choice in shippingAdd and
                        // addressID.
                        if(!gotAddress) {
                            // Row 0 gets the active icon and its shown text becomes shippingAdd;
                            // addressID comes from the first JSON entry.
                            ImageView check = getViewByPosition(0, lv_address).findViewById(R.id.check_address);
                            TextView address = getViewByPosition(0, lv_address).findViewById(R.id.add_address);
                            check.setImageResource(R.mipmap.btn_radio_active);
                            try {
                                shippingAdd = address.getText().toString();
                                // The id is read as text and parsed, so it must hold a whole
                                // number for parseInt.
                                addressID = Integer.parseInt(jsonArray.getJSONObject(0).getString("id"));


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    // Set even for an empty list, so after adding a first address the next reload
                    // leaves it unselected until it is tapped.
                    gotAddress = true;

                    // Works like a radio group: the tapped row gets the active icon and becomes
                    // shippingAdd and addressID, and every other row gets the plain icon.
                    lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Rows that are off screen come from getViewByPosition as new views,
                            // not the ones in the list.
                            for (int i = 0; i < adapter_address.getCount(); i++) {
                                ImageView check = getViewByPosition(i, lv_address).findViewById(R.id.check_address);
                                TextView address = getViewByPosition(i, lv_address).findViewById(R.id.add_address);
                                if (position == i) {
                                    check.setImageResource(R.mipmap.btn_radio_active);
                                    try {
                                        shippingAdd = address.getText().toString();
                                        addressID = Integer.parseInt(jsonArray.getJSONObject(position).getString("id"));

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    check.setImageResource(R.mipmap.btn_radio);
                                }

                            }
                        }
                    });
                }else
                {
                    Toast.makeText(context,new Response_Code().responseCode(responseCode,context), Toast.LENGTH_LONG).show();
                    response.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Returns the list's child view when pos is on screen, otherwise a new row from the adapter.
     * Example: a first visible position of 4 with 5 children gives a last position of 8; pos 6
     * maps to child 2, while pos 10 is built through getView with no view to reuse.
     */
    public static View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

}
