/*
 * Builds the logged-in user tab from stored data only, without any request. Glide loads the avatar
 * from the server's img path, the name falls back through three stored keys, and the underlined
 * link starts MainActivity. Below, a TabLayout and a ViewPager with an inline adapter switch
 * between Purchase_Fragment and My_Prizes_Fragment, kept in step by listeners in both directions.
 */
package mn.project.bidapp.Login_Fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import mn.project.bidapp.Login_Fragment.Profile.Prizes.My_Prizes_Fragment;
import mn.project.bidapp.Login_Fragment.Profile.Purchase.Purchase_Fragment;
import mn.project.bidapp.MainActivity;
import mn.project.bidapp.R;
import mn.project.bidapp.Saved_Local_Data;

/**
 * The user tab after log-in: the stored avatar and name, a link to the profile screen, and the
 * purchase history and prizes tabs.
 */
public class Tab_Profile extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_profile_fragment, container, false);
        SharedPreferences data = new Saved_Local_Data(getContext()).getData();

        CircleImageView avatar = view.findViewById(R.id.avatar);
        // The URL is the server string, then "img/", then the stored avatar name; the placeholder
        // shows until the image loads.
        Glide.with(this)
                .load(getString(R.string.server) + "img/" + data.getString("avatar", ""))
                .placeholder(R.mipmap.img_placeholder_profile)
                .into(avatar);

        // A social log-in's display name comes first, then the stored name, then the e-mail.
        String name = data.getString("displayName", "");
        // For a user with no displayName and an empty name, the e-mail is shown.
        if (name.isEmpty()) name = data.getString("name", "");
        if (name.isEmpty()) name = data.getString("email", "");
        TextView user_name = view.findViewById(R.id.user_name);
        user_name.setText(name);

        TextView my_profile = view.findViewById(R.id.my_profile);
        // Adds the underline to the existing paint flags rather than replacing them.
        my_profile.setPaintFlags(my_profile.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        my_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts MainActivity on top of the current one, with a slide in from the right.
                startActivity(new Intent(getContext(), MainActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.purchase_history)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.my_prizes)));

        final ViewPager viewPager = view.findViewById(R.id.pager);
        // Page 0 is the purchase history, page 1 the prizes, in tab order.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new Purchase_Fragment() : new My_Prizes_Fragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        return view;
    }
}
