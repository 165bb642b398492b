/*
 * Shows one swipeable dashboard page per stored inverter, with tabs titled by inverter name.
 * Building the adapter reads the inverter table and fills two global lists in Constants, spaces
 * and fragments, kept in step so index i of one matches index i of the other; the adapter and page
 * listener then read those lists by position. Selecting a page writes that inverter's id to
 * Constants.currInverter, which the first row's id seeds when the lists are built. The tab bar,
 * pager and message layout are held in public static fields, so they point to the views of the
 * most recently created instance.
 */
package com.brivivia.fragments;

import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brivivia.inverter.R;
import com.brivivia.models.ModelInverterList;
import com.brivivia.util.Constants;
import com.brivivia.util.DBManager;

import java.util.ArrayList;

public class TabFragment extends Fragment {
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public static RelativeLayout messageLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_layout, null);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);
        messageLayout = view.findViewById(R.id.messageLayout);
        // Constructing MyAdapter rebuilds Constants.spaces and Constants.fragments from the
        // database, so both lists are ready before the page listener or the posted tab setup below
        // reads them.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {

                if (position >= 0) {
                    // The page position indexes spaces directly; the id was stored as text from
                    // the row's _id, so Integer.valueOf turns it back into a number.
                    Constants.currInverter = Integer.valueOf(Constants.spaces.get(position).getId());
                    Log.e("", Constants.currInverter + "");
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Posting defers the tab setup until the view has been attached and laid out. With no
        // inverters the tab bar hides and the message layout stays visible; otherwise the tabs
        // follow the pager and the message hides.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                if (Constants.spaces == null || Constants.spaces.size() == 0) {
                    tabLayout.setVisibility(View.GONE);
                } else {
                    tabLayout.setupWithViewPager(viewPager);
                    messageLayout.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }
    /**
     * Pages come from the global fragment list, so getCount and getItem read the same list; both
     * global lists are replaced each time an adapter is built.
     */
    class MyAdapter extends FragmentPagerAdapter {
        private Fragment mCurrentFragment;


        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }
        @Override
        public Fragment getItem(int position) {
            if (Constants.fragments != null) {
                return Constants.fragments.get(position);
            }
            return null;
        }

        /**
         * Records the page the pager currently shows before the base class does its own handling;
         * getCurrentFragment returns it.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);

            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
              // The constructor assigns fragments a new list, so right after construction the
              // count is the number of inverter rows, and zero when the table is empty.
              return Constants.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (Constants.spaces != null) {
                return Constants.spaces.get(position).getName();
            }
            return null;
        }
        DBManager dbManager;
        Cursor cursor;
        public MyAdapter(FragmentManager fm) {
            super(fm);
            setupDynamicFragments();
        }

        // Builds one dashboard page per inverter stored in the local database.
        public void setupDynamicFragments() {
            dbManager = new DBManager(getActivity());
            dbManager.open();
            Constants.spaces = new ArrayList<>();

            Constants.fragments = new ArrayList<>();
            cursor= dbManager.fetchInverters();

            // The wait grows with the number of inverters: for example, if PUBLISH_TIME were 5,
            // three rows give 5*3+30 = 45, and an empty table gives 30.
            Constants.maxOnlineWait=Constants.PUBLISH_TIME*cursor.getCount()+30;

            if (cursor.getCount()!=0) {

                if (cursor.moveToFirst()) {
                    // The first row becomes the current inverter so it matches page 0 before any
                    // page is selected.
                    Constants.currInverter = Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id")));
                    do {

                        ModelInverterList model1 = new ModelInverterList();

                        // The id is kept as text here and in the page arguments.
                        model1.setId("" + cursor.getLong(cursor.getColumnIndex("_id")));
                        model1.setName(cursor.getString(cursor.getColumnIndex("inverter_name")));
                        model1.setDeviceId(cursor.getString(cursor.getColumnIndex("inverter_device_id")));

                        Constants.spaces.add(model1);
                        Bundle args = new Bundle();
                        args.putString("inverterID", model1.getId());
                        // The model id is the part of the device id before the dot.
                        args.putString("modelID", model1.getDeviceId().split("\\.")[0]);
                        // A device id without a dot comes back whole as element 0, so modelID then
                        // equals the device id; "a.b.c" gives "a".
                        DashboardFragment deviceFragment = new DashboardFragment();
                        deviceFragment.setArguments(args);
                        Constants.fragments.add(deviceFragment);

                    } while (cursor.moveToNext());
                }
            }
            // The row values are copied into the models first, so closing the cursor and database
            // here leaves both lists usable.
            cursor.close();
            dbManager.close();

        }
    }
}
