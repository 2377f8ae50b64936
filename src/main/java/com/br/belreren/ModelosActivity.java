/*
 * Shows the models of the brand passed in the "title" extra and returns the tapped one to the
 * calling activity. onCreate binds an empty list to a SimpleAdapter and starts
 * ModelsFromServerTask, which downloads the model names off the main thread into its own list and
 * copies them into the shared list in onPostExecute. A tap finishes with RESULT_OK and the row's
 * title under "SELECIONADO", while back or the home button finish with RESULT_CANCELED and an
 * empty string.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ModelosActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ListView listView;
    private TextView errorMessage;

    private ArrayList<Map<String, String>> list;
    private SimpleAdapter adapter;

    private String marca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modelos);

        // The launching intent must carry a "title" extra, which is used as both the brand to
        // query and the toolbar text.
        marca = getIntent().getExtras().get("title").toString();

        toolbar = findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_modelos_activity, marca));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        listView = findViewById(R.id.listView);
        errorMessage = findViewById(R.id.errorMessage);

        list = new ArrayList<>();
        // Each row map's "title" value fills the built-in one-line row; this same list object is
        // later filled by the task, which then notifies the adapter.
        adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_1, new String[]{"title"}, new int[]{android.R.id.text1});
        listView.setAdapter(adapter);

        populateListener();

        // Fazendo a conexao para buscar os modelos
        new ModelsFromServerTask(this, marca).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishThisActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling so back also sets the canceled result and plays the
        // slide animation.
        finishThisActivity();
    }

    /**
     * The result always carries a SELECIONADO extra, empty on cancel; the transition is overridden
     * after finish so the slide replaces the default exit animation.
     */
    private void finishThisActivity(String SELECIONADO, int RESULT_ACTION) {
        Intent intentData = new Intent();
        intentData.putExtra("SELECIONADO", SELECIONADO);
        setResult(RESULT_ACTION, intentData);
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    private void finishThisActivity() {
        finishThisActivity("", RESULT_CANCELED);
    }

    private void populateListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the same list the adapter displays, so the tapped row's title
                // is returned.
                Map<String, String> map = list.get(i);
                finishThisActivity(map.get("title"), RESULT_OK);
            }
        });
    }

    /**
     * Declared as an inner class so onPostExecute can reach the activity's list, adapter and
     * views; its own marca holds the same brand as the outer field.
     */
    private class ModelsFromServerTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;
        private ArrayList<Map<String, String>> novaLista = new ArrayList<>();
        private Context context;
        private String marca;

        @Override
        protected void onPreExecute() {
            // Indeterminate spinner shown on the main thread before the download starts, and
            // dismissed in onPostExecute on both success and failure.
            progressDialog = ProgressDialog.show(context, "",
                    getString(R.string.carregando_aguarde),
                    true);
        }

        public ModelsFromServerTask(Context context, String marca) {
            this.context = context;
            this.marca = marca;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            try {
                // Sends the brand and an allModels flag of "true" as named request fields.
                String resultTxt = Config.downloadUrl(
                        "/companies/buscaModelosCrm",
                        new String[]{"data[Marca]", "data[allModels]"},
                        new String[]{marca, "true"});

                // Each array element becomes one row through toString, so numbers or nested
                // objects are shown as their text.
                JSONArray jsonArray = new JSONArray(resultTxt);
                Map<String, String> row;
                for (int i = 0; i < jsonArray.length(); i++) {
                    row = new HashMap<String, String>();
                    row.put("title", jsonArray.get(i).toString());
                    Log.w("ITEM", jsonArray.get(i).toString());
                    novaLista.add(row);
                }
                // "ok" is the value onPostExecute checks for; any other result is an error
                // message.
                result = "ok";
            } catch (Exception e) {
                Log.e("ERRO", "Erro: " + e.getMessage());
                result = "Erro: " + e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            if (s.equals("ok")) {
                // Cleared first so a repeated download does not append duplicate rows; both run
                // here, on the main thread, as the list view reads the list.
                list.clear();
                list.addAll(novaLista);
                adapter.notifyDataSetChanged();
                // An empty result hides the list without setting the error text.
                if (list.size() == 0)
                    listView.setVisibility(View.GONE);
                else
                    listView.setVisibility(View.VISIBLE);
            } else {
                Log.e("ERRO", "Erro ao exibir lista. " + s);
                listView.setVisibility(View.GONE);
                // On failure the list is hidden and only the error text remains visible.
                errorMessage.setText(R.string.nao_foi_possivel_carregar_a_lista_de_modelos);
            }
        }
    }
}
