/*
 * Shows service history entries as cards, copying eight CarService fields straight into labels
 * with no formatting. Each card sends taps from both the whole card and its details button to one
 * listener. The tapped view is passed along, so the listener can tell which one was pressed. The
 * list is stored as given and read on each bind and count.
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

import com.br.belreren.data.carexpenses.CarService;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

public class HistoryServicesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mLayoutInflater;
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    private List<CarService> mList;

    /**
     * The Context is used only to get the inflater; no reference to it is kept.
     */
    public HistoryServicesListAdapter(Context c, List<CarService> l) {
        mList = l;
        mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.cell_car_service, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        // Every label is set on every bind, so a recycled card does not keep text from its
        // previous service.
        CarService carService = mList.get(position);

        myViewHolder.lblTitle.setText(carService.getTitleService());
        myViewHolder.lblDate.setText(carService.getDateService());
        myViewHolder.lblAmountItens.setText(carService.getAmountItens());
        myViewHolder.lblAmountServices.setText(carService.getAmountServices());
        myViewHolder.lblStatus.setText(carService.getStatusService());
        myViewHolder.lblNumberOS.setText(carService.getNumberOS());
        myViewHolder.lblCompanyName.setText(carService.getCompanyName());
        myViewHolder.lblSum.setText(carService.getAmountSum());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView lblTitle,
                lblDate,
                lblAmountItens,
                lblAmountServices,
                lblStatus,
                lblNumberOS,
                lblCompanyName,
                lblSum;

        /**
         * Forwards its taps separately from the card, so the listener can open details from the
         * button alone.
         */
        private Button  btnDetails;

        public MyViewHolder(View itemView) {
            super(itemView);
            lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);
            lblDate = (TextView) itemView.findViewById(R.id.lblDate);
            lblAmountItens = (TextView) itemView.findViewById(R.id.lblAmountItens);
            lblAmountServices = (TextView) itemView.findViewById(R.id.lblAmountServices);
            lblStatus = (TextView) itemView.findViewById(R.id.lblStatus);
            lblNumberOS = (TextView) itemView.findViewById(R.id.lblNumberOS);
            lblCompanyName = (TextView) itemView.findViewById(R.id.lblCompanyName);
            lblSum = (TextView) itemView.findViewById(R.id.lblSum);

            btnDetails = (Button) itemView.findViewById(R.id.btnDetails);

            // The button and the card both call the same onClick. A tap on the button is taken by
            // the button and does not also fire the card's handler.
            btnDetails.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // v is either the details button or the card itself. The position is NO_POSITION if
            // the row was removed before the layout updated.
            if(mRecyclerViewOnClickListenerHack != null) {
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }
    }

    /**
     * Holders read this field at click time, so a listener set after display applies from the next
     * tap.
     */
    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r) {
        mRecyclerViewOnClickListenerHack = r;
    }

}
