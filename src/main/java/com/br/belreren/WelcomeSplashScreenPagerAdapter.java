/*
 * Supplies the welcome pager with one page per drawable id. Each page inflates the splash item
 * layout and places the image in its ImageView. The inflated view is itself the key object
 * returned to the pager. Because of that, isViewFromObject and destroyItem cast the key to
 * LinearLayout, which requires the item layout's root to be a LinearLayout.
 */
package com.br.belreren;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.br.belreren.main_app.R;

public class WelcomeSplashScreenPagerAdapter extends PagerAdapter{

    Context mContext;
    LayoutInflater mLayoutInflater;
    int [] mResources;

    public WelcomeSplashScreenPagerAdapter(Context context, int [] resources) {
        mContext = context;
        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = resources;
    }

    @Override
    public int getCount() {
        // The page count comes straight from the array, so an empty array gives a pager with no
        // pages.
        return mResources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((LinearLayout)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.welcome_splash_screen_item, container, false);
        ImageView imageView = itemView.findViewById(R.id.welcome_splash_screenImageViewItem);
        imageView.setImageResource(mResources[position]);
        // Adding the view to the container here is part of the PagerAdapter contract. destroyItem
        // removes the same object.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
