/*
 * Callbacks for a tap and a long press on a list row, each given the view and its position.
 */
package com.br.belreren.interfaces;

import android.view.View;

public interface RecyclerViewOnClickListenerHack {
    void onClickListener(View view, int position);

    void onLongPressClickListener(View view, int position);
}
