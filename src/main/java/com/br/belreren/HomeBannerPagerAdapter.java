package com.br.belreren;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.br.belreren.main_app.R;

/**
 * Banner pager with one page per drawable resource id in mResources.
 */
public class HomeBannerPagerAdapter extends PagerAdapter {
    Context mContext;
    LayoutInflater mLayoutInflater;

    int[] mResources;

    public HomeBannerPagerAdapter(Context context, int[] resources) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = resources;
    }

    @Override
    public int getCount() {
        return mResources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Assumes the root of home_banner_item is a LinearLayout, since instantiateItem returns
        // that root as the page key.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.home_banner_item, container, false);

        //inserindo imagem do banner
        ImageView imageView = (ImageView) itemView.findViewById(R.id.homeBannerImageViewItem);
        imageView.setImageResource(mResources[position]);

        // The adapter itself must add the page to the container; destroyItem removes the same
        // view.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
