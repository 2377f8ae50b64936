/*
 * Binds a list of routines to cards in a RecyclerView. The card at position 0 is the fuel card,
 * with its own labels, colours and extra buttons. Positions 1 to 3 get fixed type icons. Each
 * holder registers itself on its three buttons and passes every click, with the card's adapter
 * position, to an optional listener set through the setter.
 */
package com.br.belreren;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.List;

public class RoutinesRecyclerViewAdapter extends RecyclerView.Adapter<RoutinesRecyclerViewAdapter.ItemRowHolder> {
    private List<ModelRoutine> itens;
    private String LOG_TAG = "ROUTINES ADAPTER";
    Context mContext;
    /**
     * Optional, and while it is null, button clicks do nothing.
     */
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;

    public RoutinesRecyclerViewAdapter(Context context, List<ModelRoutine> itens){
        this.itens = itens;
        this.mContext = context;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meuveiculo2_routines_cardview, parent, false);
        return new ItemRowHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemRowHolder holder, int position) {
        ModelRoutine item = itens.get(position);
        holder.lblName.setText(item.getName());
        holder.lblLastVerified.setText(item.getLast_verified());
        holder.lblNextVerification.setText(item.getNext_verification());
        // Made visible on every card, and only its text depends on the position.
        holder.btnAddFuel.setVisibility(View.VISIBLE);

        // Set in both branches because a recycled holder may still show the icon from an earlier
        // item.
        if(item.getShowErrorIcon() == true){
            holder.imgErrorIcon.setVisibility(View.VISIBLE);
        }
        else{
            holder.imgErrorIcon.setVisibility(View.INVISIBLE);
        }

        // The fuel card alone shows the consumption and current-km labels plus the history and km
        // buttons. A recycled holder may have shown the other kind of card, so each branch sets
        // all of them.
        if(position == 0){
            holder.btnAddFuel.setText(R.string.abastecer_uppercase);
            holder.imgTypeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_gas_pump));
            holder.lblLastVerifiedTextView.setText(R.string.consumo_dois_pontos);
            // The current-km label is read as text from resources before being set.
            holder.lblNextVerificationTextView.setText(mContext.getText(R.string.km_atual_dois_pontos).toString());
            holder.btnShowHistory.setVisibility(View.VISIBLE);
            holder.btnUpdateKm2.setVisibility(View.VISIBLE);
            holder.btnUpdateKm2.setText(mContext.getText(R.string.atualizar_km_uppercase).toString());
            holder.lblLastVerified.setTextColor(ContextCompat.getColor(mContext, R.color.green_800));
            holder.lblNextVerification.setTextColor(ContextCompat.getColor(mContext, R.color.black_text));
        }
        else{
            // Reads strings and drawables through the application context from CRMApp, not through
            // mContext.
            Resources resources = CRMApp.getContext().getResources();

            holder.btnAddFuel.setText(resources.getString(R.string.verificar_uppercase));
            holder.lblLastVerifiedTextView.setText(R.string.ultima_verificacao_dois_pontos);
            holder.lblNextVerificationTextView.setText(R.string.proxima_verificacao_dois_pontos);
            holder.btnShowHistory.setVisibility(View.GONE);
            holder.btnUpdateKm2.setVisibility(View.GONE);
            // The values take their labels' colour, as on a card never bound to the fuel routine.
            holder.lblLastVerified.setTextColor(holder.lblLastVerifiedTextView.getTextColors());
            holder.lblNextVerification.setTextColor(holder.lblNextVerificationTextView.getTextColors());
            // Routines past the fourth have no icon.
            holder.imgTypeIcon.setImageDrawable(null);

            // The checks depend only on position, not on the routine's data, so reordering the
            // list changes which icon a routine gets.
            if(position == 1){
                holder.imgTypeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_tires_4));
            }
            if(position == 2){
                holder.imgTypeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_water_3));
            }
            if(position == 3){
                holder.imgTypeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_oil_2));
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (itens != null ? itens.size() : 0);
    }

    /**
     * Finds the card's views once, and serves as the click listener for the km, history and fuel
     * buttons.
     */
    public class ItemRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView lblName;
        private TextView lblLastVerified;
        private TextView lblLastVerifiedTextView;
        private TextView lblNextVerification;
        private TextView lblNextVerificationTextView;
        private ImageView imgTypeIcon;
        private ImageView imgErrorIcon;
        private Button btnUpdateKm2;
        private Button btnShowHistory;
        private Button btnAddFuel;

        private ItemRowHolder(View view){
            super(view);

            lblName = (TextView) view.findViewById(R.id.lblName);
            lblLastVerified = (TextView) view.findViewById(R.id.lblLastVerified);
            lblLastVerifiedTextView = (TextView) view.findViewById(R.id.lblLastVerifiedTextView);
            lblNextVerification = (TextView) view.findViewById(R.id.lblNextVerification);
            lblNextVerificationTextView = (TextView) view.findViewById(R.id.lblNextVerificationTextView);
            imgTypeIcon = (ImageView) view.findViewById(R.id.imgTypeIcon);
            imgErrorIcon = (ImageView) view.findViewById(R.id.imgErrorIcon);
            btnUpdateKm2 = (Button) view.findViewById(R.id.btnUpdateKm2);
            btnShowHistory = (Button) view.findViewById(R.id.btnShowHistory);
            btnAddFuel = (Button) view.findViewById(R.id.btnAddFuel);


            btnUpdateKm2.setOnClickListener(this);
            btnShowHistory.setOnClickListener(this);
            btnAddFuel.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the clicked view, so the listener tells the three buttons apart by view.
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) for a card being removed,
            // and that value is passed on unchanged.
            if(mRecyclerViewOnClickListenerHack != null){
                mRecyclerViewOnClickListenerHack.onClickListener(view, getAdapterPosition());
            }
        }
    }

    /**
     * The listener may be set after holders are built, because each click reads the field at click
     * time.
     */
    public void setmRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r){
        mRecyclerViewOnClickListenerHack = r;
    }
}
