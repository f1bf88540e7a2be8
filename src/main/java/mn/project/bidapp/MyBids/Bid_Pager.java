/*
 * Pager adapter for the winners screen: position 0 builds a Week_Winner page and position 1 a
 * Week_Winner_All page, with the page count fixed by the constructor.
 */
package mn.project.bidapp.MyBids;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class Bid_Pager extends FragmentStatePagerAdapter {
    int mNumOfTabs;
    private Fragment fragment;

    public Bid_Pager(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        if (position==0) {
            fragment= new Week_Winner();
        } else if (position==1) {
            fragment= new Week_Winner_All();
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
