/*
 * Shows car service details as one flat list that mixes section headers and content rows, chosen
 * per item by CarServiceDetail.isTitle. getItemViewType maps each item to one of two view types,
 * and onCreateViewHolder inflates a header or content layout for that type. onBindViewHolder
 * switches on the holder's type to fill the title, plus the description for content rows. Only
 * content rows forward taps to the listener.
 */
package com.br.belreren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.data.carexpenses.CarServiceDetail;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

public class CarServiceDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mLayoutInflater;

    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    private List<CarServiceDetail> mList;

    //VIEW TYPE
    private final static int VIEW_TYPE_CONTENT = 0;
    /**
     * The two type values only need to differ; RecyclerView keeps a separate pool of recycled
     * holders for each type.
     */
    private final static int VIEW_TYPE_HEADER = 1;

    /**
     * The Context is used only to get the inflater; no reference to it is kept.
     */
    public CarServiceDetailAdapter(Context c, List<CarServiceDetail> l){
        mList = l;
        mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Any type other than VIEW_TYPE_CONTENT gets the header layout, which fits getItemViewType
        // returning only these two values.
        if (viewType == VIEW_TYPE_CONTENT) {
            v = mLayoutInflater.inflate(R.layout.cell_car_service_detail, parent, false);
            return new MyViewHolder(v);
        } else {
            v = mLayoutInflater.inflate(R.layout.header_list_cell, parent, false);
            return new HeaderHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The item is read before the switch, so both branches use the same position. The holder's
        // type came from getItemViewType on this same list.
        CarServiceDetail l = mList.get(position);
        // Switching on the holder's own type keeps each cast in step with what onCreateViewHolder
        // built.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_CONTENT:
                MyViewHolder myViewHolder = (MyViewHolder) holder;
                myViewHolder.txtTitle.setText(l.getTitle());
                myViewHolder.txtDescription.setText(l.getDescription());
                break;
            case VIEW_TYPE_HEADER:
                HeaderHolder headerHolder = (HeaderHolder) holder;
                headerHolder.txtTitle.setText(l.getTitle());
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a title item followed by two detail items gives types 1, 0, 0, which is one
        // header above two content rows.
        return (mList.get(position).isTitle() ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView txtTitle, txtDescription;

        public MyViewHolder(View itemView) {
            super(itemView);

            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            txtDescription = (TextView) itemView.findViewById(R.id.txtDescription);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mRecyclerViewOnClickListenerHack != null) {
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }
    }

    /**
     * Header rows register no click handler, so taps on them never reach the listener.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView txtTitle;

        public HeaderHolder(View v) {
            super(v);
            // The header layout uses the id tv_title rather than txtTitle.
            txtTitle = (TextView) v.findViewById(R.id.tv_title);
        }
    }

    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r){
        mRecyclerViewOnClickListenerHack = r;
    }
}
