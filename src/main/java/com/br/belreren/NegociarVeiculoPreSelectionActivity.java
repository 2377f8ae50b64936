/*
 * Lets the user choose a dealer and a deal type before opening NegociarVeiculoAddActivity. Dealers
 * come from ModelDealer.comboEmpresas as string arrays, read here at index 1 for the id, 2 for the
 * CRM id, 3 for the name and 6 for the brand. With exactly one dealer, the spinner is hidden and
 * its name is shown; otherwise the spinner gets a "select" prompt at position 0 and is preselected
 * from the last stored choice. startDealing receives the clicked view, whose tag is the deal type,
 * and passes the chosen dealer's fields on.
 */
package com.br.belreren;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.main_app.R;

import java.util.ArrayList;

public class NegociarVeiculoPreSelectionActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ModelDealer modelDealer;
    private Spinner dealerSpinner;
    private Boolean onlyOneDealer;
    private ArrayList<String[]> listDealers;
    private TextView txtSpinnerLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_negociar_veiculo_pre_selection);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.inicie_sua_negociacao);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        modelDealer = new ModelDealer();
        modelDealer.setContext(this);
        listDealers = modelDealer.comboEmpresas();
        // An empty dealer list also counts as "not one dealer", which leaves a spinner holding
        // only the prompt.
        onlyOneDealer = listDealers.size() == 1;
        dealerSpinner = (Spinner) findViewById(R.id.spnEmpresa);
        txtSpinnerLabel = (TextView) findViewById(R.id.txtSpinnerLabel);

        if (!onlyOneDealer){
            populateDealerSpinner();
        }
        else {
            showDealerName();
        }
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

    private void finishThisActivity() {
        finish();

        overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
    }

    private void populateDealerSpinner(){
        ArrayList<String> listValues = new ArrayList<>();
        // The prompt at position 0 shifts each dealer down by one, and startDealing subtracts that
        // one back.
        listValues.add(getString(R.string.selecione));

        for (String[] dealer : listDealers){
            // The display name is capitalized, while getSelectedDealer compares in lower case, so
            // the casing does not affect the match.
            listValues.add(Util.capitalizer(dealer[3]));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,listValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dealerSpinner.setAdapter(adapter);
        getSelectedDealer(listValues);
    }

    private void getSelectedDealer(ArrayList<String> listValues){
        // The stored name is lowercased here to compare it with lowercased spinner entries; an
        // empty value means nothing was stored.
        String storedDealer = Config.getPreferencesString(Config.ULTIMA_EMPRESA_SELECIONADA, this).toLowerCase();

        if (storedDealer.equals("")) return;
        int index;

        for (index = 0; index < listValues.size();index++){
            if (listValues.get(index).toLowerCase().equals(storedDealer)){
                // If no entry matches, the spinner stays on the prompt.
                dealerSpinner.setSelection(index,true);
                break;
            }
        }
    }

    public void startDealing(View view){
        String dealTypeName = view.getTag().toString();
        int dealerIndex = 0;

        if (!onlyOneDealer) {
            if (!validateSpinner()){
                return;
            }

            // For example, spinner position 2 becomes listDealers index 1; with one dealer, index
            // 0 is used directly.
            dealerIndex = dealerSpinner.getSelectedItemPosition() - 1;
        }
        // Column 1 holds the dealer id as a string, and a non-numeric value throws here.
        int dealerId = Integer.parseInt(listDealers.get(dealerIndex)[1]);

        Intent nextStep = new Intent(this,NegociarVeiculoAddActivity.class);
        nextStep.putExtra("finality",dealTypeName);
        nextStep.putExtra("empresaId",dealerId);
        nextStep.putExtra("marcaBandeira",(listDealers.get(dealerIndex)[6]));
        nextStep.putExtra("empresaName",(listDealers.get(dealerIndex)[3]));
        nextStep.putExtra("empresaCrmId",(listDealers.get(dealerIndex)[2]));
        startActivity(nextStep);

        // Finishing here means backing out of the add screen skips this one.
        finish();
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);

    }

    private boolean validateSpinner(){
        if (dealerSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, getString(R.string.selecione_uma_empresa), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void showDealerName() {
        // Shows the raw name, without the capitalization used in the spinner.
        txtSpinnerLabel.setText(listDealers.get(0)[3]);
        dealerSpinner.setVisibility(View.GONE);
    }
}
