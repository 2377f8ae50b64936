/*
 * Runs the screen where the user books an appointment by picking a car, a dealer, a date, a time
 * and a description, then posts it to the server and stores a local copy. LoadDataTask fills the
 * car spinner, and its onPostExecute calls populateEmpresasByCarId, which fills the dealer spinner
 * either from modelMarcas for the chosen car or, when that yields nothing, through
 * PopulateEmpresasTask with modelDealer's full list. The dealer spinner is backed by three
 * parallel lists, listEmpresas, companyIds and empresaIds, read by the same spinner position.
 * Saving runs validateFields first, which also sets selecteDateTime, then EventsSendToServerTask
 * posts the event and, once the server answers "ok", saves it with saveEventToDB and remembers the
 * dealer for selecionaEmpresaArmazenada.
 */
package com.br.belreren;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * AgendamentoAddDatePickerDialog casts getActivity() to OnDateSetListener, so this class must keep
 * implementing that interface for the date picker to report back here.
 */
public class AgendamentoAddActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private Toolbar toolbar;
    /**
     * DATE_DIALOG_ID and TIME_DIALOG_ID tell openDatePickerDialog which picker to show;
     * SELECT_EMPRESA is the request code for the dealer search, while adding a car uses the
     * literal 200.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
    static final int SELECT_EMPRESA = 3;
    private Spinner agendamento_placa_spinner, agendamento_empresa_spinner;
    /**
     * list holds the car spinner labels in the same order as listCars, and listEmpresas the dealer
     * labels in the same order as companyIds and empresaIds, so one spinner position indexes each
     * pair.
     */
    private List<String> list, listEmpresas;
    private List<ModelCar> listCars;
    private ArrayAdapter<String> dataAdapter, dataEmpresasAdapter;
    private RelativeLayout agendamento_fieldData, agendamento_fieldHora;
    private TextView agendamento_fieldDataTextView, agendamento_fieldHoraTextView;
    private EditText agendamento_descricaoEditText;
    private CheckBox agendamento_copy_CheckBox;
    // Variavel para abrir o DatePickerDialog
    int pYear;
    /**
     * Zero-based month, exactly as Calendar returns it and DatePickerDialog expects it.
     */
    int pMonth;
    int pDay;
    private ModelMarcas modelMarcas;
    private ModelDealer modelDealer;

    /**
     * Text in the form "day/month/year hour:minute", set by validateFields and read by the send
     * task and saveEventToDB, so validation must run before each send.
     */
    private String selecteDateTime;

    /**
     * Loaded in LoadDataTask; its getUsePlate decides whether car labels show the plate or the
     * chassi.
     */
    private GroupCompany groupCompany;

    private List<Long> companyIds;

    private List<Long> empresaIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setamos nosso layout com o conteudo da nossa Activity
        setContentView(R.layout.activity_agendamento_add);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Method for Make Back Button
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.novo);

        // Pegamos a referencia do nosso Spinner
        agendamento_placa_spinner = findViewById(R.id.agendamento_placa_spinner);
        agendamento_empresa_spinner = findViewById(R.id.agendamento_empresa_spinner);

        // Criamos uma lista para ser o nosso DataSource
        list = new ArrayList<>();
        listCars = new ArrayList<>();
        companyIds = new ArrayList<>();
        empresaIds = new ArrayList<>();

        listEmpresas = new ArrayList<>();

        // Criamos um ArrayAdapter com o layout de item do spinner
        // e passamos nossa List criada anteriormente
        dataAdapter = new ArrayAdapter<>(this, R.layout.agendamento_add_spinner_item, list);

        // Definimos o layout que sera utilizado quando o spinner for expandido
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Definimos o Adapater do Spinner
        agendamento_placa_spinner.setAdapter(dataAdapter);

        modelDealer = new ModelDealer();
        modelMarcas = new ModelMarcas();
        modelDealer.setContext(this);
        modelMarcas.setContext(this);

        // Choosing the "outro veiculo" entry opens car registration with request code 200, and an
        // OK result there makes onActivityResult reload everything; any other car rebuilds the
        // dealer list for that car.
        agendamento_placa_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(list.get(position).equals(getString(R.string.outro_veiculo))) {
                    Intent intento = new Intent(AgendamentoAddActivity.this, MeuCarroAddActivity.class);
                    startActivityForResult(intento, 200);
                } else {
                    populateEmpresasByCarId();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Campos
        agendamento_fieldData = findViewById(R.id.agendamento_fieldData);
        agendamento_fieldData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePickerDialog(DATE_DIALOG_ID);
            }
        });

        agendamento_fieldDataTextView = findViewById(R.id.agendamento_fieldDataTextView);
        // validateFields later splits this text on "/" and reads day, month and year in that
        // order, so whatever is shown here must follow that layout.
        agendamento_fieldDataTextView.setText(Config.hojeString(Calendar.DAY_OF_MONTH, true, false));

        agendamento_fieldHora = findViewById(R.id.agendamento_fieldHora);
        agendamento_fieldHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePickerDialog(TIME_DIALOG_ID);
            }
        });

        // This field is not set in code until a time is picked; validateFields splits its text on
        // ":" and parses two numbers from it.
        agendamento_fieldHoraTextView = findViewById(R.id.agendamento_fieldHoraTextView);
        agendamento_descricaoEditText = findViewById(R.id.agendamento_descricaoEditText);
        agendamento_copy_CheckBox = findViewById(R.id.agendamento_text_CheckBox);

        agendamento_empresa_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Both fill paths put the search entry last, so picking the last position opens
                // the full dealer search; with an empty list size()-1 is -1 and never matches.
                if(position == listEmpresas.size() - 1) {
                    Intent intent = new Intent(AgendamentoAddActivity.this, EmpresasActivity.class);
                    startActivityForResult(intent, SELECT_EMPRESA);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Carregando os dados
        new LoadDataTask(AgendamentoAddActivity.this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_agendamento_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finishThisActivity(RESULT_CANCELED);
        } else if (id == R.id.action_save_agendamento) {
            // Returning true consumes the click; validateFields has already coloured the invalid
            // fields.
            if(!validateFields()) {
                return true;
            }
            String send_copy = "false";
            if(agendamento_copy_CheckBox.isChecked()) { send_copy = "true"; }
            int posicaoPlacaSelecionada = agendamento_placa_spinner.getSelectedItemPosition();
            // With no car in the list nothing is selected (-1), and there is nothing to book.
            if(posicaoPlacaSelecionada < 0 || list.get(posicaoPlacaSelecionada).equals(getString(R.string.nenhum_veiculo))) {
                return false;
            } else {
                // Positions match between list and listCars because LoadDataTask builds one label
                // per car in listCars order.
                ModelCar car = listCars.get(posicaoPlacaSelecionada);
                // The server receives the car's server id, while saveEventToDB stores the local
                // car id.
                new EventsSendToServerTask(AgendamentoAddActivity.this
                        , car.getServer_id(), send_copy)
                        .execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishThisActivity(RESULT_CANCELED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Any OK result other than the dealer search, in practice the new car from request 200,
        // reloads cars and dealers.
        if(resultCode == RESULT_OK && requestCode != SELECT_EMPRESA) { // Cadastrar novo
            new LoadDataTask(AgendamentoAddActivity.this).execute();
        } else if (requestCode == SELECT_EMPRESA) {
            String selecionado = data == null ? "" : data.getStringExtra("SELECIONADO");

            if(!selecionado.equals("")) {

                boolean existe = false;
                int i;

                // After the loop i is the index of the match, used below when the name already
                // exists.
                for (i = 0; i < listEmpresas.size(); i++) {
                    if (listEmpresas.get(i).equals(selecionado)) {
                        existe = true;
                        break;
                    }
                }

                if(!existe) {
                    // Inserting before the last entry keeps the search entry last, so the new name
                    // lands at size()-2; [Selecione, A, Outras] plus B becomes [Selecione, A, B,
                    // Outras] and index 2 is selected.
                    listEmpresas.add(listEmpresas.size() - 1, selecionado);
                    dataEmpresasAdapter.notifyDataSetChanged();
                    agendamento_empresa_spinner.setSelection(listEmpresas.size() - 2, true);

                    // The ids are inserted at that same index to keep companyIds and empresaIds
                    // aligned with listEmpresas; an absent extra gives 0.
                    Long companyId = data.getLongExtra("companyId", 0);
                    Long empresaId = data.getLongExtra("empresaId", 0);

                    this.companyIds.add(this.companyIds.size() - 1, companyId);
                    this.empresaIds.add(this.empresaIds.size() - 1, empresaId);

                } else {
                    agendamento_empresa_spinner.setSelection(i, true);
                }

            } else {
                // Não foi selecionado empresa: the dealer goes back to "selecione", so the search
                // entry can be chosen again.
                agendamento_empresa_spinner.setSelection(0);
            }
        }
    }

    // Encerrar activity
    private void finishThisActivity(int result) {
        // The "result" extra is "OK" even on cancel, so callers must rely on the result code.
        Intent output = new Intent();
        output.putExtra("result", "OK");
        setResult(result, output);
        finish();
    }

    // Data
    @Override public void onDateSet(DatePicker view, int newYear, int newMonth, int newDay) {
        // newMonth is zero-based, so day 5 and month 0 give "05/01/" followed by the year, the
        // layout validateFields parses.
        String data = String.format(Locale.getDefault(), "%02d", newDay)
                + "/" + String.format(Locale.getDefault(), "%02d", (newMonth+1))
                + "/" + String.valueOf(newYear);
        agendamento_fieldDataTextView.setText(data);
    }

    // Hora
    @Override public void onTimeSet(TimePicker view, int newHour, int newMinute) {
        // Hour 9 and minute 5 give "09:05".
        String hora = String.format(Locale.getDefault(), "%02d", newHour)
                + ":" + String.format(Locale.getDefault(), "%02d", newMinute);
        agendamento_fieldHoraTextView.setText(hora);
    }

    // Valida todos campos
    private boolean validateFields() {
        // Every check runs even after one fails, so all bad fields get highlighted in one pass.
        boolean valido = true;

        // Limpa o destaque de erro
        agendamento_empresa_spinner.setBackgroundResource(R.color.white_text);

        // Campo empresa
        int valLista = agendamento_empresa_spinner.getSelectedItemPosition();
        // Position 0 is the "selecione" placeholder, which has no dealer ids behind it.
        if(valLista == 0) {
            valido = false;
            agendamento_empresa_spinner.setBackgroundResource(R.color.red_300);
        }

        String dateSelecionada = agendamento_fieldDataTextView.getText().toString();
        String hourSelecionada = agendamento_fieldHoraTextView.getText().toString();

        String[] parte_data = dateSelecionada.split("/");
        String[] parte_hora = hourSelecionada.split(":");

        Calendar dateSelecionadaU = Calendar.getInstance();
        Calendar agora = Calendar.getInstance();

        // Calendar.set takes a zero-based month, hence the -1; seconds and milliseconds keep the
        // current values. "05/01/Y" with "09:00" becomes set(Y, 0, 5, 9, 0).
        dateSelecionadaU.set(
                Integer.parseInt(parte_data[2])
                , Integer.parseInt(parte_data[1])-1, Integer.parseInt(parte_data[0])
                , Integer.parseInt(parte_hora[0]), Integer.parseInt(parte_hora[1]));

        // Colours are reset first so a field fixed since the last attempt no longer shows red.
        agendamento_fieldDataTextView.setTextColor(getResources().getColor(androidx.appcompat.R.color.abc_primary_text_material_light));
        agendamento_fieldHoraTextView.setTextColor(getResources().getColor(androidx.appcompat.R.color.abc_primary_text_material_light));

        // Se data selecionada é anterior a agora
        if(dateSelecionadaU.before(agora)) {
            agendamento_fieldDataTextView.setTextColor(getResources().getColor(R.color.red_600));
            agendamento_fieldHoraTextView.setTextColor(getResources().getColor(R.color.red_600));
            valido = false;
        }

        // Stored even when the fields are invalid; the next save attempt rebuilds it.
        selecteDateTime = dateSelecionada + " " + hourSelecionada;

        return valido;
    }

    // DatePickerDialog
    private void openDatePickerDialog(int id){
        Bundle args = new Bundle();

        // The suggested date is five days ahead, moved off weekends: a Sunday gets one day and a
        // Saturday two, both landing on Monday, and after the Sunday step the Saturday check can
        // no longer match.
        if(id == DATE_DIALOG_ID) {
            Calendar hoje = Calendar.getInstance();
            hoje.add(Calendar.DAY_OF_MONTH, 5);
            if (hoje.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                hoje.add(Calendar.DAY_OF_MONTH, 1); // Domingo vai para segunda
            }
            if (hoje.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                hoje.add(Calendar.DAY_OF_MONTH, 2); // Sábado vai para segunda
            }

            pMonth = hoje.get(Calendar.MONTH);
            pDay = hoje.get(Calendar.DAY_OF_MONTH);
            pYear = hoje.get(Calendar.YEAR);

            args.putInt("day", pDay);
            args.putInt("month", pMonth);
            args.putInt("year", pYear);

            DialogFragment dFrag = new AgendamentoAddDatePickerDialog();
            dFrag.setArguments(args);
            dFrag.show(getFragmentManager(), "datePicker");
        }

        if(id == TIME_DIALOG_ID) {
            // The time picker always opens at 09:00.
            args.putInt("hour", 9);
            args.putInt("minute", 0);

            DialogFragment tFrag = new AgendamentoAddTimePickerDialog();
            tFrag.setArguments(args);
            tFrag.show(getFragmentManager(), "timePicker");
        }
    }

    // Tarefa para carregar os dados para o usuario
    private class LoadDataTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;

        public LoadDataTask(Context context){
            this.context=context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "",
                    AgendamentoAddActivity.this.getText(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Any exception is logged and null returned; onPostExecute ignores the result and
            // refreshes the spinners anyway.
            String resposta = null;

            try {
                GroupCompanyProxy gcProxy = new GroupCompanyProxy(context);
                groupCompany = gcProxy.getCompany();

                listCars = ModelCar.getAllCars(context);

                // The adapter wraps this same list object, so it is cleared and refilled in place;
                // the adapter is told of the change only in onPostExecute.
                list.clear();

                for (ModelCar car : listCars) {
                    // Each label is either plate and model or chassi and model, as the company
                    // setting chooses.
                    if(groupCompany.getUsePlate()) {
                        list.add(car.getLicense_plate() + " " + car.getModel());
                    } else {
                        list.add(car.getChassi() + " " + car.getModel());
                    }
                }

                resposta = "ok";
            } catch (Exception ex) {
                Log.e("AGEND.ADD", "Erro LoadDataTask: " + ex.getMessage());
                resposta = null;
            }
            return resposta;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            dataAdapter.notifyDataSetChanged();
            // The dealer list is rebuilt for whichever car the spinner now holds.
            populateEmpresasByCarId();
        }
    }

    // Tarefa de enviar o agendamento para o servidor
    private class EventsSendToServerTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;
        private Long car_id;
        private String user_id;
        private String description;
        private String send_copy;

        /**
         * Dealer name and position are read in onPreExecute, on the main thread, so doInBackground
         * works on that snapshot of the spinner.
         */
        private String empresaSelecionada;

        private int positionEmpresa;

        public EventsSendToServerTask(Context context, Long car_id, String send_copy){
            this.context=context;
            this.car_id=car_id;
            this.send_copy=send_copy;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "",
                    AgendamentoAddActivity.this.getResources().getString(R.string.carregando_aguarde), true);

            Util.hideSoftKeyboard(AgendamentoAddActivity.this);

            description = agendamento_descricaoEditText.getText().toString();

            positionEmpresa = agendamento_empresa_spinner.getSelectedItemPosition();

            empresaSelecionada = listEmpresas.get(positionEmpresa);
        }

        @Override
        protected String doInBackground(Void... arg0) {

            // resposta stays "ok" on success; a server "errors" value is returned instead when
            // message is not "ok", and on an exception before acceptance the raw server reply
            // becomes the result.
            String resposta = "ok";
            String retornoServidor = "";
            // Indica que o servidor ja aceitou o agendamento
            boolean enviado = false;

            try {

                user_id = Config.getServerUserId(context);

                // The dealer id is looked up by the same position as empresaSelecionada, and
                // status is sent as the localized "aguardando confirmacao" text.
                retornoServidor = Config.downloadUrl("/events/add2/",
                        new String[]{
                                "data[Event][client_id]",
                                "data[Event][car_id]",
                                "data[Event][date_picked]",
                                "data[Event][description]",
                                "data[Event][status]",
                                "data[Event][send_copy]",
                                "data[Event][empresa_id]"
                        },
                        new String[]{
                                user_id,
                                String.valueOf(car_id),
                                selecteDateTime,
                                description,
                                getResources().getString(R.string.aguardando_confirmacao),
                                send_copy,
                                AgendamentoAddActivity.this.empresaIds.get(positionEmpresa).toString()
                        }
                );

                // The reply must be a JSON object with "message" and either "id" or "errors";
                // anything else throws and goes to the catch.
                JSONObject jsonObj = new JSONObject(retornoServidor);

                if(!jsonObj.getString("message").equals("ok")) {
                    return jsonObj.getString("errors");
                } else {
                    enviado = true;
                    // The local row is written only after the server has accepted, with the
                    // server's id; if this save throws, enviado keeps resposta at "ok" and the
                    // screen still closes.
                    saveEventToDB(jsonObj.getLong("id"));

                    // Dealer name and id are stored so selecionaEmpresaArmazenada can preselect
                    // them next time.
                    Config.savePreferencesString(Config.ULTIMA_EMPRESA_SELECIONADA, empresaSelecionada, context);
                    Config.savePreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, AgendamentoAddActivity.this.empresaIds.get(positionEmpresa).toString(), context);
                }
            } catch (Exception ex) {

                if (!enviado) {
                    resposta = retornoServidor;
                }

                Log.e("Erro Agendamento", "Erro: " + ex.getMessage());

                Util.showToastMessage(AgendamentoAddActivity.this.getResources().getString(R.string.nao_foi_possivel_salvar_seu_agendamento),
                        Toast.LENGTH_LONG, AgendamentoAddActivity.this);
            }

            return resposta;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // On anything but "ok" the result is read as a JSON object whose values are joined
            // with spaces, so {"a":"x","b":"y"} shows "x y "; text that is not JSON is only
            // logged.
            if(result.equals("ok")) {
                finishThisActivity(RESULT_OK);
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    Iterator<String> iter = jsonObj.keys();

                    String msg_erro = "";

                    while (iter.hasNext()) {
                        String key = iter.next();
                        msg_erro += jsonObj.getString(key) + " ";
                    }

                    Toast.makeText(context, msg_erro, Toast.LENGTH_LONG).show();

                } catch (Exception ex) {
                    Log.e("ERRO: ", " " + ex.getMessage());
                }
            }
        }
    }

    private void populateEmpresasByCarId() {
        // With no car selected the position is -1, and that -1 itself is passed on as carId.
        long positionCar = agendamento_placa_spinner.getSelectedItemPosition();
        long carId = positionCar;
        if(positionCar >= 0) {
            carId = listCars.get((int)positionCar).getServer_id();
        }
        ArrayList<String[]> allMarcas = modelMarcas.getEmpresasByVeiculo(carId);

        // All three parallel lists are cleared together and the old adapter notified so the
        // spinner never shows stale entries.
        companyIds.clear();
        empresaIds.clear();
        listEmpresas.clear();
        if(dataEmpresasAdapter != null) {
            dataEmpresasAdapter.notifyDataSetChanged();
        }

        // No dealer linked to this car means the full dealer list is loaded in the background
        // instead.
        if(allMarcas.size() == 0) {
            new PopulateEmpresasTask(this).execute();
        } else {
            // Layout: index 0 is the placeholder with ids 0, then one entry per row with item[1]
            // as company id, item[2] as dealer id and item[3] as name, then the search entry with
            // ids 0; two rows give four entries with the search entry at 3.
            companyIds.add(0L);
            empresaIds.add(0L);
            listEmpresas.add(getResources().getString(R.string.selecione));
            for(String[] item : allMarcas) {
                companyIds.add(Long.parseLong(item[1]));
                empresaIds.add(Long.parseLong(item[2]));
                listEmpresas.add(Util.capitalizer(item[3]));
            }
            companyIds.add(0L);
            empresaIds.add(0L);
            listEmpresas.add(getResources().getString(R.string.outras_concessionarias));

            dataEmpresasAdapter = new ArrayAdapter<>(this, R.layout.agendamento_add_spinner_item, listEmpresas);

            // Definimos o layout que sera utilizado quando o spinner for expandido
            dataEmpresasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Definimos o Adapater do Spinner
            agendamento_empresa_spinner.setAdapter(dataEmpresasAdapter);

            // Preselection runs after the adapter is set so setSelection has entries to choose
            // from.
            selecionaEmpresaArmazenada();
        }
    }

    /**
     * Called from doInBackground, it reads the spinners again and uses those positions for
     * listCars, companyIds and empresaIds.
     */
    private void saveEventToDB(Long server_id) {
        int posicaoPlacaSelecionada = agendamento_placa_spinner.getSelectedItemPosition();
        String descricao = agendamento_descricaoEditText.getText().toString();
        String send_copy = "false";
        if(agendamento_copy_CheckBox.isChecked()) { send_copy = "true"; }

        int positionEmpresa = agendamento_empresa_spinner.getSelectedItemPosition();

        ModelCar car = listCars.get(posicaoPlacaSelecionada);

        // Gerando banco
        SQLiteDatabase db = new MyAppDbHelper(this).getWritableDatabase();
        // Criando valores
        ContentValues values = new ContentValues();
        // Stores the local car id, unlike the server id that was sent.
        values.put("car_id", car.getId());
        values.put("car_license_plate", car.getLicense_plate());
        values.put("date_picked", selecteDateTime);
        values.put("description", descricao);
        values.put("status", getResources().getString(R.string.aguardando_confirmacao));
        // New events start unconfirmed, with the same pending status text sent to the server.
        values.put("confirmed", "0");
        values.put("server_id", server_id);
        values.put("send_copy", send_copy);
        values.put("company_id", this.companyIds.get(positionEmpresa));
        values.put("empresa_id", this.empresaIds.get(positionEmpresa));
        values.put("created", Config.hojeString());
        values.put("modified", Config.hojeString());
        // Inserindo
        db.insert("events", "NULL", values);
        db.close();
    }

    private class PopulateEmpresasTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;
        private List<String> tempEmpresas;
        private List<Long> tempCompanyIds = new ArrayList<>();
        private List<Long> tempEmpresaIds = new ArrayList<>();

        public PopulateEmpresasTask(Context context){
            this.context=context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "",
                    AgendamentoAddActivity.this.getResources().getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // The result is never read; onPostExecute only uses the lists built here.
            String resposta = "";

            try {
                ArrayList<String[]> allEmpresas = AgendamentoAddActivity.this.modelDealer.comboEmpresas();

                tempEmpresas = new ArrayList<>();

                // The ids too are built in this task's own lists, as populateEmpresasByCarId may
                // clear or refill the shared ones on the main thread meanwhile.
                tempCompanyIds.add(0L);
                tempEmpresaIds.add(0L);
                tempEmpresas.add(AgendamentoAddActivity.this.getResources().getString(R.string.selecione));
                for(String[] item : allEmpresas) {
                    tempCompanyIds.add(Long.parseLong(item[1]));
                    tempEmpresaIds.add(Long.parseLong(item[2]));
                    // Names are kept as given here, unlike the other path which passes them
                    // through Util.capitalizer.
                    tempEmpresas.add(item[3]);
                }
                tempCompanyIds.add(0L);
                tempEmpresaIds.add(0L);
                // The last entry is the "lista completa" search entry, which the dealer listener
                // opens by position.
                tempEmpresas.add(AgendamentoAddActivity.this.getResources().getString(R.string.lista_completa));

            } catch (Exception ex) {
                Log.e("Erro Agendamento", "Erro: " + ex.getMessage());
            }
            return resposta;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            listEmpresas.clear();
            // listEmpresas now refers to the task's list, while the id lists are refilled in place
            // below.
            listEmpresas = tempEmpresas;
            companyIds.clear();
            companyIds.addAll(tempCompanyIds);
            empresaIds.clear();
            empresaIds.addAll(tempEmpresaIds);

            // Criamos um ArrayAdapter com o layout de item do spinner
            // e passamos nossa List criada anteriormente
            dataEmpresasAdapter = new ArrayAdapter<>(AgendamentoAddActivity.this, R.layout.agendamento_add_spinner_item, listEmpresas);

            // Definimos o layout que sera utilizado quando o spinner for expandido
            dataEmpresasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Definimos o Adapater do Spinner
            agendamento_empresa_spinner.setAdapter(dataEmpresasAdapter);

            selecionaEmpresaArmazenada();
        }
    }

    /**
     * The match ignores case because the stored name may come from either fill path, one of which
     * capitalizes names; only the first match is selected, and nothing happens when no name is
     * stored.
     */
    private void selecionaEmpresaArmazenada() {
        String ultimaEmpresa = Config.getPreferencesString(Config.ULTIMA_EMPRESA_SELECIONADA, this);
        ultimaEmpresa = ultimaEmpresa.toLowerCase();

        if(!ultimaEmpresa.equals("")) {
            for (int i = 0; i < listEmpresas.size(); i++) {
                String toLower = listEmpresas.get(i).toLowerCase();

                if (toLower.equals(ultimaEmpresa)) {
                    agendamento_empresa_spinner.setSelection(i, true);
                    break;
                }
            }
        }
    }
}
