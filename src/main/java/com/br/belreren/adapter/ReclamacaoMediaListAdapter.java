/*
 * Shows a RecyclerView list of media items, each a string array whose first element is the row's
 * text. Each row has a play icon, a trash icon and the row itself, and all three use one click
 * handler. That handler passes the tapped view and the adapter position to an optional listener,
 * which tells the three apart by the view it receives.
 */
package com.br.belreren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

public class ReclamacaoMediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mLayoutInflater;
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;
    private Context mContext;

    private List<String[]> mList;

    public ReclamacaoMediaListAdapter(Context context, List<String[]> docs){

        mContext = context;
        mList = docs;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.reclamacao_media_item,parent, false);

        return new ReclamacaoMediaListAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReclamacaoMediaListAdapter.MyViewHolder myViewHolder = (ReclamacaoMediaListAdapter.MyViewHolder) holder;

        String[] doc = mList.get(position);

        // Only element 0 is read; the icon images are left as they are.
        myViewHolder.txtValue.setText(doc[0]);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r){
        mRecyclerViewOnClickListenerHack = r;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView txtValue;
        private ImageView imgIcon;
        private ImageView imgTrash;

        public MyViewHolder(View itemView) {
            super(itemView);

            txtValue = (TextView) itemView.findViewById(R.id.txtValue);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            imgTrash = (ImageView) itemView.findViewById(R.id.imgTrash);

            // The icon, trash and row taps all reach onClick. A tap on an icon is handled by the
            // icon and is not also delivered to the row.
            imgIcon.setOnClickListener(this);
            imgTrash.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mRecyclerViewOnClickListenerHack != null){
                // Tapping the play icon switches it to the pause image before the listener runs;
                // with no listener set, a tap changes nothing.
                if(v == imgIcon)
                    ((ImageView) v).setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }

    }
}
