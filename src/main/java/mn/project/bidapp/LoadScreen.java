/*
 * Shows an animated logo as a splash screen and moves on after 4000 ms. If the setLang flag was
 * saved earlier, it applies the saved language to the app resources and opens Main_Fragmenter.
 * Otherwise it opens Main_Language_Chooser so a language can be picked. The delayed task is posted
 * on the handler field, whose callbacks onDestroy clears.
 */
package mn.project.bidapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.Locale;

public class LoadScreen extends AppCompatActivity {
    private ImageView img_motion;
    private Handler handler = new Handler();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_load_screen );

        getSupportActionBar().hide();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        img_motion = findViewById( R.id.img_motion );

        Glide.with( this )
                .load( R.raw.logo_motion_bid )
                .apply( new RequestOptions().diskCacheStrategy( DiskCacheStrategy.NONE ) )
                .into( img_motion );

        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                boolean setLang = new Saved_Local_Data( getApplicationContext() ).getData().getBoolean( "setLang", false );

                if( setLang ) {
                    Resources res = getResources();
                    DisplayMetrics dm = res.getDisplayMetrics();
                    Configuration conf = res.getConfiguration();

                    String lang;
                    // Any saved value other than en, including an unexpected one, selects mn, and
                    // a missing key counts as en.
                    if ( !new Saved_Local_Data( getApplicationContext() ).getData().getString( "lang", "en").equals("en") ) {
                        lang = "mn";
                    } else {
                        lang = "en";
                    }

                    // setLocale exists only from API 17, so older devices set the locale field
                    // directly.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                        conf.setLocale( new Locale( lang ) );
                    } else {
                        conf.locale = new Locale( lang );
                    }

                    // Applies the chosen locale to these resources before the next activity is
                    // started.
                    res.updateConfiguration( conf, dm );

                    Intent intent = new Intent( getApplicationContext(), Main_Fragmenter.class );
                    startActivity( intent );
                    // Finishing removes the splash from the back stack, so Back from the next
                    // screen does not return to it.
                    finish();
                } else {
                    Intent intent = new Intent( getApplicationContext(), Main_Language_Chooser.class );
                    startActivity( intent );
                    finish();
                }
            }
        }, 4000);
    }

    /** A splash left before the 4000 ms pass opens nothing. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages( null );
    }
}
