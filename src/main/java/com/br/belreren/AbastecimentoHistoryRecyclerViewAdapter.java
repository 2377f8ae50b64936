/*
 * Shows one card per row of a shared list of string arrays, putting the first two entries of each
 * row into the card's two labels. The list passed to the constructor is the one read at bind time,
 * so whoever owns it must change it in place and then notify the adapter. Each row needs at least
 * two entries, or binding it throws.
 */
package com.br.belreren;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.main_app.R;

import java.util.List;

public class AbastecimentoHistoryRecyclerViewAdapter extends RecyclerView.Adapter<AbastecimentoHistoryRecyclerViewAdapter.ItemRowHolder> {

    private List<String[]> itens;

    /**
     * Context
     */
    Context mContext;

    public AbastecimentoHistoryRecyclerViewAdapter(Context c, List<String[]> list) {
        // Keeps the caller's list reference rather than a copy, so later in-place changes show up
        // after a notify call.
        itens = list;
        mContext = c;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // here we build the recycler view cards
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.abastecimento_history_item, viewGroup, false);

        // initialize the view holder
        ItemRowHolder mh = new ItemRowHolder(view);

        return (mh);
    }

    @Override
    public void onBindViewHolder(ItemRowHolder itemRowHolder, int i) {

        String[] rowValues = itens.get(i);

        // Show the month/year and total price
        itemRowHolder.lblMonthYear.setText(rowValues[0]);
        itemRowHolder.lblTotalMonthYear.setText(rowValues[1]);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view draws no rows instead of failing.
        return ((itens != null) ? itens.size() : 0);
    }

    public class ItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView lblMonthYear; // Here show the information
        protected TextView lblTotalMonthYear; // Here show the information

        public ItemRowHolder(View itemView) {

            super(itemView);

            lblMonthYear = itemView.findViewById(R.id.lblMonthYear);
            lblTotalMonthYear = itemView.findViewById(R.id.lblTotalMonthYear);

        }

    }

}
