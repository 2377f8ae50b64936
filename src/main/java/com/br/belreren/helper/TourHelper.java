/*
 * Shows a tour tooltip holding a description next to a target view, and sets the label of the next
 * button on a ViewPager page. The tooltip method casts context to Activity. It needs a tooltip
 * layout with the id activity_main_tooltipRelativeLayout in that activity's current view, and
 * returns the ToolTipView the layout shows.
 */
package com.br.belreren.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.br.belreren.main_app.R;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

public class TourHelper {

    public static ToolTipView showPopupDialogForItem(Context context, String description, View targetView){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because ToolTip places the view itself.
        View view = inflater.inflate(R.layout.tour_popup_item, null);

        TextView textView = view.findViewById(R.id.txtDescription);

        textView.setText(description);

        // Throws ClassCastException if context is not an Activity. findViewById returns null when
        // the layout lacks the tooltip container, and the call below then throws.
        Activity activity = (Activity) context;
        ToolTipRelativeLayout tooltipRelativeLayout = activity.findViewById(R.id.activity_main_tooltipRelativeLayout);

        ToolTip toolTip = new ToolTip()
                .withContentView(view)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP)
                ;

        return tooltipRelativeLayout.showToolTipForView(toolTip, targetView);
    }

    public static void changeViewPagerButtonText(ViewPager viewPager, int index, String text){
        // getChildAt uses the pager's currently attached child views, not adapter positions. A
        // page that is not attached gives null and is skipped.
        View view = viewPager.getChildAt(index);
        if(view != null){
            // Every attached page must contain btnNext, or setText throws on null.
            Button button = view.findViewById(R.id.btnNext);
            button.setText(text);
        }
    }
}
