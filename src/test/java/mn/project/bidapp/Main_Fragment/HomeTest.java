package mn.project.bidapp.Main_Fragment;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import mn.project.bidapp.AppTest;
import mn.project.bidapp.Main_Fragmenter;
import mn.project.bidapp.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTest {
    @Test
    public void homeShowsOpenCategoriesAndProductCards() throws Exception {
        Main_Fragmenter main = start(Main_Fragmenter.class, intent(Main_Fragmenter.class));
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        waitFor(() -> tabs.getTabCount() > 0);
        settle();
        assertEquals(" Clothing ", tabs.getTabAt(0).getText().toString());
        RecyclerView cards = main.findViewById(R.id.tickets);
        assertTrue(cards.getAdapter().getItemCount() > 0);
    }
}
