/*
 * Shows the strings from ModelMarcas.getMarcasArray as a tappable list and returns the tapped one
 * to the calling activity in the SELECIONADO result extra; going Up returns an empty string, also
 * with RESULT_OK.
 */
package com.br.belreren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.main_app.R;

import java.util.ArrayList;

public class MarcasActivity extends AppCompatActivity {

    private ArrayAdapter<String> dataAdapter;

    private ListView marcasListView;
    private ModelMarcas modelMarcas;
    private ArrayList<String> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marcas);

        Toolbar toolbar =
                (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        modelMarcas = new ModelMarcas();
        modelMarcas.setContext(MarcasActivity.this);

        list = modelMarcas.getMarcasArray();
        marcasListView = (ListView) findViewById(R.id.marcasListView);
        dataAdapter = new ArrayAdapter<String>(MarcasActivity.this,
                android.R.layout.simple_list_item_1, list);
        marcasListView.setAdapter(dataAdapter);
        marcasListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes list directly because the adapter shows that same list unfiltered.
                finishThisActivity(list.get(i), Activity.RESULT_OK);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up also reports RESULT_OK, so an empty SELECIONADO is the only sign that nothing
                // was picked.
                finishThisActivity("", Activity.RESULT_OK);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each exit from this screen goes through here, setting a result Intent that carries
     * SELECIONADO before finishing.
     */
    private void finishThisActivity(String selecionado, int status){

        Intent intent = new Intent();
        intent.putExtra("SELECIONADO", selecionado);
        setResult(status, intent);

        finish();
    }


}
