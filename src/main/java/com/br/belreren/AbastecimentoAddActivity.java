/*
 * Records a fuel fill-up for the default car. The price, total and odometer are checked against
 * the car's stored odometer and against the fill-ups just before and after the current moment,
 * then sent to the server. onCreate fills the fuel spinner, installs formatters and listeners, and
 * loads the car and the neighbouring fill-ups, in that order because the lookups use the timestamp
 * set with the listeners. Leaving a number field or toggling the tank switch recomputes litres and
 * km per litre. The save item validates, copies the fields into modelAbastecimento and runs
 * SaveAbastecimentoTask, which posts, saves the record, updates the car and closes the screen.
 */
package com.br.belreren;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.helper.NumberTextWatcher;
import com.br.belreren.main_app.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements OnDateSetListener so a date picker dialog can write the chosen date back into
 * txtDate.
 */
public class AbastecimentoAddActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private EditText txtUnitPrice;
    private EditText txtTotalPaid;
    private EditText txtOdometer;
    private TextView lblErrorMessage;
    private TextView lblLitres;
    private TextView lblEfficiency;
    private TextView lblDistance;
    /**
     * Km per litre from the latest calculateEfficiency run; it stays 0.0 when no full-tank figure
     * can be computed, and the task sends it as both the fill-up's and the car's efficiency.
     */
    private Double efficiencyCalculated;
    private Switch swTankFilled;
    private Spinner spnFuelType;
    /**
     * Current date-time text from Config.hojeString, set in setEditTextWatchers; it is used to
     * find the neighbouring fill-ups and becomes the saved dateLong, so it must be set before
     * populateDataModels runs.
     */
    private String agoraString;
    private EditText txtDate;
    private Button btnHowItWorks;
    private EditText txtGasStation;

    /**
     * Today's day, month (zero-based, as Calendar gives it) and year, filled in by showDialog for
     * the picker.
     */
    private int pYear, pMonth, pDay;
    private ArrayAdapter<String> fuelAdapter;
    /**
     * Whether the save should also move the car's odometer; validateFields clears it when the new
     * reading sits before an existing fill-up, and the task sends it as updateOdometer 1 or 0.
     */
    private Boolean updateCarOdometer = true;

    private Toolbar toolbar;
    private static String TAG = "ABASTECIMENTO";

    // modelo de dados
    private ModelCar modelCar;
    /**
     * Last fill-up of the car, loaded with the odometer at the last full tank and the litres
     * bought since then, both of which calculateEfficiency needs.
     */
    private ModelAbastecimento lastAbastecimento;
    /**
     * The record being built: saveData fills it and the task sends and saves it.
     */
    private ModelAbastecimento modelAbastecimento;
    /**
     * Fill-ups right after and right before agoraString; their date stays null when none exists,
     * and that null tells validateFields whether the new reading must fit between them.
     */
    private ModelAbastecimento nextAbastecimento;
    private ModelAbastecimento previousAbastecimento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abastecimento_add);

        // The toolbar must be the support action bar before getSupportActionBar below can return
        // it.
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        this.setSupportActionBar(toolbar);

        // Enable the back button
        getSupportActionBar().setTitle(R.string.abastecimento);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        txtUnitPrice = (EditText) findViewById(R.id.txtUnitPrice);
        txtDate = (EditText) findViewById(R.id.txtDate);
        txtTotalPaid = (EditText) findViewById(R.id.txtTotalPaid);
        txtGasStation = (EditText) findViewById(R.id.txtGasStation);
        txtOdometer = (EditText) findViewById(R.id.txtOdometer);
        lblErrorMessage = (TextView) findViewById(R.id.lblErrorMessage);
        lblLitres = (TextView) findViewById(R.id.lblLitres);
        lblEfficiency = (TextView) findViewById(R.id.lblEfficiency);
        lblDistance = (TextView) findViewById(R.id.lblDistance);
        // Starts at zero so a save without a full-tank calculation sends 0.0.
        efficiencyCalculated = 0.0;
        spnFuelType = (Spinner) findViewById(R.id.spnFuelType);
        swTankFilled = (Switch) findViewById(R.id.swTankFilled);
        btnHowItWorks = (Button) findViewById(R.id.btnHowItWorks);

        // Order matters: setEditTextWatchers sets agoraString, which populateDataModels then
        // passes to the date lookups.
        populateFuelType();
        setEditTextWatchers();
        populateDataModels();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_abastecimento_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both handled cases still fall through to the superclass call, whose result is returned
        // to the menu system.
        switch (id) {
            case android.R.id.home:
                finishThisActivity();
                break;
            case R.id.action_save_carDetail:
                saveData();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the user presses the back button
     */
    @Override
    public void onBackPressed() {
        // Routed through finishThisActivity so the back key gets the same slide transition as the
        // up button.
        finishThisActivity();
    }

    /**
     * Overriding the transition right after finish replaces the default exit animation with the
     * two slide animations.
     */
    private void finishThisActivity() {
        this.finish();
        overridePendingTransition(R.anim.left_slide_in,
                R.anim.right_slide_out);
    }

    //	Show datepickerdialog
    private void showDialog() {
        //use a bundle to pass current day, month and year to the datepicker dialog
        Bundle b = new Bundle();
        // Today's date goes to the picker as month, day and year; Calendar.MONTH is zero-based, so
        // the first month arrives as 0.
        final Calendar c = Calendar.getInstance();
        pDay = c.get(Calendar.DAY_OF_MONTH);
        pMonth = c.get(Calendar.MONTH);
        pYear = c.get(Calendar.YEAR);
        b.putInt("month", pMonth);
        b.putInt("day", pDay);
        b.putInt("year", pYear);

        DialogFragment newFragment = new AgendamentoAddDatePickerDialog();
        newFragment.setArguments(b);
        newFragment.show(getFragmentManager(), "datePicker");
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        //datepickerdialog listener puts the selected date on the EditText
        String date = String.format(Locale.getDefault(), "%02d", day) + "/" + String.format(Locale.getDefault(), "%02d", month + 1) + "/" + String.valueOf(year);
        txtDate.setText(date);
    }

    /**
     * Initializes the data model for the car, last abastecimento and current abastecimento in memory
     */
    private void populateDataModels() {
        // The car is loaded first because every other model takes its server id as car id.
        modelCar = new ModelCar();
        modelCar.setContext(this);
        modelCar.getDefaultCar();

        // Default hint: the reading must not be below the car's stored odometer; it is replaced
        // below when a later fill-up exists.
        lblErrorMessage.setText(getResources().getString(R.string.valor_atual_nao_pode_ser_inferior_a, modelCar.getOdometer()));

        lastAbastecimento = new ModelAbastecimento();
        lastAbastecimento.setContext(this);
        lastAbastecimento.setCarId(modelCar.getServer_id());
        lastAbastecimento.getLastAbastecimento();
        // Fills the last-full-tank odometer and litres-since figures that the efficiency formula
        // reads.
        lastAbastecimento.getOdometerAndLitresSinceLastTankFilled();

        modelAbastecimento = new ModelAbastecimento();
        modelAbastecimento.setContext(this);
        modelAbastecimento.setCarId(modelCar.getServer_id());

        nextAbastecimento = new ModelAbastecimento();
        nextAbastecimento.setContext(this);
        nextAbastecimento.setCarId(modelCar.getServer_id());
        nextAbastecimento.getNextAbastecimentoForDate(agoraString);

        previousAbastecimento = new ModelAbastecimento();
        previousAbastecimento.setContext(this);
        previousAbastecimento.setCarId(modelCar.getServer_id());
        previousAbastecimento.getPreviousAbastecimentoForDate(agoraString);

        // With a later fill-up the hint shows the allowed range: between the previous and next
        // readings when both exist, otherwise just below the next one.
        if (nextAbastecimento.getDate() != null) {
            if (previousAbastecimento.getDate() != null) {
                lblErrorMessage.setText(getResources().getString(R.string.valor_deve_estar_entre_km_e_km, previousAbastecimento.getOdometer(), nextAbastecimento.getOdometer()));
            } else {
                lblErrorMessage.setText(getResources().getString(R.string.valor_atual_deve_ser_inferior_a_km, nextAbastecimento.getOdometer()));
            }
        }
    }

    /**
     * Method to populate the fuel type spinner
     */
    private void populateFuelType() {
        // Options come from the fuels_array resource; the selected text is what saveData stores as
        // fuel type.
        String[] fuels = getResources().getStringArray(R.array.fuels_array);

        fuelAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, fuels);

        spnFuelType.setAdapter(fuelAdapter);
    }


    /**
     * Check for errors an open the saving process
     */
    private void saveData() {
        // first of all reset all error fields
        resetErrorFields();

        // Check fields for errors
        if (!validateFields()) {
            // Validation has already marked the bad fields, so nothing is stored or sent.
            return;
        }

        // Recomputed here so efficiencyCalculated matches the current fields even if no focus
        // change triggered it.
        calculateEfficiency();

        // Setting model values
        modelAbastecimento.setDate(txtDate.getText().toString());
        // The month-year key is the first day of the entered date as a long, while dateLong comes
        // from agoraString and not from the date field.
        modelAbastecimento.setMonthYear(Util.getLongDateFromDateString(Util.getFirstDayOfDate(txtDate.getText().toString())));
        modelAbastecimento.setDateLong(Util.getLongDateTimeFromDateString(agoraString));
        modelAbastecimento.setFuelType(spnFuelType.getSelectedItem().toString());

        // Dots are grouping separators and the comma is the decimal mark, so 1.234,56 becomes
        // 1234.56 before parsing.
        String value = txtTotalPaid.getText().toString().replace(".", "").replace(",", ".");

        modelAbastecimento.setTotalPaid(Double.parseDouble(value));

        value = txtUnitPrice.getText().toString().replace(".", "").replace(",", ".");

        modelAbastecimento.setUnitPrice(Double.parseDouble(value));

        // The odometer only loses its grouping dots and is stored as text, so 12.345 becomes
        // 12345.
        value = txtOdometer.getText().toString().replace(".", "");
        modelAbastecimento.setGasStation(txtGasStation.getText().toString());
        modelAbastecimento.setTankFilled(swTankFilled.isChecked());
        modelAbastecimento.setEfficiency(efficiencyCalculated);
        modelAbastecimento.setOdometer(value);

        // Making a request to url and getting response
        new SaveAbastecimentoTask(this).execute();
    }

    private void setEditTextWatchers() {
        // Both texts come from Config.hojeString with different flags; the date field is disabled,
        // so the user cannot type another date.
        agoraString = Config.hojeString(0, false, true);

        txtDate.setText(Config.hojeString(0, true, false));
        txtDate.setEnabled(false);

        // The formatters keep the text in the grouped, comma-decimal form that every parse in this
        // class expects: three decimals for unit price, two for the total, none for the odometer.
        txtUnitPrice.addTextChangedListener(new NumberTextWatcher(txtUnitPrice, "###,###.###", 3));
        txtTotalPaid.addTextChangedListener(new NumberTextWatcher(txtTotalPaid, "###,###.###", 2));
        txtOdometer.addTextChangedListener(new NumberTextWatcher(txtOdometer, "###,###", 0));

        // Leaving any of the three number fields recomputes litres and efficiency.
        txtUnitPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    calculateEfficiency();
                }
            }
        });

        txtTotalPaid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    calculateEfficiency();
                }
            }
        });

        txtOdometer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    calculateEfficiency();
                }
            }
        });

        // Toggling the full-tank switch recomputes too, because efficiency is only derived for a
        // full tank.
        swTankFilled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheckedChanged) {
                calculateEfficiency();
            }
        });

        // Opens the help screen with the opposite slide pair to the one used when this screen
        // closes.
        btnHowItWorks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        AbastecimentoAddActivity.this,
                        AbastecimentoComoFuncionaActivity.class);
                AbastecimentoAddActivity.this.startActivity(intent);
                AbastecimentoAddActivity.this.overridePendingTransition(
                        R.anim.right_slide_in, R.anim.left_slide_out);
            }

        });
    }

    /**
     * Marks every invalid field and returns true only when all checks pass; focus moves to the
     * first failing field among total and odometer, and a failing unit price only stops those
     * later fields from taking focus.
     */
    private boolean validateFields() {
        int hasFocus = 0;
        boolean noErrors = true;

        CharSequence errorTitle = getText(R.string.required_field);

        // A field counts as empty when blank or zero ("0,000" for the price, "0,00" for the total).
        if (txtUnitPrice.getText().toString().isEmpty() || txtUnitPrice.getText().toString().equals("0,000")) {
            txtUnitPrice.setError(errorTitle);
            hasFocus = 1;
            noErrors = false;
        }

        if (txtTotalPaid.getText().toString().isEmpty() || txtTotalPaid.getText().toString().equals("0,00")) {
            txtTotalPaid.setError(errorTitle);
            if (hasFocus == 0) {
                txtTotalPaid.requestFocus();
                hasFocus = 1;
            }
            noErrors = false;
        }

        if (txtOdometer.getText().toString().isEmpty() || txtOdometer.getText().toString().equals("0")) {
            txtOdometer.setError(errorTitle);
            if (hasFocus == 0) {
                txtOdometer.requestFocus();
                hasFocus = 1;
            }
            noErrors = false;
        }

        // An empty odometer counts as 0 here; it was already flagged above.
        Double odometer = getOdometerFormated();

        // a fill between existing ones must not change the car's odometer
        if (nextAbastecimento.getDate() != null) {
            // With a later fill-up the reading must be strictly below it: next at 20.000 rejects
            // 20.000 and accepts 19.999.
            Double nextOdometer = nextAbastecimento.getOdometerDouble();
            if (odometer >= nextOdometer) {
                txtOdometer.setError(getResources().getString(R.string.valor_atual_deve_ser_inferior_a_km, nextAbastecimento.getOdometer()));
                noErrors = false;
            } else {
                updateCarOdometer = false;
            }
        }

        // The lower bound applies only when a later fill-up also exists; with previous at 15.000
        // and next at 20.000, 17.500 passes both checks and leaves the car's odometer unchanged.
        if (previousAbastecimento.getDate() != null && nextAbastecimento.getDate() != null) {
            Double previousOdometer = previousAbastecimento.getOdometerDouble();
            if (odometer <= previousOdometer) {
                txtOdometer.setError(getResources().getString(R.string.valor_deve_ser_maior_que_km, previousAbastecimento.getOdometer()));
                noErrors = false;
            } else {
                updateCarOdometer = false;
            }
        }

        // The car's odometer is compared only while the flag is still set and every other check
        // passed.
        if (updateCarOdometer && noErrors) {
            if (!validateCarOdometer()) {
                noErrors = false;
                txtOdometer.setError(getText(R.string.invalid_field));
            }
        }

        return noErrors;
    }

    /**
     * Method to clean all the error fields
     */
    private void resetErrorFields() {
        txtUnitPrice.setError(null);
        txtTotalPaid.setError(null);
        txtOdometer.setError(null);
    }

    /**
     * Requires the typed reading to exceed the car's stored odometer strictly; an empty stored
     * value counts as 0, so any positive reading passes.
     */
    private boolean validateCarOdometer() {
        String txtOdometer = this.txtOdometer.getText().toString();
        String modelOdometer = modelCar.getOdometer().equals("") ? "0" : modelCar.getOdometer();

        double odometer = Double.parseDouble(txtOdometer.replace(".", ""));
        double odometerCar = Double.parseDouble(modelOdometer.replace(".", ""));

        if (odometer <= odometerCar) {
            // invalid value
            return false;
        }

        return true;
    }

    /**
     * Returns 0.0 for an empty field instead of parsing it.
     */
    private Double getOdometerFormated() {
        if (TextUtils.isEmpty(txtOdometer.getText().toString())) {
            return 0.0;
        }
        return Double.parseDouble(txtOdometer.getText().toString().replace(".", ""));
    }

    /**
     * The same dot-stripping conversion for any grouped string; empty text makes
     * Double.parseDouble throw NumberFormatException.
     */
    private Double getOdometerFormated(String value) {
        return Double.parseDouble(value.replace(".", ""));
    }

    private void calculateEfficiency() {
        // Runs only with a non-zero unit price and total, the same emptiness rules as
        // validateFields.
        if (!txtUnitPrice.getText().toString().isEmpty() && !txtUnitPrice.getText().toString().equals("0,000") && !txtTotalPaid.getText().toString().isEmpty() && !txtTotalPaid.getText().toString().equals("0,00")) {

            double unitPrice = Double.parseDouble(txtUnitPrice.getText().toString().replace(".", "").replace(",", "."));
            double totalPaid = Double.parseDouble(txtTotalPaid.getText().toString().replace(".", "").replace(",", "."));

            // Litres bought equal total over unit price: 250,00 paid at 5,000 gives 50 litres,
            // shown with two decimals.
            double litres = totalPaid / unitPrice;

            lblLitres.setText(getResources().getString(R.string.n_litros, Util.numberFormat(litres, "###,###.##", 2, false)));

            // Efficiency also needs an odometer reading above the car's stored value; otherwise
            // only the litres label changes.
            if (!txtOdometer.getText().toString().isEmpty() && !txtOdometer.getText().toString().equals("0")) {

                double odometer = Double.parseDouble(txtOdometer.getText().toString().replace(".", ""));

                if (!validateCarOdometer()) {
                    return;
                }

                // Without a reading at the last full tank, or when this fill is not to full,
                // efficiency becomes 0 and the efficiency and distance labels are not touched.
                if (lastAbastecimento.getOdometerInLastFill() == null || !swTankFilled.isChecked()) {
                    efficiencyCalculated = 0.0;
                } else {
                    // Distance since the last full tank divided by all litres since then plus this
                    // fill: 10.500 km after 10.000, with 10 earlier litres and 40 now, gives 500 /
                    // 50 = 10 km/l.
                    double distance = odometer - lastAbastecimento.getOdometerInLastFill();

                    double totalLitres = litres + lastAbastecimento.getLitresSinceLastFill();

                    double efficiency = distance / totalLitres;

                    efficiencyCalculated = efficiency;

                    lblEfficiency.setText(getResources().getString(R.string.n_km_l, Util.numberFormat(efficiency, "###,###.##", 1, false)));
                    lblDistance.setText(getResources().getString(R.string.n_km, Util.numberFormat(distance, "###,###", 0, false)));
                }
            }
        }
    }

    /**
     * Async task class to send data to server for saving
     */
    private class SaveAbastecimentoTask extends AsyncTask<Void, Void, String> {

        /**
         * Context for the progress dialog and toasts; the activity passes itself.
         */
        private Context context;
        private ProgressDialog progressDialog;

        public SaveAbastecimentoTask(Context c) {
            context = c;
        }

        protected void onPreExecute() {
            // The dialog is dismissed in onPostExecute, whatever the result.
            progressDialog = ProgressDialog.show(context, "",
                    getText(R.string.carregando_aguarde), true);

            Util.hideSoftKeyboard(AbastecimentoAddActivity.this);
        }

        /**
         * Returns "ok" on success, the server's errors text when it rejects the data, or the raw
         * response when the request or its parsing fails before acceptance; onPostExecute tells
         * these apart.
         */
        protected String doInBackground(Void... contents) {
            String message = "ok";
            String text = "";
            boolean responseAccepted = false;

            try {
                String tankFilled = modelAbastecimento.getTankFilled() ? "1" : "0";
                String updateOdometer = !updateCarOdometer ? "0" : "1";

                // Field names and values are parallel arrays matched by position, so adding or
                // reordering a field means changing both; efficiency is sent twice, once for the
                // car and once for the fill-up.
                text = Config.downloadUrl(
                        "/abastecimentos/add2",
                        new String[]{
                                "data[Abastecimento][date_fueled]",
                                "data[Abastecimento][client_id]",
                                "data[Abastecimento][car_id]",
                                "data[Abastecimento][gas_type]",
                                "data[Abastecimento][unit_price]",
                                "data[Abastecimento][odometer]",
                                "data[Abastecimento][total_price]",
                                "data[Abastecimento][tank_filled]",
                                "data[Car][efficiency]",
                                "data[Abastecimento][efficiency]",
                                "data[Abastecimento][gas_station]",
                                "data[Abastecimento][updateOdometer]"
                        },
                        new String[]{
                                Util.formataDataBanco(modelAbastecimento.getDate()),
                                Config.getServerUserId(context),
                                String.valueOf(modelAbastecimento.getCarId()),
                                modelAbastecimento.getFuelType(),
                                String.valueOf(modelAbastecimento.getUnitPrice()),
                                modelAbastecimento.getOdometer(),
                                String.valueOf(modelAbastecimento.getTotalPaid()),
                                tankFilled,
                                String.valueOf(efficiencyCalculated),
                                String.valueOf(efficiencyCalculated),
                                modelAbastecimento.getGasStation(),
                                updateOdometer
                        }
                );

                // The response must be a JSON object with a message key; anything else throws into
                // the catch below.
                JSONObject resultado = new JSONObject(text);
                if (!resultado.getString("message").equals("ok")) {
                    // The errors text goes straight to onPostExecute, which reads it as a JSON
                    // object.
                    return resultado.getString("errors");
                }
                // server accepted the data; later local failures still report success
                responseAccepted = true;

                // dados salvos com sucesso, atualizar o modelo em memória
                modelAbastecimento.setId(resultado.getLong("id"));
                // With the server's id set, the record is saved, then the car takes the new
                // odometer only when allowed and the efficiency only when non-zero, before update
                // persists it.
                modelAbastecimento.save();
                if (updateCarOdometer) {
                    modelCar.setOdometer(modelAbastecimento.getOdometer());
                }
                if (efficiencyCalculated != 0) {
                    modelCar.setEfficiency(String.valueOf(efficiencyCalculated));
                }
                modelCar.update();
            } catch (Exception e) {
                // Before acceptance the raw response becomes the result for onPostExecute to
                // parse; after acceptance the result stays "ok" and the screen still closes.
                if (!responseAccepted) {
                    message = text;
                }
                Log.e("POST", "Erro ao converter retorno to JSON " + e.getMessage());
                Util.showToastMessage(getResources().getString(R.string.erro_nao_foi_possivel_salvar_seu_abastecimento), Toast.LENGTH_LONG, AbastecimentoAddActivity.this);
            }

            return message;
        }

        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // "ok" closes the screen; any other result is read as a JSON object whose values are
            // joined with spaces into one toast, so values x and y show as "x y ".
            if (result.equals("ok")) {
                Toast.makeText(context, getResources().getString(R.string.dados_salvos), Toast.LENGTH_SHORT).show();

                finishThisActivity();
            } else {
                try {
                    JSONObject resultado = new JSONObject(result);
                    Iterator<String> keys = resultado.keys();

                    String json = "";
                    while (keys.hasNext()) {
                        json += resultado.getString(keys.next()) + " ";
                    }

                    Toast.makeText(context, json, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // A result that is not a JSON object is only logged, so the screen stays open
                    // without a message from this branch.
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }
        }
    }
}
