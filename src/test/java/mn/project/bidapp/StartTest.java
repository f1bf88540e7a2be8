/*
 * Checks where the splash leads, and that the chosen language reaches both string resources and
 * the main screen's tabs. afterSplash proves the splash starts nothing until its 4 s have passed,
 * then finishes and returns what it started. firstTab waits for the tab bar to fill and reads its
 * first label. The second test keeps one SharedPreferences handle across two runs of the chooser.
 */
package mn.project.bidapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the splash, the language chooser and the main screen in the chosen language. */
public class StartTest extends AppTest {
    /** The activity the given one opens once the 4 s splash has passed. */
    private static Intent afterSplash(LoadScreen splash) {
        // Nothing may be started before the clock moves, so the splash must wait for its delay.
        assertNull(next(splash));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(splash.isFinishing());
        return next(splash);
    }

    private static String firstTab(Main_Fragmenter main) throws InterruptedException {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Tabs are added after the activity starts, so a count of 0 means they are not loaded yet.
        waitFor(() -> tabs.getTabCount() > 0);
        return tabs.getTabAt(0).getText().toString();
    }

    @Test
    public void splashOpensChooserOnFirstRunElseMainInSavedLanguage() throws Exception {
        LoadScreen splash = start(LoadScreen.class, intent(LoadScreen.class));
        assertNotNull(((ImageView) splash.findViewById(R.id.img_motion)).getDrawable());
        assertEquals(Main_Language_Chooser.class.getName(), afterSplash(splash).getComponent().getClassName());

        // A later start, with Mongolian saved by an earlier run.
        new Saved_Local_Data(splash).setLanguage("mn");
        LoadScreen again = start(LoadScreen.class, intent(LoadScreen.class));
        Intent main = afterSplash(again);
        assertEquals(Main_Fragmenter.class.getName(), main.getComponent().getClassName());
        Main_Fragmenter shown = start(Main_Fragmenter.class, main);
        // The offline string resolving to Mongolian shows that resource lookups follow the saved
        // language, as well as the tab labels.
        assertEquals("Интернэт холболт алга", shown.getString(R.string.offline));
        assertEquals(" Хувцас ", firstTab(shown));
    }

    @Test
    public void chooserSavesAndAppliesTheLanguageAndOpensMain() throws Exception {
        // Mongolian first, then English: the last pick counts.
        Main_Language_Chooser chooser = start(Main_Language_Chooser.class, intent(Main_Language_Chooser.class));
        chooser.findViewById(R.id.tv_mongolia).performClick();
        // A pick relabels the continue button at once, before anything is saved.
        assertEquals("Үргэлжлүүлэх", text(chooser.getWindow().getDecorView(), R.id.btn_continue));
        chooser.findViewById(R.id.tv_english).performClick();
        chooser.findViewById(R.id.btn_continue).performClick();
        SharedPreferences saved = new Saved_Local_Data(chooser).getData();
        assertEquals("en", saved.getString("lang", null));
        assertTrue(saved.getBoolean("setLang", false));
        assertTrue(chooser.isFinishing());
        assertEquals(" Clothing ", firstTab(start(Main_Fragmenter.class, next(chooser))));

        chooser = start(Main_Language_Chooser.class, intent(Main_Language_Chooser.class));
        chooser.findViewById(R.id.tv_mongolia).performClick();
        chooser.findViewById(R.id.btn_continue).performClick();
        // saved, obtained through the first chooser, still sees the second run's mn.
        assertEquals("mn", saved.getString("lang", null));
        Main_Fragmenter main = start(Main_Fragmenter.class, next(chooser));
        assertEquals("Интернэт холболт алга", main.getString(R.string.offline));
        assertEquals(" Хувцас ", firstTab(main));
        settle();
        // settle lets the first tab's tickets load, and the first ticket's name shows in
        // Mongolian.
        assertEquals("Өвлийн хүрэм", text(main.findViewById(R.id.tickets), R.id.tv_ticket_name));
    }
}
