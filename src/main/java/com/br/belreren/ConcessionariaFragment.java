/*
 * Shows the dealers stored on the device, reloading them on every resume. The list shows the last
 * selected company or, if that gives no rows, all companies. A button opens the dealer-group
 * screen. On resume, the server is also asked whether to show a two-page tour. The tour's
 * ViewPager, onNextClick and onPageSelected share currentTourIndex and myToolTipView. When the
 * last step is passed, the tour is removed and reported as seen for the "minha_concessionaria"
 * screen.
 */
package com.br.belreren;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.adapter.TourPagerAdapter;
import com.br.belreren.helper.TourHelper;
import com.br.belreren.main_app.R;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

public class ConcessionariaFragment extends Fragment implements TourPagerAdapter.TourClickListener, ViewPager.OnPageChangeListener {

	private ConcessionariaListViewAdapter adapter;
	private ArrayList<ConcessionariaListViewItem> list;
    private ListView dealerListView;
    private ModelDealer modelDealer;
	private Button btnOthers;

	private TourPagerAdapter tourPagerAdapter;
	private ViewPager viewPager;
	private ToolTipView myToolTipView;
	private int currentTourIndex;
	private Long serverUserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart(){
		super.onStart();

		// The host activity must be an AppCompatActivity, or this cast throws.
		AppCompatActivity act = (AppCompatActivity) getActivity();
		act.getSupportActionBar().show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_concessionaria, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		dealerListView = view.findViewById(R.id.dealerListView);
		btnOthers = view.findViewById(R.id.btnOthers);

		// The adapter keeps this same list object, so the load task refills it in place instead of
		// replacing it.
		list = new ArrayList<>();
		adapter = new ConcessionariaListViewAdapter(getActivity(), list);
		dealerListView.setAdapter(adapter);

		modelDealer = new ModelDealer();
		modelDealer.setContext(getActivity());

		// Long.parseLong throws NumberFormatException if the stored id is empty or not a number.
		serverUserId = Long.parseLong(Config.getServerUserId(getActivity()));

		populateButtonListener();

	}

	private void populateButtonListener() {
		btnOthers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), ConcessionariasGrupoActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
			}
		});
	}

	@Override
	public void onResume(){
		super.onResume();
		// Both tasks run on every resume, so the tour check and the dealer reload repeat each time
		// the fragment returns to the foreground.
		new VerificaExibeTourTask().execute();
		new CompaniesFromDBTask(getActivity()).execute();
	}

	private void selecionaMarcaArmazenada() {
		String marcaStored = Config.getPreferencesString(Config.ULTIMA_MARCA_SELECIONADA, getActivity());

		if (!marcaStored.equals("")) {
			for (int i = 0; i < list.size(); i++) {
				ConcessionariaListViewItem item = list.get(i);
				if (item.equals(marcaStored)) {
					break;
				}
			}
		}
	}

	/**
	 * The Context comes from the constructor because onPreExecute needs it for the progress dialog
	 * before any work runs.
	 */
	private class CompaniesFromDBTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		private Context context;
		private String marca;
		private ArrayList<ConcessionariaListViewItem> tempList;

		@Override
		protected void onPreExecute() {

			dialog = ProgressDialog.show(context, "",
					getResources().getString(R.string.carregando_aguarde), true);
		}

		public CompaniesFromDBTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(Void... voids) {
			String result = "";

			try {
				final String ultimaCompanyId = Config.getPreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, context);
				tempList = modelDealer.getEmpresasByCompanyId(ultimaCompanyId);
				// An empty result for the saved company id, for example when none has been chosen
				// yet, falls back to the full dealer list.
				if (tempList.size() == 0) {
					tempList = modelDealer.getAllEmpresas();
				}

				result = "ok";
			} catch (Exception e) {
				Log.e("Erro", "Erro: " + e.getMessage());
				result = "Erro: " + e.getMessage();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			dialog.dismiss();

			// If an exception left tempList null, the list is still cleared and the screen shows
			// no rows. The result string is not checked.
			list.clear();
			if (tempList != null) {
				for (ConcessionariaListViewItem empresaListViewItem: tempList) {
					list.add(empresaListViewItem);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds two tour pages: the first from the string array, the second blank. The ViewPager is
	 * looked up in the activity's layout, not in this fragment's view.
	 */
	private void iniciaTour(){
		List<String[]> fragmentsTourValues= new ArrayList<>();

		fragmentsTourValues.add(getResources().getStringArray(R.array.concessionaria_tour_array));
		fragmentsTourValues.add(new String[] {"", ""});

		tourPagerAdapter= new TourPagerAdapter(getActivity(), fragmentsTourValues);
		tourPagerAdapter.setmListener(this);

		viewPager= (ViewPager)getActivity().findViewById(R.id.viewPager);
		viewPager.addOnPageChangeListener(this);
		viewPager.setAdapter(tourPagerAdapter);

		currentTourIndex= 0;
	}

	@Override
	public void onNextClick(Boolean moveViewPager) {
		currentTourIndex++;

		// Step 1's tooltip anchors to the first visible row; with no row yet it shows no tooltip.
		View firstDealerlistviewItem = dealerListView.getChildAt(0);

		if (currentTourIndex==1){
			if (!moveViewPager){
				viewPager.setCurrentItem(1, true);
			}
			if (myToolTipView!=null)
				myToolTipView.remove();

			TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.ok_entendi));

			myToolTipView= firstDealerlistviewItem == null ? null : TourHelper.showPopupDialogForItem(getActivity(), getString(R.string.visualize_no_mapa_ou_faca_uma_ligacao_para),
					firstDealerlistviewItem.findViewById(R.id.google_maps_icon_dealerlistview));
		}

		if (currentTourIndex>1){
			if (myToolTipView!=null)
				myToolTipView.remove();

			viewPager.setAdapter(null);
			new TourViewedTask().execute();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
			case (0):
				if (myToolTipView!=null)
					myToolTipView.remove();

				TourHelper.changeViewPagerButtonText(viewPager, 0, getString(R.string.ok_entendi));

				currentTourIndex= 0;
				break;
			case (1):
				if (position==currentTourIndex)
					break;

				onNextClick(true);
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	private class VerificaExibeTourTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return ModelClient.exibeTelaTour(serverUserId, "minha_concessionaria");
			} catch (Exception e) {
				Log.e("Erro", "Erro: " + e.getMessage());
				// null means the check failed, and onPostExecute then shows no tour.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean exibeTour) {
			super.onPostExecute(exibeTour);

			if (exibeTour != null && exibeTour){
				iniciaTour();
			}
		}
	}

	private class TourViewedTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Reports the tour as seen for this screen. A failure is only logged, and the
				// returned value is not used.
				ModelClient.telaTourVista(serverUserId, "minha_concessionaria");

				return "ok";

			} catch (Exception e) {
				Log.e("Erro", "Erro: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String stringResult) {
			super.onPostExecute(stringResult);
		}
	}

}
