/*
 * Feeds a view pager with a new login page at position 0 and a new FAQ page at position 1. The
 * page count is whatever number the caller passes in.
 */
package mn.project.bidapp.Login_Fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class Login_Pager extends FragmentStatePagerAdapter {
    int mNumOfTabs;
    private Fragment fragment;

    public Login_Pager(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a fresh fragment. The state-pager adapter keeps the fragment's saved
        // state, not the instance.
        if(position == 0){
            fragment = new Login_Fragment();
        }else if(position ==1){
            fragment = new Faq_Fragment();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
