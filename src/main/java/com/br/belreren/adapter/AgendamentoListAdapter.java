/*
 * Shows a list of schedulings as cards, each row a String array read by position, and passes taps
 * on a card to a listener set from outside. RecyclerView calls onCreateViewHolder to inflate a
 * card and build a MyViewHolder, which looks up its views once and registers itself for clicks.
 * onBindViewHolder then fills those views from the row at the given position. The list is stored
 * as given, so getItemCount and each bind read its current contents.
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

import com.br.belreren.ModelEvents;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

/**
 * Adapter for scheduling rows, each a String array. Rows with more than five entries show a
 * consultant; shorter rows show a status icon when the scheduling is confirmed.
 */
public class AgendamentoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * Obtained from the Context's system service in the constructor and reused for every card.
     */
    private LayoutInflater mLayoutInflater;
    /**
     * The click listener starts null and can be set at any time; onClick reads it when a tap
     * happens, so taps made before a listener is set are dropped.
     */
    private Context mContext;    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    private List<String[]> mList;

    public AgendamentoListAdapter(Context c, List<String[]> l) {
        mContext = c;
        mList = l;
        mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the card itself; the parent is still
        // passed so the card's layout params are resolved against it.
        View v = mLayoutInflater.inflate(R.layout.agendamento_cardview_item, viewGroup, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The adapter creates only MyViewHolder, so this cast holds for every holder it is given.
        MyViewHolder myViewHolder = (MyViewHolder) viewHolder;
        String[] l = mList.get(i); //0 modelo, 1 placa, 2 data, 3 empresa
        // Every row needs at least four entries, since indexes 0 to 3 are read before any length
        // check.
        myViewHolder.txtModelo.setText(l[0]);
        myViewHolder.txtLicensePlate.setText(l[1]);
        myViewHolder.txtDate.setText(l[2]);
        myViewHolder.txtEmpresa.setText(l[3]);
        // A row with six or more entries takes the consultant branch, which reads the name at
        // index 5. For example, a six-entry row formats its last entry into the consultor string
        // and hides the status icon.
        if(l.length > 5) {
            myViewHolder.txtConsultor.setText(mContext.getResources().getString(R.string.consultor, l[5]));
            myViewHolder.imgStatusIcon.setVisibility(View.INVISIBLE);
        } else {
            // In shorter rows index 3 holds a status code rather than a company name. The green
            // icon shows only for a confirmed scheduling, also on a holder recycled from one.
            myViewHolder.imgStatusIcon.setVisibility(l[3].equals("AGENDAMENTO CONFIRMADO") ? View.VISIBLE : View.INVISIBLE);
            // Replaces the raw code that was written to txtEmpresa above with the text
            // ModelEvents.getStatus returns for it.
            myViewHolder.txtEmpresa.setText(ModelEvents.getStatus(l[3], mContext));
            // The exact code, since "AGENDAMENTO NAO CONFIRMADO" also contains "CONFIRMADO".
            if(l[3].equals("AGENDAMENTO CONFIRMADO")) {
                myViewHolder.imgStatusIcon.setImageResource(R.drawable.ic_ball_button_green24dp);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView txtModelo, txtLicensePlate, txtDate, txtEmpresa, txtConsultor;
        private ImageView imgStatusIcon;
        public MyViewHolder(View itemView) {
            super(itemView);
            txtModelo = (TextView) itemView.findViewById(R.id.txtModelo);
            txtLicensePlate = (TextView) itemView.findViewById(R.id.txtLicensePlate);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            txtEmpresa = (TextView) itemView.findViewById(R.id.txtEmpresa);
            txtConsultor = (TextView) itemView.findViewById(R.id.txtConsultor);
            imgStatusIcon = (ImageView) itemView.findViewById(R.id.imgStatusIcon);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mRecyclerViewOnClickListenerHack != null) {
                // getAdapterPosition gives the row's current position. It is
                // RecyclerView.NO_POSITION when the item was removed and the layout has not yet
                // caught up.
                mRecyclerViewOnClickListenerHack.onClickListener(v, getAdapterPosition());
            }
        }
    }
    /**
     * Can be called before or after the list is shown, because holders read the field on each
     * click.
     */
    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r) {
        mRecyclerViewOnClickListenerHack = r;
    }
}
