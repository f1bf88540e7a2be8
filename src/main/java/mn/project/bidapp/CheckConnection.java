/*
 * Reports whether the device has an active, connected network by asking the system
 * ConnectivityManager on every call.
 */
package mn.project.bidapp;

import android.content.Context;
import android.net.ConnectivityManager;

public class CheckConnection {
    public boolean isNetworkConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }
}
