/*
 * Shows each String array row as a two-line item, with the title from index 0 and the description
 * from index 1, and reports taps to a listener set from outside. MyViewHolder registers one click
 * handler on the whole row and on both side icons. The listener therefore receives the tapped view
 * with the row position and can tell the three apart by view.
 */
package com.br.belreren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

public class AgendamentoSelecionaVeiculoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    private List<String[]> mList;

    public AgendamentoSelecionaVeiculoAdapter(Context c, List<String[]> l) {
        mContext = c;
        mList = l;
        mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated without attaching, because RecyclerView adds the item to the parent itself.
        View v = mLayoutInflater.inflate(R.layout.simple_list_item2, viewGroup, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        MyViewHolder myViewHolder = (MyViewHolder) viewHolder;
        String[] l = mList.get(i);
        // Each row needs at least two entries; any entries past index 1 are not shown.
        myViewHolder.txtTitle.setText(l[0]);
        myViewHolder.txtDescription.setText(l[1]);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imgLeftIcon, imgRightIcon;
        private TextView txtTitle, txtDescription;
        public MyViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            txtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
            imgLeftIcon = (ImageView) itemView.findViewById(R.id.imgLeftIcon);
            imgRightIcon = (ImageView) itemView.findViewById(R.id.imgRightIcon);

            // All three views send clicks to the same onClick. A tap on an icon is taken by the
            // icon and does not also fire the row's handler.
            imgLeftIcon.setOnClickListener(this);
            imgRightIcon.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mRecyclerViewOnClickListenerHack != null) {
                // A null listener means the tap is ignored. The position is NO_POSITION if the row
                // was removed before the layout updated.
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }
    }
    /**
     * Holders read the field at click time, so setting it after the list is displayed takes effect
     * on the next tap.
     */
    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r) {
        mRecyclerViewOnClickListenerHack = r;
    }
}
