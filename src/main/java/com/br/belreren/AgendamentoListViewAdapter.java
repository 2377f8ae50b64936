/*
 * Binds a list of AgendamentoListViewItem to rows of the agendamento_listview_item layout. Each
 * row's views are looked up once and kept in an ItemSuporte holder stored as the row's tag, so
 * recycled rows skip findViewById. getView fills the plate, date and status texts. It shows the
 * confirmed date instead of the scheduled one when there is one, and picks a yellow, green or red
 * status ball from the status text.
 */
package com.br.belreren;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.belreren.main_app.R;

import java.util.List;

public class AgendamentoListViewAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private List<AgendamentoListViewItem> itens;
	Context context;

	Fragment mFragment;
	/**
	 * The list is kept by reference, so items added to it appear once the adapter is notified.
	 */
	public AgendamentoListViewAdapter(Context contexto, List<AgendamentoListViewItem> itens, Fragment fragment) {
		this.itens = itens;
		this.mFragment = fragment;
		mInflater = LayoutInflater.from(contexto);
		this.context = contexto;
	}
	
	@Override
	public int getCount() {
		return itens.size();
	}

	@Override
	public Object getItem(int position) {
		return itens.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the positions, not the item ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ItemSuporte itemHolder;
		
		
		//VERIFICA SE OS ITENS JAH EXISTE
		if (convertView == null){
			convertView = mInflater.inflate(R.layout.agendamento_listview_item, null);
			
			itemHolder = new ItemSuporte();
			itemHolder.txtPlaca = (TextView) convertView.findViewById(R.id.agendamento_placa_listviewItem);
		
			itemHolder.txtData = (TextView) convertView.findViewById(R.id.agendamento_data_listviewItem);
			itemHolder.txtStatus = (TextView) convertView.findViewById(R.id.agendamento_status_listviewItem);
			itemHolder.icon = (ImageView) convertView.findViewById(R.id.agendamento_statusIcon);
			
			// The tag is what lets the else branch below reuse this holder when the row comes back
			// as convertView.
			convertView.setTag(itemHolder);
			
			
		}else{
			itemHolder = (ItemSuporte) convertView.getTag(); 
		}
		//NOS PROXIMOS TRE DEFINIMOS O QUE CADA ITEM VAI EXIBE
		final AgendamentoListViewItem item = itens.get(position);
		
		// Every field is rewritten on each call because a recycled holder still carries the
		// previous row's values.
		itemHolder.id = item.getId();
		
		itemHolder.txtPlaca.setText(item.getAgendamento_placa_listviewItem());
		
		itemHolder.txtData.setText(item.getAgendamento_data_listviewItem());
		
		itemHolder.txtStatus.setText(item.getAgendamento_status_listviewItem());

		String date_confirmed = item.getDate_confirmed();
		// An empty confirmed date means none is set, so the scheduled date stays.
		if(!date_confirmed.equals("") )
		{
			itemHolder.txtData.setText(date_confirmed);
		}

		// The three icon checks run in order and the last match wins. For "AGENDAMENTO NAO
		// CONFIRMADO", the equals test below fails and the red test matches, so the ball is red.
		if(item.getAgendamento_status_listviewItem().contains("AGUARDANDO") )
		{
			itemHolder.icon.setImageResource(R.drawable.ic_ball_button_yellow24dp);
		}

		if(item.getAgendamento_status_listviewItem().equals("AGENDAMENTO CONFIRMADO") )
		{
			itemHolder.icon.setImageResource(R.drawable.ic_ball_button_green24dp);
		}



		if(item.getAgendamento_status_listviewItem().contains("AGENDAMENTO NAO CONFIRMADO") ||  item.getAgendamento_status_listviewItem().equals("CANCELADO") )
		{
			itemHolder.icon.setImageResource(R.drawable.ic_ball_button_red24dp);
		}
		
		return convertView;
	}
	/**
	 * CLASSE PARA SUPORTE DOS ITENS DO LIST
	 */
	private class ItemSuporte {
		long id;
		ImageView icon;
		TextView txtPlaca;
		TextView txtData;
		TextView txtStatus;
	}



}
