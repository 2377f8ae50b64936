package com.br.belreren;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragmento com um formulario para enviar uma proposta de venda de um veiculo do usuario
 */
public class SellMyVehicleFragment extends Fragment{
	private Spinner spinnerCars;
	private EditText etExtraInfo;
	private List<ModelCar> modelCarArrayList;
	private List<String> carList;
	private ModelClient client;
	private GroupCompany groupCompany;
	private View layoutClientRegistryIncomplete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppCompatActivity)getActivity()).getSupportActionBar().show();
		// parseLong throws NumberFormatException if the stored server user id is not numeric.
		long user_id = Long.parseLong(Config.getServerUserId(getActivity()));
		client = new ModelClient();
		client.setContext(getActivity());
		client.getUserByServerId(user_id);//inicia o client com o cliente atual
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sell_my_vehicle, container, false);
		layoutClientRegistryIncomplete = v.findViewById(R.id.layout_client_registry_incomplete);
		Button btnCompleteRegistry = (Button) v.findViewById(R.id.btn_complete_registry);
		Button btnAddVehicle = (Button) v.findViewById(R.id.btn_add_vehicle);
		Button btnSaveDeal = (Button) v.findViewById(R.id.btn_save_deal);
		spinnerCars = (Spinner)v.findViewById(R.id.spnCars);
		etExtraInfo = (EditText)v.findViewById(R.id.txtExtraInfo);

		//Ao clicar no botao para completar informacoes de cadastro, vai para a tela de configuracoes
		btnCompleteRegistry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Abre o fragmento de configuracoes
				Fragment fragment = new ConfiguracoesFragment();
				Bundle bundle = new Bundle();
				bundle.putLong("userId",client.getId());
				fragment.setArguments(bundle);
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

			}
		});

		//se o cliente ainda nao preencheu informacoes obrigatorias de cadastro (Cpf e telefone), essa tarefa e obrigatoria
		if(!isClientRegistryComplete()){
			layoutClientRegistryIncomplete.setVisibility(View.VISIBLE); //mostra a view com a tarefa para obrigatoria para completar cadastro
			// Returning here leaves the add and save buttons without listeners and skips
			// LoadDataTask, so the spinner stays empty and groupCompany stays unset.
			return v;  // SAI DO METODO onCreateView()
		}

		//Ao clicar no botao abre tela para adicionar automovel
		btnAddVehicle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MeuCarroAddActivity.class);
				// Request code 200 must match the check in onActivityResult for the car list to
				// refresh.
				startActivityForResult(intent, 200);
			}
		});

		//Botao gravar, valida os campos e envia para o servidor
		btnSaveDeal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Valida os campos
				if(validateFields()){
					//Inicia a tarefa de envio para o servidor
					SendFieldToServer postFieldToServer = new SendFieldToServer(getActivity());
					postFieldToServer.execute();
				}
			}
		});

		//Carrega os dados necessarios para a tela
		LoadDataTask loadDataTask = new LoadDataTask(getActivity());
		loadDataTask.execute();

		return v;
	}

	/**
	 * Verifica se o cadastro esta pronto para realizar a negociacao
	 * O cadastro está pronto se o CPF e o telefone estiverem preenchidos
	 */
	private boolean isClientRegistryComplete(){
		// Both CPF and phone must be non-empty; a null client also counts as incomplete.
		if(client != null && !TextUtils.isEmpty(client.getCpf()) && !TextUtils.isEmpty(client.getPhone()) ){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Abre uma consulta de veiculos do usuario e popula o spinner
	 */
	private void populateCarsSpinner(){
		//Consulta todos os carros do usuario
		modelCarArrayList =  ModelCar.getAllCars(getActivity());

		//Separa o nome da marca e modelo
		carList = new ArrayList<String>();
		String item;
		// This placeholder lets position 0 mean "no car chosen" and shifts every car down by one
		// relative to modelCarArrayList.
		carList.add(" "); //Primeiro Item em branco

		//Separa apenas o nome da marca e modelo em uma lista
		for (ModelCar modelCar : modelCarArrayList) {
			if(groupCompany.getUsePlate()){
				item = modelCar.getLicense_plate() +" - "+ modelCar.getModel();
			}else{
				item = modelCar.getChassi() +" - "+ modelCar.getModel();
			}
			carList.add(item);
		}

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, carList);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// Drop down layout style - list view with radio button
		spinnerCars.setAdapter(dataAdapter);
	}

	/**
	 * Valida os campos e exibe a mensagem de erro
	 */
	private boolean validateFields(){
		spinnerCars.setBackgroundResource(R.color.grey_50);
		etExtraInfo.setError(null);
		boolean isValid = true;

		//Spinner - Verifica se foi informado o carro
		if(spinnerCars.getSelectedItemPosition() <= 0){
			isValid = false;
			spinnerCars.setBackgroundResource(R.color.red_300);
		}

		//Editext - Informações adicionais
		if(etExtraInfo.getText().toString().equals("")){
			isValid = false;
			etExtraInfo.setError( getString(R.string.campo_obrigatorio));
		}

		//Verifica se o usuario informou a empresa
		if(TextUtils.isEmpty(Config.getPreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, getActivity()))){
			isValid = false;
			Toast.makeText(getActivity(), "Selecione sua concessionária no menu 'Minha concessionária'", Toast.LENGTH_SHORT).show();
		}

		return isValid;
	}


	/**
	 * Tareda assíncrona para carregar os dados necessários para a tela
	 */
	private class LoadDataTask  extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDialog;
		private Context context;

		public LoadDataTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			//Mostra progresso para usuário
			progressDialog = ProgressDialog.show(context, "",  getText(R.string.carregando_aguarde),true);
		}

		@Override
		protected String doInBackground(Void... arg0) {
			try{
				//Pega os dados da empresa
				GroupCompanyProxy groupCompanyProxy = new GroupCompanyProxy(context);
				groupCompany =groupCompanyProxy.getCompany();
				return "ok";
			}catch (Exception e) {
				Log.e("ERRO", "Erro LoadDataTask: "+e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Without the company (a null result) the spinner cannot be labelled, so the error is
			// shown instead.
			if(result == null){
				progressDialog.dismiss();
				Toast.makeText(context, getString(R.string.erro_ao_carregar_dados), Toast.LENGTH_LONG).show();
				return;
			}
			// This runs on the UI thread after doInBackground, because populateCarsSpinner reads
			// groupCompany to choose between plate and chassi labels.
			populateCarsSpinner();
			progressDialog.dismiss();
		}
	}

	/**
	 * Tarefa assincrona para enviar informacoes para o servidor
	 */
	private class SendFieldToServer extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDialog;
		private Context context;
		private ModelPurchaseProposal modelPurchaseProposal;

		public SendFieldToServer(Context context) {
			this.context = context;
			modelPurchaseProposal = new ModelPurchaseProposal();
			modelPurchaseProposal.setContext(context);//seta o context
		}

		@Override
		protected void onPreExecute() {
			//Mostra progresso para usuario
			progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);

			//captura os dados
			modelPurchaseProposal.setLicense_plate("");
			// Spinner position 0 is the blank placeholder, so car N sits at position N and index
			// N-1 in modelCarArrayList; validateFields rejects position 0 before this runs.
			ModelCar carroSelecionado = modelCarArrayList.get(spinnerCars.getSelectedItemPosition()-1);
			modelPurchaseProposal.setMarca(carroSelecionado.getMarca());
			modelPurchaseProposal.setModelo(carroSelecionado.getModel());

			// This uses the same plate-or-chassi rule as the spinner labels, so the value sent
			// matches what the user saw.
			if(groupCompany.getUsePlate()){
				modelPurchaseProposal.setLicense_plate(carroSelecionado.getLicense_plate());
			}else{
				modelPurchaseProposal.setLicense_plate(carroSelecionado.getChassi());
			}
			modelPurchaseProposal.setInformacoes_adicionais(etExtraInfo.getText().toString());
			// This objective text is sent as the intention field, and the fixed finality
			// "deal_car_sell" is added alongside it.
			modelPurchaseProposal.setObjetivo("Vender meu veículo");
			modelPurchaseProposal.setEmpresa(Config.getPreferencesString(Config.ULTIMA_EMPRESA_SELECIONADA, context));
			// This parses the company id as a long; validateFields has already rejected an empty
			// value, but non-numeric text would still throw here.
			modelPurchaseProposal.setEmpresa_id(Long.parseLong(Config.getPreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, context)));
			modelPurchaseProposal.setClient_id(client.getServer_id());
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// This starts as "ok", so the result stays a success only when the server answers
			// message "ok" with a nonzero crm_id; a failure saving locally after that still counts
			// as success.
			String retorno="ok";
			try {
				//Chama o servidor via post
				String sRetorno = Config.downloadUrl("/purchase_proposals/add2",
						new String[] {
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
						new String[] {
								modelPurchaseProposal.getObjetivo(),
								modelPurchaseProposal.getMarca(),
								modelPurchaseProposal.getModelo(),
								modelPurchaseProposal.getLicense_plate(),
								modelPurchaseProposal.getInformacoes_adicionais(),
								modelPurchaseProposal.getClient_id().toString(),
								modelPurchaseProposal.getEmpresa_id().toString(),
								"deal_car_sell",
								""
						}, 10000 ,15000 , "POST");

				try {
					//Converte o resultado do servidor em um JSON
					JSONObject jsonObject = new JSONObject(sRetorno);
					if(jsonObject.getString("message").equals("ok")){
						// A crm_id of 0 returns an empty string, which onPostExecute reports as a
						// failure even though message was "ok".
						if(jsonObject.getLong("crm_id") == 0){
							retorno = "";
						}else{
							//Insere a proposta no banco de dados local; uma falha aqui nao altera o retorno
							try {
								modelPurchaseProposal.setServer_id(jsonObject.getLong("id"));
								modelPurchaseProposal.setCrm_id(jsonObject.getLong("crm_id"));
								modelPurchaseProposal.save();
							} catch (Exception e) {
								Log.e("POST DATA", "Erro ao converter retorno to JSON "+ e.getMessage());
							}
						}
					}else{
						retorno = jsonObject.getString("errors");
					}
				} catch (Exception e) {
					// A reply that is not JSON, or lacks the expected keys, is returned as raw
					// text; since it is not "ok", it shows the error toast.
					retorno = sRetorno;
					Log.e("POST DATA", "Erro ao converter retorno to JSON "+ e.getMessage());
				}
			} catch (Exception e) {
				// Any failure of the request itself returns an empty string and leads to the error
				// toast.
				retorno = "";
				Log.e("POST DATA", "Erro ao converter retorno to JSON "+ e.getMessage());
			}
			return retorno;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//fecha o progress dialog
			progressDialog.dismiss();
			if(result.equals("ok")){
				//Mostra mensagem de sucesso
				Toast.makeText(context, getString(R.string.dados_salvos), Toast.LENGTH_SHORT).show();
				//limpa o form
				populateCarsSpinner();
				etExtraInfo.setText("");
			}else{
				//Mostra mensagem de erro
				Toast.makeText(context, getString(R.string.nao_foi_possivel_gravar_sua_negociacao), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//atualiza a lista de carros ao retornar da tela de adicionar automovel
		if(requestCode == 200){
			populateCarsSpinner();
		}
	}

}
