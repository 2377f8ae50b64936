/*
 * Shows the details of one car service in four tabs. A background task asks CarExpensesWeb for a
 * JSON object keyed by the default client's server id and the service's access URL, and splits its
 * "details", "service", "request" and "problem" parts into four lists. On success,
 * populateViewPager builds one HistoricoServicosDetailFragment per list, each also given the same
 * car, company and service. The tabs appear only when the details list is non-empty; otherwise the
 * empty message is shown. Up and Back close the screen with a slide animation.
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
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.data.carexpenses.CarExpensesWeb;
import com.br.belreren.data.carexpenses.CarService;
import com.br.belreren.data.carexpenses.CarServiceDetail;
import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.helper.ViewPagerAdapter;
import com.br.belreren.main_app.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONObject;

public class HistoricoServicosDetailsActivity extends AppCompatActivity {

    private ModelCar modelCar;
    private GroupCompany groupCompany;
    private CarService carService;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ProgressBar progressBar;
    private LinearLayout noneMessage;
    private ArrayList<CarServiceDetail> detailsList;
    private ArrayList<CarServiceDetail> serviceList;
    private ArrayList<CarServiceDetail> requestList;
    private ArrayList<CarServiceDetail> problemList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico_servicos_details);
        //        Set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // carService comes from the intent and is dereferenced in PopulateData, so a missing
        // "carService" extra makes the load fail and shows the empty message.
        if (getIntent() != null) {
            modelCar = (ModelCar) getIntent().getSerializableExtra("modelCar");
            groupCompany = (GroupCompany) getIntent().getSerializableExtra("groupCompany");
            carService = (CarService) getIntent().getSerializableExtra("carService");
        }

        // Set Views
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        noneMessage = (LinearLayout) findViewById(R.id.none_message);
        // The four lists are created before the task starts because doInBackground appends to
        // them.
        detailsList = new ArrayList<>();
        serviceList = new ArrayList<>();
        requestList = new ArrayList<>();
        problemList = new ArrayList<>();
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
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    private void populateViewPager() {
        // Details Fragment
        Bundle detailBundle = new Bundle();
        detailBundle.putSerializable("modelCar", modelCar);
        detailBundle.putSerializable("groupCompany", groupCompany);
        detailBundle.putSerializable("carService", carService);
        detailBundle.putSerializable("list", detailsList);

        HistoricoServicosDetailFragment detailFragment = new
                HistoricoServicosDetailFragment();
        detailFragment.setArguments(detailBundle);

        //        Service Fragment
        Bundle serviceBundle  = new Bundle();
        serviceBundle.putSerializable("modelCar", modelCar);
        serviceBundle.putSerializable("groupCompany", groupCompany);
        serviceBundle.putSerializable("carService", carService);
        serviceBundle.putSerializable("list", serviceList);

        HistoricoServicosDetailFragment serviceFragment = new
                HistoricoServicosDetailFragment();
        serviceFragment.setArguments(serviceBundle);

//        Request Fragment
        Bundle requestBundle  = new Bundle();
        requestBundle.putSerializable("modelCar", modelCar);
        requestBundle.putSerializable("groupCompany", groupCompany);
        requestBundle.putSerializable("carService", carService);
        requestBundle.putSerializable("list", requestList);

        HistoricoServicosDetailFragment requestFragment = new
                HistoricoServicosDetailFragment();
        requestFragment.setArguments(requestBundle);

        //        Complaint Fragment
        Bundle complaintBundle  = new Bundle();
        complaintBundle.putSerializable("modelCar", modelCar);
        complaintBundle.putSerializable("groupCompany", groupCompany);
        complaintBundle.putSerializable("carService", carService);
        complaintBundle.putSerializable("list", problemList);

        HistoricoServicosDetailFragment complaintFragment = new
                HistoricoServicosDetailFragment();
        complaintFragment.setArguments(complaintBundle);

        //          Set ViewPager Adapater
        ViewPagerAdapter adapter = new ViewPagerAdapter(this, getSupportFragmentManager());
        adapter.addFragment(detailFragment, R.string.details);
        adapter.addFragment(serviceFragment, R.string.services);
        adapter.addFragment(requestFragment, R.string.pecas);
        adapter.addFragment(complaintFragment, R.string.observations);

        viewPager.setAdapter(adapter);
        // With four pages, a limit of three on each side keeps every fragment alive while
        // switching tabs.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
    }

    private class PopulateData extends AsyncTask<Void, Void, String> {

        private Context context;

        @Override
        protected void onPreExecute() {
            // The pager is hidden while loading and made visible only on success, just before it
            // is populated.
            progressBar.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);

        }
        public PopulateData(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";

            try {
                ModelClient modelClient = new ModelClient();
                modelClient.setContext(context);
                // getDefaultClient is called before getServer_id is read, and its return value is
                // not used.
                modelClient.getDefaultClient();
                JSONObject jsonObject = CarExpensesWeb
                        .getDetailsFor(modelClient.getServer_id().toString(), carService.getUrlAccess());
                // "details" is read as an object and the other three as arrays. A missing key or
                // wrong type throws and leaves result "", while lists filled earlier in this call
                // keep their items.
                detailsList.addAll(CarExpensesWeb.getDetailList(jsonObject.getJSONObject("details")));
                serviceList.addAll(CarExpensesWeb.getServiceList(jsonObject.getJSONArray("service")));
                requestList.addAll(CarExpensesWeb.getRequestList(jsonObject.getJSONArray("request")));
                problemList.addAll(CarExpensesWeb.getProblemList(jsonObject.getJSONArray("problem")));

                result = "ok";
            } catch (Exception e) {
                Log.e("Erro Servicos", "Erro: " + e.getMessage());
                Util.showToastMessage(getText(R.string.erro_ao_carregar_dados).toString(), Toast.LENGTH_SHORT, HistoricoServicosDetailsActivity.this);

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // A successful load with an empty details list still shows the empty message, even
            // when the other three lists have entries; the pager then stays hidden.
            if (result.equals("ok") && detailsList.size() != 0) {
                //Call populate view pager
                viewPager.setVisibility(View.VISIBLE);
                populateViewPager();
            } else {
                noneMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
