/*
 * Lets the user start or continue a vehicle deal (buying new, buying used or selling a car) for
 * one company, and posts it as a purchase proposal to the server. onCreate reads the intent extras
 * and fixes the deal type, then LoadDataTask loads the group company in the background; a screen
 * is chosen only after that succeeds, so every later step can rely on groupCompany. Without a
 * crmId, InterfacesFromServerTask fetches a server-defined field interface and
 * populateInterfaceList shows it as a list. With a crmId, the locally stored deal is read and
 * shown either as a read-only summary or as a history list. When the interface is missing or too
 * small, populateOldForm shows fixed spinners and a text field instead; both forms end in
 * SendFieldToServer, which closes the screen on success.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.gson.EventDeal;
import com.br.belreren.helper.DetailsListAdapter;
import com.br.belreren.main_app.R;
import com.br.belreren.model.Deal;
import com.br.belreren.model.deal.DealManager;
import com.br.belreren.model.deal.DealRecordInfo;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-selected listener for the brand and model spinners and as the click listener
 * for the fixed form's save button.
 */
public class NegociarVeiculoAddActivity extends AppCompatActivity
		implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	// Layout
	private Spinner                  spnBrands, spnModels, spnCars;
	private LinearLayout llOldForm;
	private LinearLayout             llBrand, llCar;
	private Button                   btnAddVehicle, btnSaveDeal;
	private EditText txtExtraInfo;
	private ListView listViewInterface;
	private TextView lblInfo;

	// Variables
	private String finality;
	/**
	 * Defaults to an empty string; the models request for a new-car deal sends it as
	 * data[idEmpresa] only when it is non-empty.
	 */
	private String empresaCrmId;
	/**
	 * Stays null unless the intent carries crmId; non-null means an existing deal is continued,
	 * which switches LoadDataTask to the local record and appends the id to the interface URL.
	 */
	private String crmId;
	/**
	 * Read from the intent only on the crmId path, then used by loadLocalDeal to find the stored
	 * proposal.
	 */
	private Long dealId;
	private int empresaId;
	private String  empresaName;
	/**
	 * Dealer brand, preselected and locked for new-car deals; populateInterfaceList clears it for
	 * every other deal type before building the DealManager.
	 */
	private String marcaBandeira;
	private String idInterfaceNegociacao;
	/**
	 * Set by LoadDataTask; getUsePlate decides whether a car is identified by license plate or by
	 * chassis in the spinner, the summary and the post.
	 */
	private GroupCompany groupCompany;

	// Listas
	private ArrayList<String> brandList, modelList, carList;
	/**
	 * Wraps modelList; ModelsFromServerTask changes that list in place and then notifies this
	 * adapter.
	 */
	private ArrayAdapter<String> modelAdapter;

	// Car Deals
	private ArrayList<ModelCar> modelCarArrayList;
	/**
	 * Stored deal read by loadLocalDeal; InterfacesFromServerTask takes the CRM event of a
	 * continued deal from it, and populateOldData builds the summary from it.
	 */
	private ModelPurchaseProposal modelPurchaseProposal;
	/**
	 * Built by populateInterfaceList; the footer save button and getEventDealJson read the field
	 * values from it.
	 */
	private DealManager dealManager;
	private ModelMarcas modelMarcas;
	private ModelCar modelCar;
	private DetailsListAdapter listAdapter;
	/**
	 * Derived from finality by defineDealType; it stays null if finality matches none of the three
	 * known values.
	 */
	private Deal.dealType dealType;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_negociar_veiculo_add);

		// Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Assumes the intent has extras; finality must be one of the values defineDealType knows,
		// because the title below is read from dealType.
		finality = getIntent().getExtras().getString("finality");
		empresaId = getIntent().getExtras().getInt("empresaId");
		empresaCrmId = getIntent().getExtras().getString("empresaCrmId", "");
		marcaBandeira = getIntent().getExtras().getString("marcaBandeira");
		empresaName = getIntent().getExtras().getString("empresaName");
		if (getIntent().getExtras().getString("crmId") != null) {
			crmId = getIntent().getExtras().getString("crmId");
		}
		idInterfaceNegociacao = "";

		defineDealType(finality);

		getSupportActionBar().setTitle(dealType.getTitleString());

		modelMarcas = new ModelMarcas();
		modelMarcas.setContext(this);
		// New-car deals offer only the company's brands; used and sell deals offer every brand.
		if (dealType == Deal.dealType.DEAL_CAR_NEW) {
			brandList = modelMarcas.getEmpresasMarcasArray();
		} else {
			brandList = modelMarcas.getMarcasArray();
		}

		// View components
		listViewInterface = (ListView) findViewById(R.id.listView);
		llOldForm = (LinearLayout) findViewById(R.id.llOldForm);
		llBrand = (LinearLayout) findViewById(R.id.llBrand);
		llCar = (LinearLayout) findViewById(R.id.llCar);
		btnAddVehicle= (Button) findViewById(R.id.btn_add_vehicle);
		btnSaveDeal = (Button) findViewById(R.id.btnSaveDeal);
		spnBrands = (Spinner) findViewById(R.id.spnBrands);
		spnModels = (Spinner) findViewById(R.id.spnModels);
		spnCars = (Spinner) findViewById(R.id.spnCars);
		txtExtraInfo = (EditText) findViewById(R.id.txtExtraInfo);
		lblInfo = (TextView) findViewById(R.id.lblInfo);

		// Get required data
		new LoadDataTask(this).execute();

	}

	/**
	 * Reads the locally saved proposal with id dealId into modelPurchaseProposal. LoadDataTask
	 * calls it only on the crmId path, after dealId has been read.
	 */
	private void loadLocalDeal() {
		modelPurchaseProposal = new ModelPurchaseProposal();
		modelPurchaseProposal.setContext(this);
		modelPurchaseProposal.setId(dealId);
		modelPurchaseProposal.read();
		defineDealType(finality);
	}

	/**
	 * Builds a read-only text summary of the stored proposal. The company always appears; brand,
	 * model, extra info, plate or chassis, CRM status and protocol appear only when present,
	 * separated by blank lines. A proposal with only company and model yields two entries. The
	 * editable parts are then hidden.
	 */
	private void populateOldData() {
		String details = getString(R.string.empresa_dois_pontos) + modelPurchaseProposal.getEmpresa() + "\n\n";
		if (!TextUtils.isEmpty(modelPurchaseProposal.getMarca())) {
			details += getString(R.string.marca_dois_pontos) + modelPurchaseProposal.getMarca() + "\n\n";
		}
		if (!TextUtils.isEmpty(modelPurchaseProposal.getModelo())) {
			details += getString(R.string.modelo_dois_pontos) + modelPurchaseProposal.getModelo() + "\n\n";
		}
		if (!TextUtils.isEmpty(modelPurchaseProposal.getInformacoes_adicionais())) {
			details += getString(R.string.informacoes_adicionais_dois_pontos) + "\n\n" + modelPurchaseProposal.getInformacoes_adicionais();
		}
		// The single license_plate field holds either a plate or a chassis, so its label follows
		// the company setting.
		if (groupCompany.getUsePlate()) {
			if (!TextUtils.isEmpty(modelPurchaseProposal.getLicense_plate())) {
				details += "\n\n" + getString(R.string.veiculo_placa_dois_pontos) + modelPurchaseProposal.getLicense_plate();
			}
		} else {
			if (!TextUtils.isEmpty(modelPurchaseProposal.getLicense_plate())) {
				details += "\n\n" + getString(R.string.veiculo_chassi_dois_pontos) + modelPurchaseProposal.getLicense_plate();
			}
		}
		if (!TextUtils.isEmpty(modelPurchaseProposal.getStatus_crm())) {
			details += "\n\n" + getString(R.string.status_dois_pontos) + modelPurchaseProposal.getStatus_crm();
		}
		if (modelPurchaseProposal.getCrm_id() != null) {
			details += "\n\n" + getString(R.string.protocolo_dois_pontos) + modelPurchaseProposal.getCrm_id();
		}

		lblInfo.setText(details);
		lblInfo.setTextSize(16);

		disableFields();
	}

	/**
	 * Hides the text field, the save button and the brand and car sections, leaving only the
	 * summary label.
	 */
	private void disableFields() {
		txtExtraInfo.setVisibility(View.GONE);
		btnSaveDeal.setVisibility(View.GONE);
		llBrand.setVisibility(View.GONE);
		llCar.setVisibility(View.GONE);
	}

	/**
	 * Maps finality to a deal type with independent checks. An unknown value leaves dealType
	 * unchanged, and a null finality throws NullPointerException.
	 */
	private void defineDealType(String finality) {
		if (finality.equals("deal_car_new")) {
			dealType = Deal.dealType.DEAL_CAR_NEW;
		}
		if (finality.equals("deal_car_used")) {
			dealType = Deal.dealType.DEAL_CAR_USED;
		}
		if (finality.equals("deal_car_sell")) {
			dealType = Deal.dealType.DEAL_CAR_SELL;
		}
	}

	private void populateListeners() {
		btnSaveDeal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	/**
	 * Starts a background fetch that refills the model spinner for the given brand.
	 */
	private void getModelsForBrand(String marca) {
		new ModelsFromServerTask(this, marca).execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow closes the screen the same way as Back.
		switch (item.getItemId()) {
			case android.R.id.home:
				finishThisActivity();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finishThisActivity();
	}

	/**
	 * Overriding the transition right after finish makes the closing screen use the slide
	 * animations; Back, up and a successful save all end here.
	 */
	private void finishThisActivity() {
		finish();
		overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
	}
	/**
	 * Checks the fixed form, first clearing earlier marks so that a corrected field loses its red
	 * background. New and used deals need a brand and a model past position 0, which these
	 * spinners treat as no choice. Sell deals need any car, and every type needs extra info. All
	 * failures are marked at once; for example, a used deal with a brand but no model and empty
	 * text marks the model spinner and the text field, then returns false.
	 */
	private boolean validateFields() {
		boolean isValid = true;
		txtExtraInfo.setError(null);
		spnBrands.setBackgroundResource(R.color.grey_50);
		spnModels.setBackgroundResource(R.color.grey_50);
		spnCars.setBackgroundResource(R.color.grey_50);

		if (dealType == Deal.dealType.DEAL_CAR_NEW || dealType == Deal.dealType.DEAL_CAR_USED) {
			if (spnBrands.getSelectedItemPosition() <= 0) {
				spnBrands.setBackgroundResource(R.color.red_300);
				isValid = false;
			}
			if (spnModels.getSelectedItemPosition() <= 0) {
				spnModels.setBackgroundResource(R.color.red_300);
				isValid = false;
			}
		}
		// A sell deal needs one of the client's cars; with none the spinner has no selection (-1).
		if (dealType == Deal.dealType.DEAL_CAR_SELL && spnCars.getSelectedItemPosition() < 0) {
			spnCars.setBackgroundResource(R.color.red_300);
			isValid = false;
		}
		if (txtExtraInfo.getText().toString().equals("")) {
			isValid = false;
			txtExtraInfo.setError(getString(R.string.campo_obrigatorio));
		}

		return isValid;
	}

	/**
	 * A non-null jsonArray means a continued deal: its event is parsed into an EventDeal and the
	 * manager shows history fields. Otherwise a blank manager is built. If the event can't be
	 * read, or the manager yields fewer than two detail items, the fixed form is used instead.
	 */
	private void populateInterfaceList(DealRecordInfo dealRecordInfo, JSONArray jsonArray) {

		// Only a new-car deal passes the dealer brand to DealManager; other types pass an empty
		// string.
		if (dealType != Deal.dealType.DEAL_CAR_NEW) {
			marcaBandeira = "";
		}

		if (jsonArray != null) {
			try {
				// Only the first element of the array is used.
				EventDeal eventDeal = new Gson().fromJson(jsonArray.getJSONObject(0).toString(), EventDeal.class);
				dealManager = new DealManager(dealRecordInfo, eventDeal, this, marcaBandeira);
				dealManager.setHistoryFields(true);
			} catch (JSONException e) {
				Log.e("EVENTDEAL", "Erro ao tratar eventDeal: " + e.getMessage());
				// Without its event (e.g. an empty array) the deal is shown as the fixed summary.
				populateOldForm();
				return;
			}
		} else {
			dealManager = new DealManager(dealRecordInfo, this, marcaBandeira);
		}

		// An interface with fewer than two items, e.g. a single field, is treated as unusable.
		if (dealManager.getDetailsListItems().size() < 2) {
			populateOldForm();
			return;
		}

		llOldForm.setVisibility(View.GONE);

		// Get list of fields
		listAdapter = new DetailsListAdapter(this, dealManager.getDetailsListItems(), 4);
		dealManager.setListAdapter(listAdapter);
		listViewInterface.setVisibility(View.VISIBLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The footer is inflated even when it isn't attached, so the save listener below always
		// has a button to bind.
		View footerView = inflater.inflate(R.layout.button_save_footer, null, false);
		// Footer only for a new deal, not when showing a history
		if (jsonArray == null) {
			// Added before setAdapter, the order that older ListView versions require for footers.
			listViewInterface.addFooterView(footerView);
		}
		listViewInterface.setAdapter(listAdapter);

		if (dealType == Deal.dealType.DEAL_CAR_NEW) {
			// Preselects the dealer brand in the manager's fields, then redraws the list so the
			// choice shows.
			dealManager.setSelectedBrand(marcaBandeira);
			listAdapter.notifyDataSetChanged();
		}

		// Save button
		Button btnSave = (Button) footerView.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On success the field values go as JSON in json_interface; otherwise the list is
				// redrawn to reflect whatever the validation changed.
				if (dealManager.validateDealOnSave()) {
					String json = getEventDealJson();
					new SendFieldToServer(NegociarVeiculoAddActivity.this, json).execute();
				} else {
					Toast.makeText(NegociarVeiculoAddActivity.this, getString(R.string.alguns_campos_sao_obrigatorios), Toast.LENGTH_SHORT).show();
					listAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * With a crmId the deal already exists, so only the read-only summary is shown. Otherwise the
	 * save button is wired to this activity's onClick, and the form fills either the car spinner
	 * (sell) or the brand and model spinners (new, used).
	 */
	private void populateOldForm() {
		llOldForm.setVisibility(View.VISIBLE);
		if (crmId != null) {
			populateOldData();
			return;
		} else {
			btnSaveDeal.setOnClickListener(this);
		}

		if (dealType == Deal.dealType.DEAL_CAR_SELL) {
			llBrand.setVisibility(View.GONE);
			populateCarsSpinner();
		} else {
			populateBrandsSpinner();
			llCar.setVisibility(View.GONE);
			// Pre-select brand
			if (dealType == Deal.dealType.DEAL_CAR_NEW) {
				// With exactly two entries, populateBrandsSpinner already selects and locks the
				// only brand, so the dealer brand is looked up only when there are more.
				if (brandList.size() > 2) {
					setDealerBrand();
				}
			}
		}
	}

	/**
	 * Rebuilds the sell spinner from every locally stored car, each labelled with its plate or
	 * chassis plus model. carList keeps the order of modelCarArrayList, which SendFieldToServer
	 * relies on to map the selected position back to a car. With no cars the spinner has no
	 * selection.
	 */
	private void populateCarsSpinner() {
		modelCarArrayList = (ArrayList<ModelCar>) ModelCar.getAllCars(this);
		carList = new ArrayList<String>();
		for (ModelCar car : modelCarArrayList) {
			if (groupCompany.getUsePlate()) {
				carList.add(car.getLicense_plate() + " - " + car.getModel());
			} else {
				carList.add(car.getChassi() + " - " + car.getModel());
			}
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, carList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCars.setAdapter(dataAdapter);
		btnAddVehicle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NegociarVeiculoAddActivity.this, MeuCarroAddActivity.class);
				// Request code 200 is matched in onActivityResult so the list is reloaded after
				// the user adds a car.
				startActivityForResult(intent, 200);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads whatever the result code, so a cancelled add just rebuilds the same list.
		if (requestCode == 200) {
			populateCarsSpinner();
		}
	}

	/**
	 * Selects the first entry equal to marcaBandeira; if none matches, the spinner is still locked
	 * at its current selection.
	 */
	private void setDealerBrand() {
		for (int i = 0; i < brandList.size(); i++) {
			if (brandList.get(i).equals(marcaBandeira)) {
				spnBrands.setSelection(i);
				break;
			}
		}
		spnBrands.setEnabled(false);
	}

	private void populateBrandsSpinner() {
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, brandList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnBrands.setOnItemSelectedListener(this);
		spnBrands.setAdapter(dataAdapter);
		// With exactly two entries, position 0 being the no-choice entry, the only real brand is
		// selected and locked; that selection reaches onItemSelected, which loads its models.
		if (brandList.size() == 2) {
			spnBrands.setSelection(1);
			spnBrands.setEnabled(false);
		}

		// Starts empty and is filled by ModelsFromServerTask once a brand is chosen.
		modelList = new ArrayList<String>();
		modelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modelList);
		spnModels.setOnItemSelectedListener(this);
		spnModels.setAdapter(modelAdapter);
	}

	/**
	 * The model spinner shares this listener, but only the spinner tagged "brand" reacts, and its
	 * position 0 starts no fetch.
	 */
	@Override
	public void onItemSelected
			(AdapterView<?> parent, View view, int position, long id) {
		if (position < 0) return;
		if (parent.getTag() == null) return;
		if (parent.getTag().equals("brand")) {
			// Get models for brand
			if (position > 0) getModelsForBrand(brandList.get(position));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Save handler of the fixed form only; it posts without interface JSON, so SendFieldToServer
	 * reads the spinners and the text field.
	 */
	@Override
	public void onClick(View v) {
		if (!validateFields()) return;
		new SendFieldToServer(this).execute();
	}

	// AsyncTasks
	/**
	 * Reads the brand's models into its own list in the background; onPostExecute puts them into
	 * modelList, which the model spinner shows, on the main thread.
	 */
	private class ModelsFromServerTask extends AsyncTask<Void, Void, String> {

		private String marca;
		private Context context;
		private ProgressDialog progressDialog;
		private ArrayList<String> novosModelos = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
		}

		public ModelsFromServerTask(Context c, String marca) {
			context = c;
			this.marca = marca;
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "ok";
			try {
				String url = "/companies/buscaModelosCrm";
				String[] keys = {"data[Marca]"};
				String[] values = {marca};

				// Used and sell deals ask for every model of the brand; a new-car deal narrows the
				// request to the company's CRM id when one is known, otherwise it sends the brand
				// alone.
				if (dealType != Deal.dealType.DEAL_CAR_NEW) {
					keys = new String[]{"data[Marca]", "data[allModels]"};
					values = new String[]{marca, "true"};
				} else {
					if (!TextUtils.isEmpty(empresaCrmId)) {
						keys = new String[]{"data[Marca]", "data[idEmpresa]"};
						values = new String[]{marca, empresaCrmId};
					}
				}
				String data = Config.downloadUrl(url, keys, values);

				// Convert to JSON
				JSONArray jsonArray = new JSONArray(data);
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each array element is taken in its string form.
					novosModelos.add(jsonArray.get(i).toString());
				}
			} catch (Exception e) {
				Log.e("ERRO", "Erro: " + e.getMessage());
				result = "Erro: " + e.getMessage();
				// show msg
				Util.showToastMessage(getString(R.string.nao_foi_possivel_carregar_a_lista_de_modelos), Toast.LENGTH_LONG, NegociarVeiculoAddActivity.this);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result.equals("ok")) {
				modelList.clear();
				modelList.addAll(novosModelos);
				// An empty reply gives a single "no model" entry at position 0, which
				// validateFields still rejects. Otherwise a prompt goes first, so real models
				// start at 1; three models give four entries.
				if (modelList.size() == 0) {
					modelList.add(getString(R.string.nenhum_modelo_localizado));
				} else {
					modelList.add(0, getString(R.string.selecione));
				}
			} else {
				Log.e("ERRO", "Erro ao exibir lista. " + result);
				modelList.add(0, getString(R.string.selecione));
			}
			modelAdapter.notifyDataSetChanged();
			// Going back to position 0 keeps a model of the previous brand from staying selected.
			spnModels.setSelection(0, true);
		}

	}

	/**
	 * Builds the json_interface payload for the list form: a new event with an empty id, registry
	 * 0 and order 1, carrying the manager's field values. The exclusion strategy drops every field
	 * named idRegistryInterface or idDealInterface, in EventDeal or any nested object, so those
	 * two values never appear in the output.
	 */
	public String getEventDealJson() {
		EventDeal eventDeal = new EventDeal();
		eventDeal.setIdEvent("");
		eventDeal.setIdRegistryInterface(0);
		eventDeal.setOrder(1);
		eventDeal.setIdDealInterface(dealManager.getDealRecordInfo().getDealInterface().getIdDealInterface());
		eventDeal.setFields(dealManager.getEventDealFields());

		GsonBuilder gsonBuilder = new GsonBuilder()
				.setExclusionStrategies(new ExclusionStrategy() {
					@Override
					public boolean shouldSkipField(FieldAttributes f) {
						return (f.getName().equals("idRegistryInterface") || f.getName().equals("idDealInterface")) ;
					}

					@Override
					public boolean shouldSkipClass(Class<?> clazz) {
						return false;
					}
				});
		Gson gson = gsonBuilder.create();

		return gson.toJson(eventDeal, EventDeal.class);
	}

	/**
	 * Posts a purchase proposal. The one-argument constructor serves the fixed form and the
	 * two-argument one carries the list form's JSON; whether jsonInterface is null decides which
	 * fields onPreExecute reads.
	 */
	private class SendFieldToServer extends AsyncTask<Void, Void, String> {

		private Context context;
		private ProgressDialog progressDialog;
		private String jsonInterface;
		/**
		 * A fresh proposal, separate from the activity's stored one; it is saved locally only
		 * after the server returns a CRM id.
		 */
		private ModelPurchaseProposal modelPurchaseProposal;

		public SendFieldToServer(Context c) {
			context = c;
			modelPurchaseProposal = new ModelPurchaseProposal();
			modelPurchaseProposal.setContext(context);
		}


		public SendFieldToServer(Context c, String jsonInterface) {
			this(c);
			this.jsonInterface = jsonInterface;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
			// The plate stays empty unless a fixed-form sell deal fills it.
			modelPurchaseProposal.setLicense_plate("");
			// Preenche os valores do modelPurchaseProposal
			// Se for interface nova, manda vários campos vazios
			// Se for o antigo, manda apenas parte deles
			if (jsonInterface == null) {
				// Spinner positions index straight into brandList and modelList, which
				// validateFields has already checked are past the prompt.
				if (dealType == Deal.dealType.DEAL_CAR_NEW || dealType == Deal.dealType.DEAL_CAR_USED) {
					modelPurchaseProposal.setMarca(brandList.get(spnBrands.getSelectedItemPosition()));
					modelPurchaseProposal.setModelo(modelList.get(spnModels.getSelectedItemPosition()));
				}
				if (dealType == Deal.dealType.DEAL_CAR_SELL) {
					// Uses the same index in modelCarArrayList, because carList was built in its
					// order.
					ModelCar car = modelCarArrayList.get(spnCars.getSelectedItemPosition());
					modelPurchaseProposal.setMarca(car.getMarca());
					modelPurchaseProposal.setModelo(car.getModel());
					if (groupCompany.getUsePlate()) {
						modelPurchaseProposal.setLicense_plate(car.getLicense_plate());
					} else {
						modelPurchaseProposal.setLicense_plate(car.getChassi());
					}
				}
				modelPurchaseProposal.setInformacoes_adicionais(txtExtraInfo.getText().toString());
			} else {
				// The list form sends its data only inside json_interface, so these columns go
				// empty.
				modelPurchaseProposal.setMarca("");
				modelPurchaseProposal.setModelo("");
				modelPurchaseProposal.setInformacoes_adicionais("");

			}
			modelPurchaseProposal.setObjetivo(dealType.getTitleString());
			modelPurchaseProposal.setEmpresa(empresaName);
			modelPurchaseProposal.setEmpresa_id((long) empresaId);
			// getServerUserId must return a decimal string; Long.parseLong throws
			// NumberFormatException otherwise.
			modelPurchaseProposal.setClient_id(Long.parseLong(Config.getServerUserId(context)));
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "ok";
			String data = "";
			try {
				// The fixed form sends json_interface as an empty string.
				if (jsonInterface == null) {
					jsonInterface = "";
				}
				data = Config.downloadUrl(
						"/purchase_proposals/add2",
						new String[]{
								"data[PurchaseProposal][intention]",
								"data[PurchaseProposal][marca]",
								"data[PurchaseProposal][model]",
								"data[PurchaseProposal][license_plate]",
								"data[PurchaseProposal][extra_info]",
								"data[PurchaseProposal][client_id]",
								"data[PurchaseProposal][empresa_id]",
								"data[PurchaseProposal][finality]",
								"data[PurchaseProposal][json_interface]"
						},
						new String[]{
								modelPurchaseProposal.getObjetivo(),
								modelPurchaseProposal.getMarca(),
								modelPurchaseProposal.getModelo(),
								modelPurchaseProposal.getLicense_plate(),
								modelPurchaseProposal.getInformacoes_adicionais(),
								modelPurchaseProposal.getClient_id().toString(),
								modelPurchaseProposal.getEmpresa_id().toString(),
								dealType.toString(),
								jsonInterface
						}, 10000, 15000, "POST");

				// The reply must be a JSON object with a message field; anything else lands in the
				// outer catch, where the raw reply becomes the result and so counts as a failure.
				JSONObject jsonObject = new JSONObject(data);
				if (jsonObject.getString("message").equals("ok")) {
					// An accepted reply with CRM id 0 returns an empty string, which onPostExecute
					// reports as a failure, and nothing is saved locally.
					if (jsonObject.getLong("crm_id") == 0) return "";
					// A failure while storing locally still counts as sent
					try {
						modelPurchaseProposal.setServer_id(jsonObject.getLong("id"));
						modelPurchaseProposal.setCrm_id(jsonObject.getLong("crm_id"));
						modelPurchaseProposal.save();
					} catch (Exception e) {
						Log.e("POST DATA", "Erro ao converter retorno to JSON " + e.getMessage());
					}
				} else {
					// On a server-side rejection the errors text becomes the result, which is also
					// reported as a failure.
					result = jsonObject.getString("errors");
				}
			} catch (Exception e) {
				Log.e("POST DATA", "Erro ao converter retorno to JSON " + e.getMessage());
				result = data;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Only the exact string "ok" closes the screen; any other result keeps the user on the
			// form to retry.
			if (result.equals("ok")) {
				Toast.makeText(context, getString(R.string.dados_salvos), Toast.LENGTH_SHORT).show();
				finishThisActivity();
			} else {
				Toast.makeText(context, getString(R.string.nao_foi_possivel_gravar_sua_negociacao), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Fetches the interface definition for this finality and company, plus the CRM event for a
	 * continued deal, and hands them to populateInterfaceList; an error or a missing definition
	 * falls back to the fixed form.
	 */
	private class InterfacesFromServerTask extends AsyncTask<Void, Void, String> {

		private int empresaIndex;
		private Context context;
		private ProgressDialog progressDialog;
		private DealRecordInfo dealRecordInfo;
		private JSONArray eventInterface;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
		}

		public InterfacesFromServerTask(Context c, int empresaIndex) {
			context = c;
			this.empresaIndex = empresaIndex;
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "ok";
			String data = "";
			try {
				// An empty finality returns ok with no DealRecordInfo, which onPostExecute turns
				// into the fixed form.
				if (TextUtils.isEmpty(finality)) return result;
				// E.g. finality deal_car_used, company 12 and crmId 345 give
				// /car_deals/getInterfaceFor/deal_car_used/12/345.
				String url = "/car_deals/getInterfaceFor/" + finality + "/" + empresaId;
				if (crmId != null && !TextUtils.isEmpty(crmId)) {
					url += "/" +  crmId;
				}
				data = Config.downloadUrl(url, null, null);
				JSONObject jsonObject = new JSONObject(data);

				// Recuperando o idInterfaceNegociacao
				idInterfaceNegociacao = jsonObject.getJSONObject("interface").getString("idInterfaceNegociacao");

				// Guarda o DealRecordInfo para montar a lista
				dealRecordInfo = new DealRecordInfo(jsonObject, this.context);

				// Se tem crmId, não é novo, é continuação
				if (crmId != null && !TextUtils.isEmpty(crmId)) {
					// modelPurchaseProposal was read by loadLocalDeal, which always runs before
					// this task when crmId is set.
					eventInterface = modelPurchaseProposal.getEventFromCrm();
				}

			} catch (Exception e) {
				Log.e("ERRO", "Erro: " + e.getMessage());
				result = "Erro: " + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result.equals("ok")) {
				if (dealRecordInfo != null) {
					populateInterfaceList(dealRecordInfo, eventInterface);
				} else {
					Log.e("ERRO", "Erro ao exibir lista. " + result);
					populateOldForm();
				}
			} else {
				Log.e("ERRO", "Erro ao exibir lista. " + result);
				populateOldForm();
			}
		}

	}

	/**
	 * Loads the group company before any screen is built; everything that reads groupCompany runs
	 * only after this task succeeds.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, String> {

		private Context context;
		private ProgressDialog progressDialog;

		public LoadDataTask(Context c) {
			context = c;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", getText(R.string.carregando_aguarde), true);
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "ok";
			try {
				GroupCompanyProxy proxy = new GroupCompanyProxy(context);
				groupCompany = proxy.getCompany();
			} catch (Exception e) {
				Log.e("ERRO", "Erro LoadDataTask: " + e.getMessage());
				// Here a null result marks the failure, unlike the error strings the other tasks
				// return.
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Without the company (a null result) neither form can show plates or chassis.
			if (result == null) {
				Toast.makeText(context, getString(R.string.erro_ao_carregar_dados), Toast.LENGTH_LONG).show();
				return;
			}
			// Without a crmId the deal is new and is built from the server interface.
			if (crmId == null) {
				new InterfacesFromServerTask(context, empresaId).execute();
			} else {
				dealId = getIntent().getExtras().getLong("dealId");
				loadLocalDeal();
				// A stored dealer brand shows the summary directly; without one the interface is
				// fetched, and populateInterfaceList receives the CRM event.
				if (!TextUtils.isEmpty(marcaBandeira)) {
					populateOldData();
				} else {
					new InterfacesFromServerTask(context, empresaId).execute();
				}

			}
		}

	}

}
