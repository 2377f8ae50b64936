/*
 * Leaves each row to its DetailsListItem: the adapter forwards view building, the enabled state
 * and the view type to the item at each position.
 */
package com.br.belreren.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class DetailsListAdapter extends ArrayAdapter<DetailsListItem>{

    private LayoutInflater layoutInflater;
    private int viewTypeCount;

    public DetailsListAdapter(Context context, List<DetailsListItem> items) {
        this(context, items, 1);
    }

    /**
     * viewTypeCount must be greater than every item's getViewType(), because ListView needs view
     * types in the range [0, count). With the two-argument constructor the count is 1, so every
     * item must return 0. The resource id 0 is never used, since getView never relies on
     * ArrayAdapter's own inflation.
     */
    public DetailsListAdapter(Context context, List<DetailsListItem> items, int viewTypeCount) {
        super(context, 0, items);
        layoutInflater = LayoutInflater.from(context);
        this.viewTypeCount = viewTypeCount;
    }

    /**
     * Returning false makes the list ask isEnabled for each position, so items can be individually
     * non-clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView( convertView, layoutInflater, parent);
    }
}
