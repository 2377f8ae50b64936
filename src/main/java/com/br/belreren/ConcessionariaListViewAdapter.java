/*
 * Binds a list of dealer items to rows of the dealer_listview_row layout. It reuses each row's
 * views through an ItemSuporte holder stored as the view tag. Each bind fills the name, an
 * underlined phone, the address and the hours. It also sets new click listeners: the map icon
 * opens a chooser for a maps URL built from the row's coordinates and name, and the phone fields
 * open the dialer. The list is shared with its owner, which changes it and calls
 * notifyDataSetChanged.
 */
package com.br.belreren;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.br.belreren.main_app.R;

import java.util.List;

public class ConcessionariaListViewAdapter extends BaseAdapter {
	private List<ConcessionariaListViewItem> itens;

	private LayoutInflater mInflater;
	private Context mContext;

	public ConcessionariaListViewAdapter(Context context,
			List<ConcessionariaListViewItem> itens) {
		this.itens = itens;
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	public int getCount() {
		return itens.size();
	}

	public Object getItem(int position) {
		return itens.get(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ItemSuporte itemHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dealer_listview_row, null);
			itemHolder = new ItemSuporte();


			itemHolder.nameDealer = (TextView) convertView
					.findViewById(R.id.text_dealer_name_dealerlistview);

			itemHolder.phoneDealer = (TextView) convertView
					.findViewById(R.id.text_dealer_phone_dealerlistview);

			itemHolder.phoneDealer2 = (TextView) convertView
					.findViewById(R.id.text_dealer_phone_dealerlistview2);

			itemHolder.addressDealer = (TextView) convertView
					.findViewById(R.id.text_dealer_address_dealerlistview);

			itemHolder.workHours = (TextView) convertView
					.findViewById(R.id.text_dealer_workhours);


			// Only a starting value; each bind below replaces it with the item's coordinates.
			itemHolder.latlngDealer = "";
			convertView.setTag(itemHolder);
		} else {
			itemHolder  = (ItemSuporte) convertView.getTag();
		}

		// Listeners are set again on every bind, so a reused row never keeps handlers or
		// coordinates from the item it showed before.
		ConcessionariaListViewItem item = itens.get(position);


		itemHolder.nameDealer.setText(Util.capitalizer(item.getNameDealer()));

		SpannableString spannableString = new SpannableString(item.getPhoneDealer());
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
		itemHolder.phoneDealer.setText(spannableString);

		itemHolder.addressDealer.setText(item.getAddressDealer());
		itemHolder.latlngDealer = item.getLatlngDealer();
		itemHolder.workHours.setText(item.getWorkHours());


		// The string resource for the chooser title comes from the application context, while the
		// activities are started from the adapter's own context.
		final Context context = CRMApp.getContext();

		final Resources res = context.getResources();

		final TextView textview = (TextView) convertView
				.findViewById(R.id.google_maps_icon_dealerlistview);

		textview.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

                // With coordinates "-23.5,-46.6" and the name "Loja", the query becomes
                // "loc:-23.5,-46.6 (Loja)".
                String dealerLocation = itemHolder.latlngDealer + " (" + itemHolder.nameDealer.getText().toString() + ")";

                Intent googlemapsintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=loc:" + dealerLocation));
				googlemapsintent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				googlemapsintent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				googlemapsintent.setData(Uri.parse("http://maps.google.com/maps?q=loc:" + dealerLocation));
				// Wraps the intent in a chooser, so the user picks the app that opens the map.
				Intent googleMaps = Intent.createChooser(googlemapsintent, res.getString(R.string.como_deseja_abrir_o_mapa));
				mContext.startActivity(googleMaps);
			}

		});

		itemHolder.phoneDealer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = itemHolder.phoneDealer.getText().toString();
				// Punctuation and spaces are removed and a 0 is added in front. For example, "(11)
				// 3333-4444" becomes "1133334444" and then "tel:01133334444". ACTION_DIAL only
				// fills in the dialer and places no call.
				phone = phone.replace("(", "").replace(")", "").replace(" ","").replace("-","");

				try {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:0"+ phone));
					mContext.startActivity(callIntent);
				} catch (ActivityNotFoundException activityException) {
					Log.e("Calling a Phone Number", "Call failed", activityException);
				}
			}
		});

		itemHolder.phoneDealer2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = itemHolder.phoneDealer.getText().toString();
				phone = phone.replace("(", "").replace(")", "").replace(" ","").replace("-","");

				try {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:0"+ phone));
					mContext.startActivity(callIntent);
				} catch (ActivityNotFoundException activityException) {
					Log.e("Calling a Phone Number", "Call failed", activityException);
				}
			}
		});

		return convertView;
	}
	/**
	 * Holds one row's views plus the coordinates that the map click reads when it fires.
	 */
	private class ItemSuporte {

		TextView nameDealer;
		TextView phoneDealer;
		TextView phoneDealer2;
		TextView addressDealer;
		TextView workHours;
		String latlngDealer;
	}
}
