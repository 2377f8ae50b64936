/*
 * Displays the user's cars as a picking list and returns the chosen one to the calling activity.
 * CarsFromDBTask loads the cars through ModelCar.getAllCars in the background and builds one
 * "plate - model" row per car. It then swaps the rows into the list shown by the adapter. A tap
 * returns RESULT_OK with the row title plus the car's model, brand and plate. Back or the toolbar
 * home button returns RESULT_CANCELED. Row positions match carList indexes because both are filled
 * in the same order.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VeiculosListActivity extends AppCompatActivity {

    /**
     * Rows backing the SimpleAdapter, each a map with one "title" key. It is changed only on the
     * main thread.
     */
    private ArrayList<Map<String, String>> list;
    private ListView listView;
    private SimpleAdapter adapter;
    private Toolbar toolbar;
    /**
     * Replaced by the background task with the list from ModelCar. The click handler indexes it
     * with the tapped row position.
     */
    private List<ModelCar> carList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veiculos_list);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.veiculos);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        listView = findViewById(R.id.listView);

        list = new ArrayList<Map<String, String>>();
        carList = new ArrayList<ModelCar>();
        adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_1,
                new String[] {"title"}, new int[] {android.R.id.text1});

        listView.setAdapter(adapter);

        populateListener();
        new CarsFromDBTask(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes with a cancel result, then still passes the item to the superclass.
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
     * Only RESULT_OK attaches the car extras, and then position must be a valid index into
     * carList.
     */
    private void finishThisActivity(String title, int resultCode, int position) {
        // Retorna o valor do carro selecionado
        Intent it = new Intent();
        // SELECIONADO is always attached, and it is empty on cancel.
        it.putExtra("SELECIONADO", title);

        if (resultCode == RESULT_OK) {
            ModelCar car = this.carList.get(position);
            it.putExtra("MODEL", car.getModel());
            it.putExtra("MARCA", car.getMarca());
            it.putExtra("PLACA", car.getLicense_plate());
        }

        setResult(resultCode, it);
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    private void finishThisActivity() {
        // Back and home cancel with an empty title. Position -1 is never read because the code is
        // RESULT_CANCELED.
        this.finishThisActivity("", RESULT_CANCELED, -1);
    }

    private void populateListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Map<String, String> item = list.get(position);
                finishThisActivity(item.get("title"), RESULT_OK, position);
            }
        });
    }

    private class CarsFromDBTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;
        private ArrayList<Map<String, String>> novaLista = new ArrayList<Map<String, String>>();
        private Context context;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
        }

        public CarsFromDBTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            String ret = "";
            try {
                // Assigned before the rows are built, so every row index below corresponds to the
                // same index here.
                carList = ModelCar.getAllCars(this.context);

                // Exibe a lista na interface do aplicativo
                for (int i=0; i<carList.size(); i++) {
                    ModelCar car = carList.get(i);

                    Map<String, String> item = new HashMap<String, String>();
                    item.put("title", car.getLicense_plate() + " - " + car.getModel());
                    novaLista.add(item);
                }
                ret = "ok";
            } catch (Exception ex) {
                Log.e("ERRO", "Erro: " + ex.getMessage());
                ret = "Erro: " + ex.getMessage();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            progressDialog.dismiss();

            if (data.equals("ok")) {
                // The rows are put into list here, on the main thread, as the list view reads it.
                list.clear();
                list.addAll(novaLista);
                adapter.notifyDataSetChanged();
                // With no cars, the list view is hidden rather than shown empty.
                if (list.size() == 0) {
                    listView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                }
            } else {
                // On failure, the previous rows stay and only a log entry is written.
                Log.e("ERRO", "Erro ao exibir lista. " + data);
            }
        }
    }
}
