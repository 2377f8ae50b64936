package com.br.belreren;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.adapter.HistoryServicesListAdapter;
import com.br.belreren.data.carexpenses.CarExpensesWeb;
import com.br.belreren.data.carexpenses.CarService;
import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the service history of one car. The car and its company arrive as the "modelCar" and
 * "groupCompany" extras sent by HistoricoServicosFragment.
 */
public class HistoricoServicosListActivity extends AppCompatActivity implements RecyclerViewOnClickListenerHack {

    private TextView lblTitle;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout noneMessage;

    private HistoryServicesListAdapter adapter;
    private List<CarService> list;
    private ModelCar modelCar;
    private GroupCompany groupCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico_servicos_list);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(R.string.historico_de_servicos);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        progressBar = (ProgressBar) findViewById(com.facebook.login.R.id.progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        noneMessage = (LinearLayout) findViewById(R.id.none_message);
        lblTitle = (TextView) findViewById(R.id.lblTitle);

        list = new ArrayList<>();

        // Both extras are required. defineTitleLabel and PopulateData use modelCar and
        // groupCompany without null checks.
        if(getIntent() != null) {
            modelCar = (ModelCar) getIntent().getSerializableExtra("modelCar");
            groupCompany = (GroupCompany) getIntent().getSerializableExtra("groupCompany");
        }

        adapter = new HistoryServicesListAdapter(this, list);
        adapter.setRecyclerViewOnClickListenerHack(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        defineTitleLabel();
    }

    /**
     * The title is "model - identifier", or only the identifier when the model is empty.
     * getUsePlate chooses between plate and chassis. For example, model "M1" with plate "AAA0000"
     * gives "M1 - AAA0000".
     */
    private void defineTitleLabel() {
        String model = "";
        if(!TextUtils.isEmpty(modelCar.getModel())) {
            model = modelCar.getModel()+ " - ";
        }
        String title = "";

        if (groupCompany.getUsePlate()) {
            title = model + modelCar.getLicense_plate();
        }
        else {
            title = model + modelCar.getChassi();
        }
        lblTitle.setText(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The old services are cleared, and the adapter told, while the list reloads after returning
        // from the details screen.
        if(list != null) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        // Runs on every resume, so the history is fetched again each time the activity comes back
        // to the front.
        new PopulateData(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finishThisActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back and the home arrow both go through finishThisActivity, so every exit uses the same
     * reverse slide.
     */
    @Override
    public void onBackPressed() {
        finishThisActivity();
    }

    private void finishThisActivity() {
        this.finish();
        // These animations mirror right_slide_in/left_slide_out used on the way in, so the screen
        // slides back out to the right.
        this.overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    @Override
    public void onClickListener(View view, int position) {
        // Only the details button opens a service; clicks on any other view in the row are
        // ignored.
        switch (view.getId()) {
            case R.id.btnDetails:
                CarService carService = list.get(position);
                Intent intent = new Intent(this, HistoricoServicosDetailsActivity.class);
                intent.putExtra("modelCar", modelCar);
                intent.putExtra("groupCompany", groupCompany);
                // The car and company are forwarded together with the chosen service, so the
                // details screen gets the same three extras.
                intent.putExtra("carService", carService);

                startActivity(intent);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                break;
        }
    }

    @Override
    public void onLongPressClickListener(View view, int position) {

    }

    /**
     * Classe para realizar Asyn Task
     */
    private class PopulateData extends AsyncTask<Void, Void, String>{

        private Context context;
        private List<CarService> novaLista = new ArrayList<>();

        public PopulateData(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            String resultado = "";

            try {

                ModelClient modelClient = new ModelClient();
                modelClient.setContext(context);
                modelClient.getDefaultClient();
                String server_id = modelClient.getServer_id().toString();

                // The same getUsePlate flag as the title picks the lookup key. The query type
                // ("placa" or "chassi") and its value therefore always match the identifier shown.
                String tipo = "placa";
                String campo = modelCar.getLicense_plate();
                if (!groupCompany.getUsePlate()) {
                    tipo = "chassi";
                    campo = modelCar.getChassi();
                }

                List<CarService> services = CarExpensesWeb.getOficinasFor(server_id, tipo, campo);

                novaLista.addAll(services);
                resultado = "ok";

            } catch (Exception e) {
                Log.e("Erro Servicos", "Erro: " + e.getMessage());

                String texto = getText(R.string.erro_ao_carregar_dados).toString();
                Util.showToastMessage(texto, Toast.LENGTH_SHORT, HistoricoServicosListActivity.this);
                resultado = "";
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(String v) {
            super.onPostExecute(v);
            progressBar.setVisibility(View.GONE);

           // Both an empty result and a failed load end with noneMessage shown instead of the
           // list.
           // The rows are put into list here, on the main thread, as the list reads it.
           list.clear();
           list.addAll(novaLista);
           if(v.equals("ok") && list.size() != 0) {
               adapter.notifyDataSetChanged();
               recyclerView.setVisibility(View.VISIBLE);
           }else {
               recyclerView.setVisibility(View.GONE);
               noneMessage.setVisibility(View.VISIBLE);
           }
        }
    }
}
