/*
 * Supplies ViewPager pages for an introductory tour, one page per string array, with the
 * description in element 0 and the welcome text in element 1. instantiateItem inflates, fills and
 * adds each page to the container, and destroyItem removes it again. The inflated root view itself
 * serves as the page key. Every page's Next button reports to the listener set through
 * setmListener.
 */
package com.br.belreren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.br.belreren.main_app.R;

import java.util.List;

public class TourPagerAdapter extends PagerAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<String[]> messages;
    private TourClickListener mListener;

    public interface TourClickListener {
        void onNextClick(Boolean finished);
    }

    public void setmListener(TourClickListener listener) {
        this.mListener = listener;
    }

    public TourPagerAdapter(Context context, List<String[]> messages) {
        this.mContext = context;
        // The inflater is assigned only when the service lookup returns one; otherwise it stays
        // null and instantiateItem cannot inflate.
        if(mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) != null)
            this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Casts to RelativeLayout, so the root of tour_viewpager_item must be a RelativeLayout;
        // destroyItem relies on the same cast.
        return view == (RelativeLayout) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.tour_viewpager_item, container, false);

        // Only the second page (position 1) hides the chat bubble; every other page shows it.
        if(position == 1)
            ((LinearLayout) itemView.findViewById(R.id.chatBubble)).setVisibility(View.GONE);

        String[] msg = messages.get(position);

        TextView txtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
        TextView txtWelcome = (TextView) itemView.findViewById(R.id.txtWelcome);
        Button btnNext = (Button) itemView.findViewById(R.id.btnNext);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always passes false. setmListener must be called before any tap, because
                // mListener is called here directly.
                mListener.onNextClick(false);
            }
        });

        txtDescription.setText(msg[0]);
        txtWelcome.setText(msg[1]);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }


}
