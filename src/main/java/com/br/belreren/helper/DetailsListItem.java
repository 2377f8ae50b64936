/*
 * A list row that builds or reuses its own view and reports its view type and whether it is
 * enabled.
 */
package com.br.belreren.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface DetailsListItem {
    View getView(View cellView, LayoutInflater inflater, ViewGroup viewGroup);

    int getViewType();

    boolean isEnabled();
}
