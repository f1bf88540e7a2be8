/*
 * Wraps the private `bidproject` preferences file that holds login data, the display name and the
 * language choice. The context, preferences and editor are static, so each new instance replaces
 * them for all holders. Every setter writes with `commit`, which finishes before it returns.
 * Logging out blanks the stored strings to `""` instead of removing them, and callers treat `""`
 * as "not set".
 */
package mn.project.bidapp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class Saved_Local_Data {
    private static Context context;
    private static SharedPreferences sharedpreferences;
    private static SharedPreferences.Editor editor;
    private static final String prefs = "bidproject";

    public Saved_Local_Data(Context ctx){
        context = ctx;
        sharedpreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
    }
    /**
     * Stores id, email and token from a register response. A missing field throws, and that skips
     * the `commit`, so nothing from the call is saved.
     */
    public void setDataRegister(JSONObject jsonObject){
        JSONObject userData = null;
        try {
            userData = jsonObject.getJSONObject("user");
            editor = sharedpreferences.edit();
            editor.putString("id",userData.getString("id"));
            editor.putString("email",userData.getString("email"));
            editor.putString("token",jsonObject.getString("token"));
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // -------------- Login data --------------------
    public void setDataLogin(JSONObject jsonObject, boolean rememberMe){
        JSONObject userData = null;
        try {
            userData = jsonObject.getJSONObject("user");
            editor = sharedpreferences.edit();
            editor.putString("id",userData.getString("id"));
            editor.putString("email",userData.getString("email"));

            // `getString` returns the text `"null"` for a JSON null, which is stored as `""` so
            // that empty checks such as the avatar test in `Main_Fragmenter` work.
            editor.putString("birthday", userData.getString("birthday").equals("null") ? "" : userData.getString("birthday"));
            editor.putString("name",userData.getString("name").equals("null") ? "" : userData.getString("name"));
            editor.putString("avatar",userData.getString("avatar").equals("null")? "" : userData.getString("avatar"));
            // Without remember-me the token is not written, and any token already stored stays as
            // it was.
            if(rememberMe) {
                editor.putString("token", jsonObject.getString("token"));
            }
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setDisplayName(String name){
        editor = sharedpreferences.edit();
        editor.putString("displayName",name);
        editor.commit();
    }
    // --------------- Language setter -----------------------
    public void setLanguage(String lang){
        editor = sharedpreferences.edit();
        editor.putString("lang",lang);
        // `setLang` records that a language has been chosen at least once.
        editor.putBoolean("setLang",true);
        editor.commit();
    }

    // --------------- CLEAR DATA ------------------------
    public void setDataClear(){
        editor = sharedpreferences.edit();
        editor.putString("id","");
        editor.putString("email","");

        editor.putString("birthday","");
        editor.putString("name","");
        editor.putString("avatar","");
        editor.putString("token","");
        editor.putString("displayName","");
        editor.commit();
    }

    /**
     * Returns the shared preferences set by the most recent constructor call.
     */
    public SharedPreferences getData(){
        return sharedpreferences;
    }
}
