/*
 * Shows one card per points program from a list of JSON objects, with the program's balance and
 * name. Taps on the card's details button are reported to a listener set from outside. Binding
 * reads the keys saldoPontos and nomePrograma; JSONObject.getString throws when a key is missing,
 * and that stops the bind.
 */
package com.br.belreren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.Util;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

import org.json.JSONObject;

public class FidelityPointsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    private List<JSONObject> mList;

    public FidelityPointsAdapter(Context c, List<JSONObject> l){
        mContext = c;
        mList = l;
        mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.cell_point_program, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        // Any exception from the reads or the formatting is swallowed. A failed bind leaves the
        // card's views showing whatever a recycled holder last showed.
        try {
            JSONObject program = mList.get(position);
            // The balance string goes through Util.numberFormat with the pattern ###,###.## before
            // it is displayed.
            String s = Util.numberFormat(program.getString("saldoPontos"), "###,###.##", 2, false);
            myViewHolder.lblBalance.setText(s);
            // Set after the balance, so a failure on the balance leaves the name unchanged as
            // well.
            myViewHolder.lblName.setText(program.getString("nomePrograma"));
        } catch (Exception e) {

        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView lblBalance, lblName;
        private Button btnDetails;
        public MyViewHolder(View itemView) {
            super(itemView);
            lblBalance = (TextView) itemView.findViewById(R.id.lblBalance);
            lblName = (TextView) itemView.findViewById(R.id.lblName);
            btnDetails = (Button) itemView.findViewById(R.id.btnDetails);


            // Only the button is wired, so taps elsewhere on the card do nothing.
            btnDetails.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mRecyclerViewOnClickListenerHack != null) {
                // The position is NO_POSITION if the row was removed before the layout updated,
                // and a null listener drops the tap.
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }
    }

    /**
     * Holders read this field on each tap, so it can be set after the list is shown.
     */
    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r) {
        mRecyclerViewOnClickListenerHack = r;
    }
}
