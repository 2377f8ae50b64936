/*
 * Lists WhatsApp contacts in a RecyclerView, grouped under header rows that sit in the same list
 * as the contacts. getItemViewType marks an entry as a header when isTitle() is true, and
 * onCreateViewHolder inflates the layout for that type. onBindViewHolder then fills the row: the
 * company name for headers, and the name and number for contacts. Only contact rows are clickable,
 * and they pass the view and the adapter position to an optional listener.
 */
package com.br.belreren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.data.whatsappContact.WhatsappContact;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

public class WhatsappContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    private LayoutInflater mLayoutInflater;
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    private List<WhatsappContact> mList;

    public WhatsappContactAdapter(Context context, List<WhatsappContact> list){

        mList = list;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Any type other than content gets the header layout.
        if (viewType == VIEW_TYPE_CONTENT) {
            View view = mLayoutInflater.inflate(R.layout.cell_whatsapp,parent, false);
            holder = new WhatsappContactAdapter.MyViewHolder(view);
        } else {
            View view = mLayoutInflater.inflate(R.layout.header_list_cell,parent, false);
            holder = new WhatsappContactAdapter.HeaderHolder(view);
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The position indexes the full list, headers included.
        WhatsappContact data = mList.get(position);

        switch (holder.getItemViewType()) {
            case VIEW_TYPE_CONTENT:
                WhatsappContactAdapter.MyViewHolder contentHolder = (WhatsappContactAdapter.MyViewHolder) holder;
                contentHolder.txtTitle.setText(data.getName());
                contentHolder.txtNumber.setText(data.getNumber());
                break;

            case VIEW_TYPE_HEADER:
                WhatsappContactAdapter.HeaderHolder headerHolder = (WhatsappContactAdapter.HeaderHolder) holder;
                // Headers show only the company name and have no click handler.
                headerHolder.txtTitle.setText(data.getCompanyName());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with [company header, contact A, contact B], position 0 is a header and
        // positions 1 and 2 are content rows.
        if (mList.get(position).isTitle()) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_CONTENT;
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r){
        mRecyclerViewOnClickListenerHack = r;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView txtTitle;
        private TextView txtNumber;
        private ImageView imgWhatsapp;

        public MyViewHolder(View itemView) {
            super(itemView);

            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            txtNumber = (TextView) itemView.findViewById(R.id.txtNumber);
            imgWhatsapp = (ImageView) itemView.findViewById(R.id.whatsapp_icon);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mRecyclerViewOnClickListenerHack != null){
                // The position counts header rows too, so in the example above tapping contact B
                // reports 2. The listener must index the same mList to get the contact.
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }

    }

    public class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView txtTitle;

        public HeaderHolder(View itemView) {
            super(itemView);

            txtTitle = (TextView)itemView.findViewById(R.id.tv_title);
        }
    }
}
