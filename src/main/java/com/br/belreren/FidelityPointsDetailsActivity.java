/*
 * Shows the point movements of one fidelity record, passed as a JSON string in the "objectArg"
 * extra. A background task copies each object of the record's "movimentos" array into the list
 * given to FidelityPointsListAdapter. When done, it either refreshes the adapter or hides the
 * RecyclerView and shows the empty message. Up and Back both close the screen with a slide
 * animation.
 */
package com.br.belreren;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.adapter.FidelityPointsListAdapter;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FidelityPointsDetailsActivity extends AppCompatActivity {

   private   JSONObject object;
   private   LinearLayout noneMessage;
   private ProgressBar progressBar;
   private RecyclerView recyclerView;
   private List<JSONObject> list;
   private FidelityPointsListAdapter adapter;
   private JSONObject pointsJson;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fidelity_points_details);

        //        Set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A missing extra or invalid JSON is swallowed here and leaves object null, so
        // getJSONArray in PopulateData throws and the empty message is shown.
        if (getIntent() != null) {
            try {
                String objString = getIntent().getExtras().getString("objectArg");
                object = new JSONObject(objString);
            } catch (Exception e) {

            }
        }

        // Set Views
        progressBar =(ProgressBar) findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        noneMessage = (LinearLayout) findViewById(R.id.none_message);
        list = new ArrayList<>();
        // list is handed to the adapter while still empty; PopulateData later adds to this same
        // list and then calls notifyDataSetChanged.
        adapter = new FidelityPointsListAdapter(this, list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        new PopulateData(this).execute();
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
        finishThisActivity();
    }

    private void finishThisActivity(){
        // overridePendingTransition comes right after finish so the exit uses the slide animations
        // instead of the default transition.
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    private class PopulateData extends AsyncTask<Void, Void, String> {

        private Context context;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }
        public PopulateData(Context context) {
            this.context = context;
        }


        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            try {
                // Any failure here (null object, missing key, a non-object element) leaves result
                // "". Items added before the failure remain in list, but the empty message is
                // shown.
                JSONArray array = object.getJSONArray("movimentos");
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getJSONObject(i));
                }
                result = "ok";
            } catch (Exception e) {
                Log.e("Erro Lista Pontos", "Erro: " + e.getMessage());
                Util.showToastMessage(getText(R.string.erro_ao_carregar_dados).toString(), Toast.LENGTH_SHORT, FidelityPointsDetailsActivity.this);

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Both a failed load and an empty array end here. For example, "movimentos": []
            // returns "ok" with size 0 and shows the empty message.
            if (result.equals("ok") && list.size() != 0) {
                adapter.notifyDataSetChanged();

            } else {
                recyclerView.setVisibility(View.GONE);
                noneMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
