/*
 * Chooses what the user tab shows from the stored token. With a token, it swaps Tab_Profile into
 * fragment_loader and returns no view. Otherwise it inflates the log-in layout and links a two-tab
 * TabLayout to a ViewPager in both directions.
 */
package mn.project.bidapp.Login_Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import mn.project.bidapp.R;
import mn.project.bidapp.Saved_Local_Data;

/**
 * The user tab. A logged-in user (stored token) gets Tab_Profile in its place; otherwise it shows
 * the log-in and FAQ tabs over a ViewPager fed by Login_Pager.
 */
public class Tab_Login extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any non-empty stored token counts as logged in; it is not checked with the server here.
        if (!new Saved_Local_Data(getContext()).getData().getString("token", "").equals("")) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_loader, new Tab_Profile()).commit();
            // Returning null gives this fragment no view; the committed transaction puts
            // Tab_Profile in its place.
            return null;
        }
        View view = inflater.inflate(R.layout.tab_login_fragment, container, false);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tab order must match Login_Pager positions: 0 is log in, 1 is FAQ.
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.log_in)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.faq)));

        final ViewPager viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(new Login_Pager(getChildFragmentManager(), tabLayout.getTabCount()));
        // The two listeners keep tab and page in step: a swipe selects the tab, and a tap on a tab
        // moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        return view;
    }
}
