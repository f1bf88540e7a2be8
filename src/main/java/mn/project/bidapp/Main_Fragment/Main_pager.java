/*
 * Pager adapter that builds one main_your_tickets page per tab from index-aligned lists of product
 * arrays, isHemjee values and checkmyitem flags, with every page given the same height.
 */
package mn.project.bidapp.Main_Fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import org.json.JSONArray;

public class Main_pager extends FragmentStatePagerAdapter {
    int mNumOfTabs;
    List<JSONArray> product;
    List<Integer> isHemjee;
    List<Boolean> checkmyitem;
    private main_your_tickets tickets;
    int height;

    public Main_pager(FragmentManager fm, int NumOfTabs, List<JSONArray> product, List<Integer> isHemjee, int height, List<Boolean> checkmyitem) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
        this.product = product;
        this.isHemjee = isHemjee;
        this.height = height;
        this.checkmyitem = checkmyitem;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The page at position p needs an entry at p in all three lists, so each list must hold at
        // least NumOfTabs items; tickets keeps only the most recently built page.
        return tickets = new main_your_tickets(product.get(position), isHemjee.get(position), height, checkmyitem.get(position));
    }


    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
