/*
 * Language picker shown before the main screen. Two text views act as a two-way toggle that
 * restyles the chosen option and stores the choice in `lang_en`. Continue saves the language code
 * to preferences and applies it as the locale of the app's resources. It then opens
 * `Main_Fragmenter` and closes itself.
 */
package mn.project.bidapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class Main_Language_Chooser extends AppCompatActivity {

    private TextView tv_english, tv_mongolia;
    private Button btn_continue;
    /**
     * Defaults to English, so Continue without tapping either option picks `en`. Because the field
     * is static, it keeps its value across instances in the same process.
     */
    private static boolean lang_en = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_chooser);
        getSupportActionBar().hide();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        tv_english = findViewById(R.id.tv_english);
        tv_mongolia = findViewById(R.id.tv_mongolia);
        btn_continue = findViewById(R.id.btn_continue);

        tv_english.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen option gets the `ticket_click` background with white text, and the
                // other one goes back to the bordered style with black text.
                tv_mongolia.setBackground(getResources().getDrawable(R.drawable.tv_border));
                tv_mongolia.setTextColor(Color.BLACK);

                tv_english.setBackground(getResources().getDrawable(R.drawable.ticket_click));
                tv_english.setTextColor(Color.WHITE);

                // The button label changes at once to the selected language, before any locale is
                // applied.
                btn_continue.setText("Continue");

                lang_en = true;
            }
        });

        tv_mongolia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_english.setBackground(getResources().getDrawable(R.drawable.tv_border));
                tv_english.setTextColor(Color.BLACK);

                tv_mongolia.setBackground(getResources().getDrawable(R.drawable.ticket_click));
                tv_mongolia.setTextColor(Color.WHITE);

                btn_continue.setText("Үргэлжлүүлэх");

                lang_en = false;
            }
        });

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(lang_en){
                    setAppLocale("en");
                }
                else{
                    setAppLocale("mn");
                }
            }
        });
    }

    /**
     * Saves the code first through `setLanguage`, which also sets the `setLang` flag. It then sets
     * the locale on the current configuration, using `setLocale` on API 17 and up and the old
     * `locale` field below that. `updateConfiguration` pushes the change into these resources.
     */
    private void setAppLocale(String language_code){
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        Saved_Local_Data save_language = new Saved_Local_Data(Main_Language_Chooser.this);
        save_language.setLanguage(language_code);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(new Locale(language_code.toLowerCase()));
        } else {
            configuration.locale = new Locale(language_code.toLowerCase());
        }

        resources.updateConfiguration(configuration, displayMetrics);

        Intent intent = new Intent(getApplicationContext(), Main_Fragmenter.class);
        startActivity(intent);
        // Finishing means Back from the main screen does not return to the picker.
        finish();
    }
}
