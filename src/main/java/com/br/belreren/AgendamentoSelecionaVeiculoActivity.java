/*
 * Lets the user pick one of their cars to schedule. A background LoadDataTask reads the group
 * company settings and every stored car, building a {model, identifier} pair per car. The
 * identifier is the plate or the chassis, depending on the company's getUsePlate. onPostExecute
 * copies the pairs into the list the adapter shares and refreshes it. Tapping a row opens
 * AgendamentoOnlineActivity with that identifier and the same flag, then closes this screen.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.adapter.AgendamentoSelecionaVeiculoAdapter;
import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.List;

public class AgendamentoSelecionaVeiculoActivity extends AppCompatActivity implements RecyclerViewOnClickListenerHack{

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Each entry is {model, plate or chassis}. The adapter holds this same list, so it is only
     * ever cleared and refilled, never replaced.
     */
    private List<String[]> list;
    private AgendamentoSelecionaVeiculoAdapter adapter;
    /**
     * Set on the background thread in doInBackground and read by onClickListener.
     */
    private GroupCompany groupCompany;
    private LoadDataTask loadDataTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agendamento_seleciona_veiculo);

        //ToolBar
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.agendamento); //set no título no toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //exibir botão na toolbar
        getSupportActionBar().setHomeButtonEnabled(true); //habilitar a ação de click no botão

        /* Connect recycler view */
        recyclerView = findViewById(R.id.recycler_view);

        /* LIST WITH ALL ITEMS*/
        list = new ArrayList<>();

        // The adapter is attached over the empty list before loading starts; LoadDataTask fills it
        // later.
        populateRecyclerView();

        loadDataTask = new LoadDataTask(this);
        loadDataTask.execute();
    }

    @Override
    protected void onDestroy() {
        // The loading dialog belongs to this window, so it goes with it if the task still runs.
        loadDataTask.progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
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

    private void finishThisActivity(){
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }


    private void populateRecyclerView() {
        adapter = new AgendamentoSelecionaVeiculoAdapter(this, list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter.setRecyclerViewOnClickListenerHack(this);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onClickListener(View view, int position) {
        Intent intent = new Intent(this, AgendamentoOnlineActivity.class);
        // Index 1 holds the plate or chassis. usePlate tells the next screen which of the two it
        // is, so it sends &placa= or &chassi= to match.
        intent.putExtra("placaVeiculo", list.get(position)[1]);
        intent.putExtra("usePlate", groupCompany.getUsePlate());
        startActivity(intent);
        // This screen is finished, so going back from the online page does not return to the car
        // list.
        finish();
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }

    @Override
    public void onLongPressClickListener(View view, int position) {

    }

    private class LoadDataTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private ProgressDialog progressDialog;
        /**
         * Filled only in doInBackground and read only in onPostExecute.
         */
        private List<String[]> novaLista = new ArrayList<>();

        public LoadDataTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            // The dialog is indeterminate; onPostExecute or onDestroy dismisses it.
            progressDialog = ProgressDialog.show(context, "",
                    getText(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null if an exception is thrown and becomes "ok" otherwise; onPostExecute does
            // not read it.
            String success = null;

            try {

                GroupCompanyProxy groupCompanyProxy = new GroupCompanyProxy(context);
                groupCompany = groupCompanyProxy.getCompany();

                    // The cars are read into this task's own list off the UI thread;
                    // onPostExecute puts them into the adapter's list and tells the adapter.
                    List<ModelCar> allCars = ModelCar.getAllCars(context);

                    String licencePlate;
                    for(ModelCar car: allCars)
                    {
                        // The same company setting decides the identifier for every car, and it is
                        // passed on as usePlate when a car is tapped.
                        if(groupCompany.getUsePlate())
                            licencePlate = car.getLicense_plate();
                        else
                            licencePlate = car.getChassi();

                        String[] item = new String[]{car.getModel(), licencePlate};
                        novaLista.add(item);
                    }
                success = "ok";

            } catch (Exception e) {
                // Any exception is only logged; the list gets whatever cars were added before it.
                Log.e("AGEND.SELECT.CAR","Erro LoadDataTask: "+e.getMessage());
            }
            return success;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Runs on the UI thread, so the adapter never sees the list change while it draws. An
            // empty novaLista leaves the list empty.
            list.clear();
            list.addAll(novaLista);
            adapter.notifyDataSetChanged();
        }
    }
}
