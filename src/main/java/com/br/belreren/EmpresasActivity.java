/*
 * Lists the companies returned by ModelDealer.comboEmpresas and lets the user pick one. Each
 * picked row is saved to preferences through Config, then sent to the server as the client's
 * chosen company by a background task. When the server answers "ok", the activity finishes and
 * returns the name and both ids in the result intent. The lists list, companyIds and empresaIds
 * are filled in the same loop and share indexes, so a tapped row position selects the matching
 * entry in each.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EmpresasActivity extends AppCompatActivity {

    private ModelDealer modelDealer;
    private ListView listEmpresas;
    /**
     * Parallel to list: index i holds the ids parsed from fields 1 and 2 of the i-th row, and the
     * click handler and finishThisActivity look them up by row position.
     */
    private ArrayList<Long> empresaIds, companyIds;
    private ArrayList<Map<String, String>> list;
    private SimpleAdapter dataAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empresas);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        empresaIds = new ArrayList<>();
        companyIds = new ArrayList<>();

        if (getIntent().getStringExtra("title") != null) {
            setTitle(getIntent().getStringExtra("title"));
        }

        list = new ArrayList<>();
        listEmpresas = findViewById(R.id.listEmpresas);
        modelDealer = new ModelDealer();
        modelDealer.setContext(this);
        populateList();
        populateListeners();
    }

    private void populateList() {
        try {
            // Each row array is read at indexes 1 through 5. A short row or a non-numeric id
            // throws, and the catch only logs it, so the adapter is never set and the list stays
            // blank.
            ArrayList<String[]> itens = modelDealer.comboEmpresas();
            for (String[] strings : itens) {
                Map<String, String> mp = new HashMap<>();
                companyIds.add(Long.parseLong(strings[1]));
                empresaIds.add(Long.parseLong(strings[2]));
                mp.put("title", Util.capitalizer(strings[3]));
                // The subtitle joins fields 4 and 5 with " - ". For example, "Centro" and "Loja 2"
                // give "Centro - Loja 2", while an empty field 5 gives just "Centro".
                String secondString = (strings[5].equals("")) ? ""  : " - " + strings[5];
                mp.put("subtitle", strings[4] + secondString);

                list.add(mp);
            }

            // Binds the "title" key to text1 and the "subtitle" key to text2 of the built-in
            // two-line row layout.
            dataAdapter = new SimpleAdapter(this,
                    list,
                    android.R.layout.simple_list_item_2,
                    new String[]{"title", "subtitle"},
                    new int[]{android.R.id.text1, android.R.id.text2});

            listEmpresas.setAdapter(dataAdapter);
        } catch (Exception e) {
            Log.e("ERRO", "populateList: " + e.getMessage());
        }
    }
    private void populateListeners() {
        listEmpresas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // fields and values are parallel arrays: fields[i] is the form key sent with
                // values[i].
                String[] fields = new String[2];

                Map<String, String> map = list.get(position);

                // The choice is written to preferences before the server call, so it stays stored
                // even when the update is rejected.
                Config.savePreferencesString(Config.ULTIMA_EMPRESA_SELECIONADA, map.get("title"), EmpresasActivity.this);
                Config.savePreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, empresaIds.get(position).toString(), EmpresasActivity.this);
                Config.savePreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, companyIds.get(position).toString(), EmpresasActivity.this);

                fields[0] = "data[Client][chosen_company_id]";
                fields[1] = "data[Client][chosen_company_name]";

                String[] values = new String[2];
                values[0] = empresaIds.get(position).toString();
                values[1] = map.get("title");


                // position travels with the task so that, after an "ok" reply, finishThisActivity
                // can fetch the ids of the same row.
                new SendUserFieldToServer(EmpresasActivity.this, fields, values, position).execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes with an empty selection, so the result intent carries no ids.
        if (item.getItemId() == android.R.id.home) {
            finishThisActivity("", RESULT_OK, 0);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The ids are added only when selecionado is non-empty, and then position must be a valid
     * index into companyIds and empresaIds.
     */
    private void finishThisActivity(String selecionado, int resultCode, int position) {
        Intent intent = new Intent();
        intent.putExtra("SELECIONADO", selecionado);

        if (!selecionado.equals("")) {
            intent.putExtra("companyId", companyIds.get(position));
            intent.putExtra("empresaId", empresaIds.get(position));
        }

        setResult(resultCode, intent);
        finish();
    }

    private class SendUserFieldToServer extends AsyncTask<Void,String,String> {

        private ProgressDialog progressDialog;
        private Context context;
        private String[] field;
        private String[] value;
        private int position;

        public SendUserFieldToServer(Context context,
                                     String[] field, String[] value, int position) {
            this.context = context;
            this.field = field;
            this.value = value;
            this.position = position;
        }

        @Override
        protected void onPreExecute(){
            progressDialog = ProgressDialog.show(this.context, "", getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... params){
            // resultado ends as "ok" on success, as the server's "errors" string on rejection, or
            // stays "" when the call or JSON parsing throws.
            String resultado = "";
            String returnMessage[] = {""};

            try {
                ModelClient client = new ModelClient();
                client.setContext(this.context);
                String returnFromServer = client.updateFieldsOnServer(field, value);
                JSONObject obj = new JSONObject(returnFromServer);
                if(obj.getString("message").equals("ok")) {
                    resultado = "ok";
                } else {
                    resultado = obj.getString("errors");
                }
            } catch (Exception e){
                Log.e("POST USER DATA", "Erro ao converter retorno to JSON " + e.getMessage());
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String resultado){
            super.onPostExecute(resultado);
            progressDialog.dismiss();

            // A rejection's errors string is parsed as a JSON object, and each value plus a space
            // is joined into one toast. When resultado is "" after a failure, parsing throws and
            // the error is only logged, with no toast.
            if(!resultado.equals("ok")) {
                JSONObject jsonObject;
                String retorno = "";
                try {
                    jsonObject = new JSONObject(resultado);
                    Iterator<String> keys = jsonObject.keys();

                    while (keys.hasNext()){
                        String key = keys.next();
                        retorno += jsonObject.getString(key) + " ";
                    }
                    Toast.makeText(context, retorno, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            } else {
                // value[1] is the chosen title, passed as the selection so the row's ids are added
                // to the result.
                finishThisActivity(value[1], RESULT_OK, position);
            }
        }
    }
}
