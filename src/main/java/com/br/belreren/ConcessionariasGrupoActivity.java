/*
 * Lists the dealerships of the group's brands, filtered by a brand picked in a spinner. onCreate
 * binds the shared list to the ListView adapter and fills the spinner from ModelMarcas,
 * relabelling entry 0 as all brands. Each spinner selection starts a new CompaniesFromDBTask. The
 * task reads the chosen brand on the UI thread, queries ModelDealer in the background, falls back
 * to every dealership when the brand has none, and refills the shared list on the UI thread. After
 * setup, the last stored brand is reselected.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.main_app.R;

import java.util.ArrayList;

public class ConcessionariasGrupoActivity extends AppCompatActivity {

    private ModelDealer modelDealer;
    private Long serverUserId;

    static final int SELECT_MARCA = 3;

    private ArrayList<String> listMarcas;
    private Spinner marcaSpinner;
    private ArrayAdapter<String> dataAdapterMarcas;
    private ModelMarcas modelMarcas;

    private Toolbar toolbar;

    private ArrayList<ConcessionariaListViewItem> list;
    private ListView dealerListView;
    private ConcessionariaListViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concessionarias_grupo);

        //toolbar init code
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.concessionarias);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        this.dealerListView = (ListView) this.findViewById(R.id.dealerListView);

        list = new ArrayList<ConcessionariaListViewItem>();

        adapter = new ConcessionariaListViewAdapter(this, list);

        dealerListView.setAdapter(adapter);

        //carrega os dados relacionados as concessionárias das marcas do grupo.
        modelDealer = new ModelDealer();
        modelDealer.setContext(this);

        // Long.parseLong throws NumberFormatException when the stored id is not a decimal number,
        // which would abort onCreate.
        serverUserId = Long.parseLong(Config.getServerUserId(this));

        //carrega as marcas do grupo
        modelMarcas = new ModelMarcas();
        modelMarcas.setContext(this);
        listMarcas = modelMarcas.getEmpresasMarcasArray();

        // Entry 0 must exist, or set throws IndexOutOfBoundsException on an empty brand list. Its
        // label text is later passed to the lookup as the brand itself.
        listMarcas.set(0, getString(R.string.todas_as_marcas));

        marcaSpinner = findViewById(R.id.marca_spinner);

        dataAdapterMarcas = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listMarcas);
        dataAdapterMarcas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        marcaSpinner.setAdapter(dataAdapterMarcas);

        marcaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // Picking all brands is not stored, so the preference keeps the last real brand
                // chosen.
                if (position != 0) {
                    Config.savePreferencesString(Config.ULTIMA_MARCA_SELECIONADA, listMarcas.get(position), ConcessionariasGrupoActivity.this);
                }
                // A fresh task is needed each time because an AsyncTask instance can execute only
                // once.
                new CompaniesFromDBTask(ConcessionariasGrupoActivity.this).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each selection change runs the listener, so this and the stored-brand selection below
        // can each start a load.
        marcaSpinner.setSelection(0,true);

        selecionaMarcaArmazenada();
    }

    /**
     * Loads dealerships for the spinner's current brand and swaps them into the activity's list.
     * It uses the activity's modelDealer, listMarcas, marcaSpinner, list and adapter.
     */
    private class CompaniesFromDBTask extends AsyncTask<Void, Void, String> {
        private Context context;

        private ArrayList<ConcessionariaListViewItem> tempList;
        private String marca;
        private ProgressDialog progressDialog;

        public CompaniesFromDBTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result;
            try {
                //obtem as concessionárias da marca; sem resultado, obtem todas
                tempList = modelDealer.getEmpresasByMarca(marca);

                // Example: with all brands selected, the label text usually matches no dealership,
                // so size is 0 and every dealership is loaded. A null result would throw here and
                // be caught, leaving tempList null.
                if (tempList.size() == 0) {
                    tempList = modelDealer.getAllEmpresas();
                }

                result = "ok";
            } catch (Exception exception) {
                Log.e("Erro", "Erro: "+exception.getMessage());
                result = "Erro: "+exception.getMessage();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            //exibe dialog de load
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);

            // The spinner is read here because this runs on the UI thread before doInBackground,
            // so marca is set before the query uses it.
            marca = listMarcas.get(marcaSpinner.getSelectedItemPosition());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before anything else so it closes even when the load failed.
            progressDialog.dismiss();

            // The list is cleared first, so results replace the old entries rather than adding to
            // them.
            list.clear();

            // The list is only changed here on the UI thread, after the background work finishes.
            // If the lookup threw, tempList is still null: the list shows empty with an error.
            if (tempList != null) {
                for (ConcessionariaListViewItem item : tempList) {
                    list.add(item);
                }
            } else {
                Toast.makeText(context, getString(R.string.erro_ao_carregar_dados), Toast.LENGTH_LONG).show();
            }

            // Without this notification the ListView keeps drawing the old rows.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //botão voltar
            case android.R.id.home:
                finishThisActivity();
                break;
            default:
                break;
        }

        // After the home case finishes the activity, the item still goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back uses the same exit path as the home button, so both play the same slide animation.
        finishThisActivity();
    }

    private void finishThisActivity() {
        finish();
        // Called right after finish so the slide animations replace the default close transition.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    private void selecionaMarcaArmazenada() {
        // An empty string means no brand has been stored yet, and then the spinner keeps its
        // current selection.
        String ultimaMarcaSelecionada = Config.getPreferencesString(Config.ULTIMA_MARCA_SELECIONADA, this);

        if (!ultimaMarcaSelecionada.equals("")) {
            // Only the first matching entry is selected. A stored brand that is no longer in the
            // list is ignored.
            for (int i = 0; i < listMarcas.size(); i++) {
                if (listMarcas.get(i).equals(ultimaMarcaSelecionada)) {
                    // This selection change fires the listener, which stores the same brand again
                    // and reloads the list.
                    marcaSpinner.setSelection(i,true);
                    break;
                }
            }
        }
    }
}
