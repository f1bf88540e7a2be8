/*
 * Builds the two-tab winners screen, one tab for this week and one for all time, and links a
 * TabLayout to a ViewPager driven by Bid_Pager. The pager gets its adapter only when the network
 * is connected. Offline, a toast is shown and the pager stays empty, while the tabs still appear.
 */
package mn.project.bidapp.MyBids;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import mn.project.bidapp.CheckConnection;
import mn.project.bidapp.R;

public class Tab_bid extends Fragment {

    View view;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                view= inflater.inflate(R.layout.tab_bid_fragment, container, false);
                TabLayout tabLayout=view.findViewById(R.id.tab_layout);
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                tabLayout.setTabIndicatorFullWidth(true);
                tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.this_week)));
                tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.all_time)));

                final ViewPager viewPager = view.findViewById(R.id.pager);
                // The page count comes from the tab count, 2 here, so Bid_Pager is asked only for
                // positions 0 and 1.
                Bid_Pager adapter = new Bid_Pager(getChildFragmentManager(), tabLayout.getTabCount());
                if(new CheckConnection().isNetworkConnected(getContext())){
                    viewPager.setAdapter(adapter);
                }else {
                    Toast.makeText(getContext(),getContext().getResources().getString(R.string.offline),
                            Toast.LENGTH_LONG).show();
                }

                // The two listeners keep the tab and the pager in step: swiping updates the
                // selected tab, and tapping a tab moves the pager.
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
                return view ;

            }
}
