/*
 * Shows a statement of points entries built from JSON objects, each as a short date, a description
 * and a signed, coloured amount. onBindViewHolder reads pontos, data, descricao and tipo from each
 * entry, and a missing key or bad value ends that bind silently. Rows have no click handling.
 */
package com.br.belreren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.Util;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

import org.json.JSONObject;

public class FidelityPointsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    private List<JSONObject> mList;

    /**
     * Binding compares tipo with DEBIT alone, so any other value, CREDITO or not, takes the credit
     * styling.
     */
    private String DEBIT = "DEBITO",
            CREDIT = "CREDITO";

    public FidelityPointsListAdapter(Context c, List<JSONObject> l){
        mContext = c;
        mList = l;
        mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.cell_point_list, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        // Steps run in order until one throws. The catch then swallows the exception, and the
        // views not yet set keep a recycled holder's old contents.
        try {
            JSONObject entry = mList.get(position);
            String s = Util.numberFormat(entry.getString("pontos"), "###,###.##", 2, false);
            // Shows the first five characters of data. A shorter value makes substring throw,
            // which ends the bind before the description and amount are set.
            myViewHolder.lblDate.setText(entry.getString("data").substring(0, 5));
            myViewHolder.lblDescription.setText(entry.getString("descricao"));
            // A debit gets red text and a leading minus sign, so a formatted "150" shows as
            // "-150". Any other type gets green text and no sign.
            if(entry.getString("tipo").equals(DEBIT)) {
                myViewHolder.lblAmount.setTextColor(mContext.getResources().getColor(R.color.red_700));
                s = "-" + s;
            }else
                myViewHolder.lblAmount.setTextColor(mContext.getResources().getColor(R.color.green_700));

            // Set last, after the colour and sign are decided.
            myViewHolder.lblAmount.setText(s);
        } catch (Exception e) {

        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView lblDate, lblDescription, lblAmount;
        public MyViewHolder(View itemView) {
            super(itemView);
            lblDate = (TextView) itemView.findViewById(R.id.lblDate);
            lblDescription = (TextView) itemView.findViewById(R.id.lblDescription);
            lblAmount = (TextView) itemView.findViewById(R.id.lblAmount);
        }
    }

}
