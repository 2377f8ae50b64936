/*
 * Fragments and title resources are kept in two parallel lists, both filled by addFragment, so
 * index i gives both the page and its tab title.
 */
package com.br.belreren.helper;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are the added fragments in order; each tab title is the string resource given with it.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private List<Integer> titles = new ArrayList<Integer>();

    public ViewPagerAdapter(Context context, FragmentManager fm) {
        // Only the page on screen is resumed; the other pages stop at the STARTED state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    public void addFragment(Fragment fragment, int titleRes) {
        fragments.add(fragment);
        titles.add(titleRes);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is looked up from its string resource each time a tab asks for it.
        return context.getString(titles.get(position));
    }
}
