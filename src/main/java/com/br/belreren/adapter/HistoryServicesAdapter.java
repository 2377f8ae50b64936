/*
 * Shows one row per car with its model, an identifier and its total repair amount, and forwards
 * row taps to a listener. The identifier depends on the GroupCompany given through
 * setGroupCompany: the plate when getUsePlate is true, otherwise the chassis. The company must be
 * set before the first bind, because onBindViewHolder reads it without a check.
 */
package com.br.belreren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.ModelCar;
import com.br.belreren.Util;
import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

public class HistoryServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;
    /**
     * Null until setGroupCompany is called; onBindViewHolder calls getUsePlate on it for every
     * row.
     */
    private GroupCompany groupCompany;

    private List<ModelCar> mList;

    public HistoryServicesAdapter(Context c, List<ModelCar> l){
        mContext = c;
        mList = l;
        mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.cell_car_expenses, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        ModelCar car = mList.get(position);

        // Read on each bind, so changing the company later affects only rows bound after the
        // change unless the adapter is told to rebind.
        if ( groupCompany.getUsePlate()) {
            myViewHolder.lblLicensePlate.setText( car.getLicense_plate() );
        }else
            myViewHolder.lblLicensePlate.setText(car.getChassi() );

        myViewHolder.lblModel.setText( car.getModel() );

        // The total is formatted by Util.numberFormat with the pattern ###,###.## and prefixed
        // with "R$ ", the Brazilian real sign.
        String s = "R$ " + Util.numberFormat(car.getTotalRepairs(), "###,###.##", 2, false);
        myViewHolder.lblAmount.setText(s);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView lblModel, lblLicensePlate, lblAmount;

        public MyViewHolder(View itemView) {
            super(itemView);
            lblModel = (TextView) itemView.findViewById(R.id.lblModel);
            lblLicensePlate = (TextView) itemView.findViewById(R.id.lblLicensePlate);
            lblAmount = (TextView) itemView.findViewById(R.id.lblAmount);

            // The whole row is the click target; the row has no separate buttons.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A null listener drops the tap, and the position is NO_POSITION if the row was
            // removed before the layout updated.
            if(mRecyclerViewOnClickListenerHack != null) {
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }
    }

    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r) {
        mRecyclerViewOnClickListenerHack = r;
    }

    /**
     * Returns the company last given, or null if none has been set.
     */
    public GroupCompany getGroupCompany() {
        return groupCompany;
    }

    public void setGroupCompany(GroupCompany groupCompany) {
        this.groupCompany = groupCompany;
    }
}
