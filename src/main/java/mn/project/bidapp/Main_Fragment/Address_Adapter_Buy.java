/*
 * Shows a JSON array of saved addresses as a list, one row per array element, with the element's
 * title as the heading and its address fields joined into one line below it.
 */
package mn.project.bidapp.Main_Fragment;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mn.project.bidapp.Connection_Manager;
import mn.project.bidapp.R;

import org.json.JSONArray;
import org.json.JSONException;

public class Address_Adapter_Buy extends BaseAdapter {
    /**
     * These fields are static, so every instance shares the context, inflater and cmanager, and
     * building a new adapter replaces them for any older one.
     */
    private static Context context;
    private static LayoutInflater inflter;
    private static Connection_Manager cmanager;
    JSONArray address;

    public Address_Adapter_Buy(Context applicationContext, JSONArray address) {
        this.context = applicationContext;
        this.address = address;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return address.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Each call inflates a new row, and the recycled view passed in is not reused.
        view = inflter.inflate(R.layout.address_items_buy, null);
        TextView title = view.findViewById(R.id.add_title);
        TextView text = view.findViewById(R.id.add_address);
        try {
            Log.i("response_Data", address.getJSONObject(i).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If any key is missing, getString throws and the row keeps whatever was set before the
        // failure, such as a title with the address line left as the layout had it.
        try {
            title.setText(address.getJSONObject(i).getString("title"));
            // Joins address, apartment, title, city_name and country_name with commas, then adds a
            // space and postal_code, giving a line like A, B, C, D, E F.
            text.setText(address.getJSONObject(i).getString("address") + ", " + address.getJSONObject(i).getString("apartment") + ", " + address.getJSONObject(i).getString("title") +
                    ", " + address.getJSONObject(i).getString("city_name") + ", " + address.getJSONObject(i).getString("country_name") + " " + address.getJSONObject(i).getString("postal_code"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }
}
