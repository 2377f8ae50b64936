/*
 * Shows one stored appointment without editing it, looked up by the server id passed in the
 * intent, and lets the user cancel it on the server. onCreate binds the views and starts
 * LoadDataTask, which fetches the group company in the background; only when that succeeds does
 * its onPostExecute call loadEvent, which reads the local "events" table, fills the views and then
 * uses groupCompany to choose plate or chassis for the car line. Cancelling goes through a
 * confirmation dialog to SendToServer, which calls the cancel endpoint and, on an "ok" message,
 * deletes the local event and finishes with result code 200. Back and Up both finish with
 * RESULT_CANCELED.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.main_app.R;

import org.json.JSONObject;

public class AgendamentoDetailActivity extends AppCompatActivity{



    private TextView agendamento_placa_spinner;
    private TextView agendamento_fieldDataTextView;
    private TextView agendamento_fieldHoraTextView;
    private TextView agendamento_descricaoEditText;
    private TextView agendamento_dataConfirmado;
    private TextView agendamento_fieldEmpresaTextView;

    private CheckBox agendamento_copy_CheckBox;
    private RelativeLayout agendamento_fieldHora;
    private TextView tag_status;

    /**
     * Server-side id of the event, taken from the intent; loadEvent matches it against the
     * server_id column rather than _id, and SendToServer uses it in the cancel URL and the local
     * delete.
     */
    private long eventId;
    /**
     * Assigned on LoadDataTask's background thread and read by loadEvent on the main thread; it
     * stays null until that task succeeds, so loadEvent must not run earlier.
     */
    private GroupCompany groupCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agendamento_detail);

        // The launching intent must carry extras; a missing "eventId" key makes getLong return 0.
        eventId = getIntent().getExtras().getLong("eventId");


        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.details);// changing top bar text
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        agendamento_placa_spinner = (TextView) findViewById(R.id.agendamento_placa_spinner);
        agendamento_fieldDataTextView = (TextView) findViewById(R.id.agendamento_fieldDataTextView);
        agendamento_fieldHoraTextView = (TextView) findViewById(R.id.agendamento_fieldHoraTextView);
        agendamento_descricaoEditText = (TextView) findViewById(R.id.agendamento_descricaoEditText);
        agendamento_dataConfirmado    = (TextView) findViewById(R.id.agendamento_dataConfirmado);
        agendamento_fieldEmpresaTextView = (TextView) findViewById(R.id.agendamento_fieldEmpresaTextView);


        tag_status = (TextView) findViewById(R.id.tag_status);

        agendamento_copy_CheckBox = (CheckBox) findViewById(R.id.agendamento_text_CheckBox);
        // Not clickable, so the box only reflects the stored send_copy value and the user cannot
        // change it.
        agendamento_copy_CheckBox.setClickable(false);

        // The views stay empty here; they are filled later from LoadDataTask.onPostExecute once
        // the company is loaded.
        new LoadDataTask(this).execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_agendamento_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes with RESULT_CANCELED and then falls through to the super call; the cancel
        // item only opens the confirmation and returns true, so nothing finishes until the server
        // accepts the cancellation.
        switch (item.getItemId()){

            case android.R.id.home:
            finishThisActivity(RESULT_CANCELED);
            break;

            case R.id.action_agendamento_detail_cancel:
                confirmaCancelaAgendamento();
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        finishThisActivity(RESULT_CANCELED);
    }

    /**
     * Sets the result before finish so the caller receives it; used with RESULT_CANCELED and with
     * 200 after a successful cancel.
     */
    private void finishThisActivity(int result){
        setResult(result);
        finish();
    }


    /**
     * Pergunta se realmente deseja cancelar o agendamento
     */
    private void confirmaCancelaAgendamento(){
        AlertDialog.Builder builder = new AlertDialog.Builder(AgendamentoDetailActivity.this, R.style.AlertDialogTheme);
        builder.setMessage(R.string.cancelar_este_agendamento)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Only the positive button contacts the server; the negative button does
                        // nothing beyond closing the dialog.
                        new SendToServer(AgendamentoDetailActivity.this).execute();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                }).show();
    }


    /**
     * Runs on the main thread after LoadDataTask succeeds, since it writes to views and
     * dereferences groupCompany.
     */
    private void loadEvent(){


        MyAppDbHelper mDb = new MyAppDbHelper(this);
        SQLiteDatabase db = mDb.getReadableDatabase();

        String[] columns = new String[] {
                "_id",
                "car_license_plate",
                "date_picked",
                "status",
                "description",
                "send_copy",
                "car_id",
                "crm_id",
                "date_confirmed",
                "empresa_id",

        };

        // Filters on server_id because eventId is the server's id, not the local row id.
        String where = "server_id" + "= ?"; // filtro para a consulta
        String[] whereArgs = {String.valueOf(eventId)};        //ID usado como parametro para a consulta

        String sortOrder =
                "created" + " DESC";

        Cursor cursor = db.query(
                "events",                                   // The table to query
                columns,                                    // The columns to return
                where,                                      // The columns for the WHERE clause
                whereArgs,                                  // The values for the WHERE clause
                null,                                       // don't group the rows
                null,                                       // don't filter by row groups
                sortOrder                                   // The sort order
        );

        cursor.moveToFirst();
        // Stays 0 when no row matches, in which case the car is then looked up with server id "0".
        Long car_id = 0L;
        if(cursor != null && cursor.getCount() > 0) {
            // Each matching row overwrites the same views, so if several rows share the server_id
            // the last one in created DESC order, the oldest, is what remains shown, and car_id
            // holds that row's value.
            do {

                String status="";
                String car_license_plate = cursor.getString(cursor.getColumnIndex("car_license_plate"));
                // Null columns become "" or 0L so the later split, contains and equals calls never
                // see null.
                String date_picked = cursor.isNull(cursor.getColumnIndex("date_picked"))?"":cursor.getString(cursor.getColumnIndex("date_picked"));
                String description = cursor.isNull(cursor.getColumnIndex("description"))?"":cursor.getString(cursor.getColumnIndex("description"));

                status = cursor.isNull(cursor.getColumnIndex("status"))?"":cursor.getString(cursor.getColumnIndex("status"));
                String send_copy = cursor.isNull(cursor.getColumnIndex("send_copy"))?"":cursor.getString(cursor.getColumnIndex("send_copy"));
                String date_confirmed = cursor.isNull(cursor.getColumnIndex("date_confirmed"))?"":cursor.getString(cursor.getColumnIndex("date_confirmed"));
                Long Codigo_crm = cursor.isNull(cursor.getColumnIndex("crm_id"))?0L:cursor.getLong(cursor.getColumnIndex("crm_id"));
                Long empresa_id = cursor.isNull(cursor.getColumnIndex("empresa_id"))?0L:cursor.getLong(cursor.getColumnIndex("empresa_id"));
                car_id = cursor.isNull(cursor.getColumnIndex("car_id"))?0L:cursor.getLong(cursor.getColumnIndex("car_id"));

                // The dealer name is looked up by empresa_id for each row and shown as the
                // company.
                ModelDealer dealer = new ModelDealer();
                dealer.setContext(this);
                dealer.setEmpresa_id(empresa_id);
                dealer.readByEmpresaId();
                String empresa = dealer.getName();

                agendamento_fieldEmpresaTextView.setText(empresa);
                // date_picked is "date time" separated by a space: the first part fills the date
                // field and the second the time field, left empty when there is no time part.
                agendamento_fieldDataTextView.setText(date_picked.split(" ")[0]);
                agendamento_fieldHoraTextView.setText(date_picked.contains(" ") ? date_picked.split(" ")[1] : "");
                agendamento_descricaoEditText.setText(description);
                agendamento_copy_CheckBox.setChecked(false);

                // Colour comes from the raw status: any status containing AGUARDANDO is yellow,
                // exact "AGENDAMENTO CONFIRMADO" is green, and "AGENDAMENTO NAO CONFIRMADO" or
                // "CANCELADO" is red; anything else keeps the layout's colour.
                if(status.contains("AGUARDANDO")) {
                    tag_status.setBackgroundColor( getResources().getColor(R.color.yellow_700));
                }
                if(status.equals("AGENDAMENTO CONFIRMADO"))
                {
                    tag_status.setBackgroundColor( getResources().getColor(R.color.green_600));
                    // With a CRM code, for example 123, the text becomes "AGENDAMENTO CONFIRMADO
                    // Codigo: 123"; a code of 0 leaves it unchanged.
                    status = Codigo_crm != 0?status+" Codigo: "+Codigo_crm:status;
                    // The confirmation line is made visible only when a confirmation date is
                    // stored.
                    if(!date_confirmed.equals("")){
                    agendamento_dataConfirmado.setText("Confirmado "+date_confirmed);
                    agendamento_dataConfirmado.setVisibility(View.VISIBLE);

                    }
                }
                if(status.equals("AGENDAMENTO NAO CONFIRMADO")|| status.equals("CANCELADO")){
                    tag_status.setBackgroundColor( getResources().getColor(R.color.red_600));

                }

                // The display text, including any appended code, goes through
                // ModelEvents.getStatus after the colour has already been chosen from the
                // untranslated value.
                status = ModelEvents.getStatus(status,this);

                tag_status.setText(status);

                // send_copy is stored as text; only the exact string "true" checks the box, and
                // every row first resets it to unchecked.
                if(send_copy.equals("true")){
                    agendamento_copy_CheckBox.setChecked(true);
                }

            }while(cursor.moveToNext());// percorre todo o result set
        }else{
            Log.e("Nenhum registro ?:" , "nada");

        }
        cursor.close();
        db.close();

        // The car is resolved after the cursor and database are closed, using car_id as a string.
        ModelCar car = ModelCar.getCarByServerId(car_id.toString(),this);

        // The company setting decides whether the plate or the chassis precedes the model, for
        // example plate "ABC1234" and model "X" give "ABC1234 X".
        if(groupCompany.getUsePlate()){
            agendamento_placa_spinner.setText(car.getLicense_plate()+" "+car.getModel());
        }else{
            agendamento_placa_spinner.setText(car.getChassi()+" "+car.getModel());
        }


    }


    /**
     * Loads the group company off the main thread, then hands control back to loadEvent.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;

        public LoadDataTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Modal, indeterminate progress shown until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context, "", getText(R.string.carregando_aguarde) , true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{

                GroupCompanyProxy groupCompanyProxy = new GroupCompanyProxy(context);
                groupCompany = groupCompanyProxy.getCompany();

            }catch (Exception e){
                Log.e("AGEND.ADD","Erro LoadDataTask: "+ e.getMessage());
                // A null result reaches onPostExecute, which then shows the error instead of
                // running loadEvent without a company.
                return null;
            }

            // Any non-null value marks success; onPostExecute only checks for null.
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissed before branching so both the error and success paths clear it.
            progressDialog.dismiss();
            if(result == null) {
                Toast.makeText(context, R.string.nao_foi_possivel_acessar_o_servidor_tentar_novamente, Toast.LENGTH_LONG).show();
                return;
            }
            loadEvent();
        }
    }

    /**
     * Asks the server to cancel the event and, on success, removes the local copy and closes the
     * screen.
     */
    private class SendToServer extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;

        public SendToServer(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", "Aguarde...", true);
        }

        @Override
        protected String doInBackground(Void... arg0) {

            String result = "ok";
            String retorno = "";
            try {

                // Config.downloadUrl takes parallel key and value arrays; one pair is sent, and
                // the event itself is identified by the URL path.
                String[] keys = {"1"};
                String[] values = {"1"};

                // For eventId 42 the path is "/events/cancelaAgendamento/42".
                String url = "/events/cancelaAgendamento/"+String.valueOf(eventId);

                retorno = Config.downloadUrl(url, keys, values);

                Log.w("Retorno", retorno);
                Log.w("Evento ID", "Evento: " + eventId);

                // A "message" of "ok" yields "ok"; any other message yields the "error" field's
                // text.
                JSONObject object = new JSONObject(retorno);
                result = object.getString("message");
                if (!result.equals("ok"))
                    result = object.getString("error");
            } catch (Exception e) {
                // Any exception, whether from the request, non-JSON text or a missing field, makes
                // the raw response the result, which is "" if the request itself failed;
                // onPostExecute then shows that text.
                Log.e("POST DATA", "Erro ao converter retorno to JSON " + e.getMessage());
                result = retorno;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // Only an exact "ok" deletes the local event and finishes with code 200; every other
            // result is shown as a toast and the screen stays open.
            if(result.equals("ok"))
            {
                ModelEvents e = new ModelEvents();
                    e.setContext(context);
                e.delete(eventId);
                Toast.makeText(context,"Agendamento cancelado.", Toast.LENGTH_LONG).show();
                finishThisActivity(200);
            }
            else {
                try {
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    Log.e("ERRO: "," "+e.getMessage());
                }
            }
        }
    }



}
