/*
 * Shows the signed-in user's profile from locally saved values: name, email, birthday and an
 * avatar loaded from the server's img/ path. Links open screens to change the password, add an
 * address or edit the profile, and logout clears saved data after a confirm dialog. On create, the
 * getAddress task fetches the addresses with the saved token. On a 200 reply it fills addressJson
 * with each address as JSON text and binds it to a swipe list whose rows open Update_Address and
 * whose second swipe button removes a row. The task and the adapter share state through static
 * fields.
 */
package mn.project.bidapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import mn.project.bidapp.Login_Fragment.Change_Password;
import mn.project.bidapp.Login_Fragment.Profile.Add_New_Address;
import mn.project.bidapp.Login_Fragment.Profile.Edit_Profile;
import mn.project.bidapp.Login_Fragment.Profile.Update_Address;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private SwipeMenuListView rv_address;
    private TextView change_password, add_shipp, edit_profile, user_name, user_email, user_birthday;
    private CircleImageView avatar;
    private Button btn_logout;
    /**
     * Set in doInBackground and read in onPostExecute; being static, it is shared by every
     * instance of this activity.
     */
    private static Response response;
    private static String response_Data;
    /**
     * Created only after a 200 reply, so it stays null until then.
     */
    private static ListDataAdapter address_adapter;
    private static Connection_Manager cmanager;
    /**
     * Set to the newest instance in onCreate; getAddress, dp2px and the listeners all read it.
     */
    private static Context context;
    private SharedPreferences sharedPreferences;
    /**
     * Each element is one address object kept as JSON text, and getView and the row click listener
     * parse it again on each use.
     */
    private static ArrayList<String> addressJson;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.fragment_profile );

        context = this;
        cmanager = new Connection_Manager();
        // A fresh empty list on each create drops addresses left by an earlier instance before the
        // new fetch fills it.
        addressJson = new  ArrayList<>();

        sharedPreferences = new Saved_Local_Data( context ).getData();

        rv_address = findViewById( R.id.rv_address );
        avatar = findViewById( R.id.avatar );

        user_name = findViewById( R.id.user_name );
        // Keys that were never saved show as empty text.
        user_name.setText( sharedPreferences.getString( "name", "" ) );

        user_email = findViewById( R.id.user_email );
        user_email.setText( sharedPreferences.getString( "email", "" ) );

        user_birthday = findViewById( R.id.user_birthday );
        user_birthday.setText( sharedPreferences.getString( "birthday", "" ) );

        // The URL is the server string from resources plus img/ plus the saved avatar name, and
        // the placeholder shows until the image arrives.
        Glide.with( this )
                .load( getString( R.string.server ) + "img/" + sharedPreferences.getString( "avatar", "" ) )
                .placeholder( R.mipmap.img_placeholder_profile )
                .into( avatar );

        change_password = findViewById( R.id.change_password );
        // OR-ing the flag adds an underline while keeping the paint flags the view already has;
        // the next two links do the same.
        change_password.setPaintFlags(change_password.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent change_password = new Intent( context, Change_Password.class );
                startActivity( change_password );
                overridePendingTransition( R.anim.slide_from_right, R.anim.slide_to_left );
            }
        });

        add_shipp = findViewById( R.id.add_shipp );
        add_shipp.setPaintFlags(add_shipp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        add_shipp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent add_shipp = new Intent( context, Add_New_Address.class );
                startActivity( add_shipp );
                overridePendingTransition( R.anim.slide_from_right, R.anim.slide_to_left );
            }
        });

        edit_profile = findViewById( R.id.edit_profile );
        edit_profile.setPaintFlags(edit_profile.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        edit_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent edit_profile = new Intent( context, Edit_Profile.class );
                startActivity( edit_profile );
                overridePendingTransition( R.anim.slide_from_right, R.anim.slide_to_left );
            }
        });

        btn_logout = findViewById( R.id.btn_logout );
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder( context );
                // With cancelable false, Back or a tap outside does not close the dialog, so only
                // yes or no can dismiss it.
                builder.setMessage( getResources().getString( R.string.exit_answer ) )
                        .setCancelable( false )
                        .setPositiveButton( getResources().getString( R.string.yes ), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clears the locally saved data through Saved_Local_Data, then
                                // opens Main_Fragmenter with fragment extra 5; this activity is
                                // not finished.
                                new Saved_Local_Data( context ).setDataClear();

                                startActivity( new Intent( context, Main_Fragmenter.class )
                                        .putExtra( "fragment", 5) );
                            }
                        })
                        .setNegativeButton( getResources().getString( R.string.no ), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Starts the address fetch; the list stays empty until onPostExecute binds the results.
        new getAddress().execute();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {
        switch ( menuItem.getItemId() ) {
            case R.id.menu_tab:
                // The new row's text carries the list size before the add, so with 3 rows the
                // added one reads List item --> 3.
                addressJson.add( "List item --> " + addressJson.size() );
                address_adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected( menuItem );
    }

    public class ListDataAdapter extends BaseAdapter {
        /**
         * Reassigned on every getView call, so it only ever refers to the row currently being
         * bound.
         */
        ViewHolder holder;
        @Override
        public int getCount() {
            return addressJson.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view inflates address_items and caches its three text views in a
            // ViewHolder tag, while a recycled view reuses that tag, so findViewById runs only
            // once per row view.
            if ( convertView == null ) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate( R.layout.address_items, null );

                holder.tv_numb = convertView.findViewById( R.id.add_number );
                holder.tv_tittle = convertView.findViewById( R.id.add_title );
                holder.tv_address = convertView.findViewById( R.id.add_address );

                convertView.setTag( holder );
            } else
                holder = ( ViewHolder ) convertView.getTag();

            try {
                JSONObject json_row = new JSONObject( addressJson.get( position ) );
                // The int sum is done before the string join, so position 2 shows 3.
                holder.tv_numb.setText( position + 1 + "." );
                holder.tv_tittle.setText( json_row.getString( "title" ) );

                // Joins the fields with commas and puts the postal code after a space, so values
                // a, b, t, c, k and p give a, b, t, c, k p. A missing key throws before setText,
                // leaving the address text as it was.
                String address = json_row.getString("address") + ", " +
                        json_row.getString( "apartment" ) + ", " +
                        json_row.getString( "title" ) + ", " +
                        json_row.getString( "city_name" ) + ", " +
                        json_row.getString( "country_name" ) + " " +
                        json_row.getString( "postal_code" );

                holder.tv_address.setText( address );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            TextView tv_numb, tv_tittle, tv_address;
        }
    }

    /**
     * Converts dp to whole pixels using the stored context's screen density; at density 2.0, 90 dp
     * gives 180 px, and the cast drops any fraction.
     */
    private static int dp2px( int dp ) {
        return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }

    /**
     * Only the network call and the body read run in the background. All parsing and UI setup
     * happen in onPostExecute on the main thread.
     */
    public class getAddress extends AsyncTask< Void, Void, Void > {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground( Void... voids ) {
            // GETs the server string plus the address path with the saved token; with no saved
            // token, null is passed and no Authorization header is sent.
            response = cmanager.execute(
                    context.getResources().getString( R.string.server ) + context.getString( R.string.api_user_address ),
                    new Saved_Local_Data ( context ).getData().getString( "token", null )
            );

            try {
                if ( response != null ) {
                    // An OkHttp body can be read only once, so it is read here, off the main
                    // thread, and kept for onPostExecute.
                    response_Data = response.body().string();
                }
            } catch ( IOException e ) {
                response = null;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute( Void aVoid ) {
            super.onPostExecute( aVoid );

            // The request or the body read failed.
            if ( response == null ) {
                return;
            }
            try {
                int responseCode = response.code();

                // Only 200 builds the list; any other code shows a toast with the text
                // Response_Code gives for that code.
                switch ( responseCode ) {
                    case 200 :
                        JSONObject json_success = new JSONObject( response_Data );
                        // Expects a body shaped as success, then address holding an array, and any
                        // other shape throws JSONException.
                        JSONArray jsonMainArr = json_success.getJSONObject("success").getJSONArray("address");

                        // Rows are appended to the existing list rather than replacing it.
                        for (int i = 0; i < jsonMainArr.length(); i++){
                            addressJson.add( jsonMainArr.get( i ).toString() );
                        }

                        // Gives each row two swipe buttons 90 dp wide, a blue one at index 0 and a
                        // red one at index 1; these indexes reach onMenuItemClick.
                        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
                            @Override
                            public void create( SwipeMenu menu ) {
                                SwipeMenuItem like_Item = new SwipeMenuItem( context );
                                like_Item.setBackground( new ColorDrawable( Color.rgb( 0x30, 0xB1, 0xF5 ) ) );
                                like_Item.setWidth( dp2px( 90 ) );
                                like_Item.setIcon( R.drawable.com_facebook_button_icon );
                                menu.addMenuItem( like_Item );

                                SwipeMenuItem delete_Item = new SwipeMenuItem( context );
                                delete_Item.setBackground( new ColorDrawable( Color.rgb( 0xF9, 0x3F, 0x25 ) ) );
                                delete_Item.setWidth( dp2px( 90 ) );
                                delete_Item.setIcon( R.drawable.com_facebook_send_button_icon );
                                menu.addMenuItem( delete_Item );
                            }
                        };

                        // Made after the list is filled, so the first bind already shows every
                        // row.
                        address_adapter = new ListDataAdapter();

                        rv_address.setAdapter( address_adapter );
                        rv_address.setMenuCreator( swipeMenuCreator );
                        // Tapping a row opens it for editing with its id and JSON text.
                        rv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    // addressID comes from the row's id field, and a row without
                                    // one throws, so nothing opens.
                                    startActivity( new Intent( context, Update_Address.class )
                                            .putExtra( "addressID", new JSONObject( addressJson.get( position ) ).getString( "id" ) )
                                            .putExtra( "currentAddress", addressJson.get( position ) ) );
                                    overridePendingTransition( R.anim.slide_from_right, R.anim.slide_to_left );
                                } catch ( JSONException e ) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        rv_address.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                                // Index 0 only shows a toast. Index 1 removes the row from the
                                // in-memory list alone, and because row numbers come from
                                // position, the rows below it are renumbered on refresh.
                                switch (index) {
                                    case 0:
                                        Toast.makeText( context, "Like button press", Toast.LENGTH_SHORT ).show();
                                        break;
                                    case 1:
                                        addressJson.remove(position);
                                        address_adapter.notifyDataSetChanged();
                                        Toast.makeText( context, "Item deleted", Toast.LENGTH_SHORT ).show();
                                        break;
                                }
                                return true;
                            }
                        });
                        break;
                    default:
                        Toast.makeText( context, new Response_Code().responseCode( responseCode, context ), Toast.LENGTH_LONG ).show();
                        break;
                }
            } catch ( JSONException e ) {
                // Parse errors are only logged, and the list is left as it was.
                e.printStackTrace();
            }
        }
    }
}
