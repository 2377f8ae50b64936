/*
 * Guides the user through their registered cars one page at a time and sends each page's answer to
 * the server before moving on. onCreate reads the "onlyVerified" extra, locks swiping and starts
 * PopulateBackgroundTask, which loads the company settings, the client and the car list off the UI
 * thread and then builds the pager adapter. Each next-button tap in the adapter calls onNextClick,
 * which checks the page on screen and starts SendDataToServer. pagerIndex is the cursor shared by
 * the pager, the car list and the send task. When the last car is saved, the tour ends.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.main_app.R;

import java.util.List;

import org.json.JSONObject;

public class MeuVeiculoTourActivity extends AppCompatActivity implements MeuVeiculoTourPagerAdapter.MeuVeiculoPagerListener {

    private CustomViewPager viewPager;
    private MeuVeiculoTourPagerAdapter pagerAdapter;

    private ProgressBar progressBar;

    private List<ModelCar> list;

    private int pagerIndex;

    private ModelCar modelCar;
    private ModelClient modelClient;

    private GroupCompany groupCompany;

    /**
     * Taken from the "onlyVerified" extra and passed on to ModelCar.getAllCars. When true,
     * finishing the tour closes this screen without opening MainActivity.
     */
    private Boolean onlyNotVerified;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meu_veiculo_tour);

        // Defaults to false when no extras are passed, so the Boolean is never null when unboxed
        // later.
        onlyNotVerified = false;
        if(getIntent().getExtras() != null){
            onlyNotVerified = getIntent().getExtras().getBoolean("onlyVerified");
        }

        // Placeholder until the background task replaces it with the company returned by
        // GroupCompanyProxy.
        groupCompany = new GroupCompany();

        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        // Swiping is off, so the only way forward is the next button, and a page can't be left
        // before its data is sent.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(0);

        new PopulateBackgroundTask(this).execute();
    }

    /**
     * Runs inside doInBackground, so any exception thrown here becomes that task's error result.
     */
    private void populateModels(){
        modelCar = new ModelCar();
        modelCar.setContext(this);

        modelClient = new ModelClient();
        modelClient.setContext(this);

        modelClient.getUserByServerId(null);
    }

    private void populateListItens(){
        // The pager shows this list, and SendDataToServer reads it by page position, so both rely
        // on the same order.
        list = ModelCar.getAllCars(this, onlyNotVerified);
    }

    /**
     * Called only after the last car is saved, because the back button is disabled.
     */
    private void finishThisActivity(){
        Config.savePreferencesString("car_tour_started", "", this);
        if(!onlyNotVerified) {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        }

        finish();
    }

    /**
     * Left empty so the back button does nothing and the tour can't be skipped.
     */
    @Override
    public void onBackPressed(){

    }

    @Override
    public void onNextClick() {

        // The page on screen is found through focus, so its own fields are read rather than the
        // adapter's fields, which point at the last page inflated.
        viewPager.requestFocus();
        View currentPager = viewPager.getFocusedChild();

        EditText txtLicensePlate = (EditText) currentPager.findViewById(R.id.txtLicensePlate);
        EditText txtOdometer = (EditText) currentPager.findViewById(R.id.txtOdometer);
        Switch swIsMine = (Switch) currentPager.findViewById(R.id.swIsMine);

        // The field is required only when the car is marked as the user's own. A car switched off
        // may be sent with an empty field, since it will be deleted.
        if(txtLicensePlate.getText().toString().equals("") && swIsMine.isChecked()){
            txtLicensePlate.setError(getResources().getString(R.string.required_field));

            return;
        }
        Util.hideSoftKeyboard(this);


        // "ABC-1234" becomes "ABC1234", so the dash inserted by the adapter's watcher never
        // reaches the server.
        String licensePlate = txtLicensePlate.getText().toString().replace("-", ""); // placa ou chassi
        String odometer = Util.limpaMascara(txtOdometer.getText().toString());

        new SendDataToServer(this, odometer, swIsMine.isChecked(), licensePlate).execute();
    }

    public class PopulateBackgroundTask extends AsyncTask<Void, Void, String>
    {

        private Context context;
        private ProgressDialog progressDialog;

        public PopulateBackgroundTask(Context context) {

            this.context = context;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            progressDialog = ProgressDialog.show(context, "",
                    getText(R.string.carregando_aguarde), true);
        }
        @Override
        protected String doInBackground(Void... arg0) {
            // An empty string means success, and onPostExecute tests for exactly that.
            String result = "";
            try {
                GroupCompanyProxy groupCompanyProxy = new GroupCompanyProxy(context);
                // This writes the activity's field from the worker thread. The adapter and
                // SendDataToServer read it later.
                groupCompany = groupCompanyProxy.getCompany();

                populateModels();
                populateListItens();

            }catch (Exception e){
                // The prefix makes sure the result is non-empty even when the exception message is
                // null.
                result = "Erro: " + e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);

            progressDialog.dismiss();

            // Without the cars there are no pages: the error is shown instead.
            if(!s.equals("")){
                Toast.makeText(context, getString(R.string.erro_ao_carregar_dados), Toast.LENGTH_LONG).show();
                return;
            }

            pagerAdapter = new MeuVeiculoTourPagerAdapter(context, list, groupCompany);
            viewPager.setAdapter(pagerAdapter);

            // A new adapter starts at page 0, so this resets the cursor to 0.
            pagerIndex = viewPager.getCurrentItem();
        }
    }

    public class SendDataToServer extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        /**
         * This captures the page index when the task is created, so the task sends that car even
         * though pagerIndex moves on later.
         */
        private int position = pagerIndex;
        private Context context;
        private String odometer;
        private Boolean isMine;

        private String licensePlate;

        public SendDataToServer(Context context, String odometer, Boolean isMine, String licensePlate) {
            this.odometer = odometer;
            this.isMine = isMine;
            this.context = context;
            this.licensePlate = licensePlate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(context, "",
                    getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // The result stays "ok" unless the server's error text or an exception message
            // replaces it. onPostExecute advances only on "ok".
            String result = "ok";

            try {
                ModelCar carItem = list.get(position);
                carItem.setContext(context);

                String action = "edit";
                // Switching the car off deletes it on the server instead of editing it.
                if(!isMine) action = "delete";

                String finalIsMine = (isMine) ? "SIM" : "NAO";
                String[] params = new String[]{"data[Car][odometer]", "data[Car][possui_veiculo]", "data[Car][license_plate]"};
                // The third parameter name matches the company's mode. The data array below uses
                // the same order, so the field text goes to license_plate or to chassi.
                if(!groupCompany.getUsePlate()) params = new String[]{"data[Car][odometer]", "data[Car][possui_veiculo]", "data[Car][chassi]"};


                String[] data = new String[]{odometer, finalIsMine, licensePlate};

                // For example, an edit of the car with server id 42 posts to "/cars/edit2/42".
                String strReturn = Config.downloadUrl("/cars/"+action+"2/"+carItem.getServer_id(), params, data);

                JSONObject resposta = new JSONObject(strReturn);

                String statusReturn = resposta.getString("message");
                // The local record changes only after the server answers "ok". An edit stores the
                // odometer and the plate or chassis and marks the car verified (1).
                if(statusReturn.equals("ok")){

                    if(action.equals("edit")) {
                        carItem.setOdometer(odometer);
                        carItem.setVerified(1L);
                        if(groupCompany.getUsePlate())
                            carItem.setLicense_plate(licensePlate);
                        else
                            carItem.setChassi(licensePlate);

                        carItem.update();
                    }

                    // Only the stored record is removed. The car stays in list, so later indices
                    // still match the pager's pages.
                    if(action.equals("delete"))
                        carItem.delete();

                } else {
                    // The server's "errors" text is returned, and since it isn't "ok" the page
                    // stays for another try.
                    result = resposta.getString("errors");
                }

            } catch (Exception e) {
                result = "Erro: " + e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            progressDialog.dismiss();

            // A car the server did not take stays on screen with the error, to be sent again.
            if(!s.equals("ok")){
                Toast.makeText(context, getString(R.string.nao_foi_possivel_salvar_seus_dados), Toast.LENGTH_LONG).show();
                return;
            }

            // With 3 cars, the third success raises pagerIndex to 3, which is at least 3, so the
            // tour ends.
            pagerIndex += 1;
            if(pagerIndex >= list.size()) {
                finishThisActivity();
            } else {
                viewPager.setCurrentItem(pagerIndex, true);
            }
        }
    }

}
