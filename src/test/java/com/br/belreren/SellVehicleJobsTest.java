/*
 * Drives the sell-my-car flow from the drawer. A car is added through MeuCarroAddActivity, whose
 * result is handed back to fill the cars spinner. The offer is refused until a dealer is chosen in
 * the profile. The sent offer is then checked in the server's purchase_proposals table and the
 * local propostas table, and reopened from the deals list. openSell waits for the spinner to load
 * before any test touches it. The second test makes the group's company unavailable and expects an
 * error toast with no dialog left showing.
 */
package com.br.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.br.belreren.main_app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Selling her car to the dealer, from the main screen's "Vender meu veículo" menu. */
public class SellVehicleJobsTest extends SignedInTestBase {

    /**
     * The fragment comes from the drawer entry of that server name; the spinner's adapter is set
     * asynchronously, so it is polled until it holds more than one entry.
     */
    private SellMyVehicleFragment openSell() {
        SellMyVehicleFragment sell = openMenu("Vender meu veículo", SellMyVehicleFragment.class);
        Spinner cars = sell.getView().findViewById(R.id.spnCars);
        waitFor("her cars", () -> cars.getAdapter() != null && cars.getAdapter().getCount() > 1);
        return sell;
    }

    @Test
    public void addACarFromTheScreenAndOfferItToTheDealer() {
        // Marking these tours as seen lets those screens open without a first-use tour in front of
        // them.
        toursSeen("meu_veiculo2", "negociar_veiculo");
        startSignedIn();
        // Stored brands fill the add screen's brand spinner, which the wait below relies on.
        brandsStored(main);
        SellMyVehicleFragment sell = openSell();
        Spinner cars = sell.getView().findViewById(R.id.spnCars);
        // Two entries before the new car, so the car added below lands at index 2.
        assertEquals(2, cars.getAdapter().getCount());

        click(main, R.id.btn_add_vehicle);
        // The intent the button fired is kept so the add screen's result can be returned to that
        // same request.
        Intent request = nextStarted(main);
        MeuCarroAddActivity add = open(request);
        // HONDA being selected shows the brands have loaded, so typing into the form is not
        // overwritten by a late load.
        waitFor("the brands", () -> ((Spinner) add.findViewById(R.id.marca_spinner)).getSelectedItem().equals("HONDA"));
        type(add, R.id.meu_carro_detail_licenseplateTextView, "HIJ5K67");
        type(add, R.id.meu_carro_detail_modelEditText, "FIT");
        type(add, R.id.meu_carro_detail_colorEditText, "AZUL");
        type(add, R.id.meu_carro_detail_odometerEditText, "1234");
        type(add, R.id.meu_carro_detail_anoModeloEditText, "2021/2022");
        shadowOf(add).clickMenuItem(R.id.action_save_carDetail);
        waitFor("the car saved", add::isFinishing);
        // Hands the add screen's result code and intent to the main screen, which refreshes the
        // spinner; the new row reads plate, dash, model.
        returnResult(main, request, add);
        assertEquals("HIJ5K67 - FIT", cars.getAdapter().getItem(2));

        // Index 2 is the car just added.
        cars.setSelection(2);
        type(main, R.id.txtExtraInfo, "Único dono");
        click(main, R.id.btn_save_deal);
        // she has a preferred dealer, but no dealer chosen on this phone yet
        assertEquals("Selecione sua concessionária no menu 'Minha concessionária'", ShadowToast.getTextOfLatestToast());

        ConfiguracoesFragment profile = openMenu("Perfil", ConfiguracoesFragment.class);
        Spinner dealers = profile.getView().findViewById(R.id.agendamento_empresa_spinner);
        // Picking dealer index 2 stores "2" as the last selected company, and the offer below
        // carries empresa_id 2.
        dealers.setSelection(2);
        waitFor("the dealer chosen", () -> "2".equals(Config.getPreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, main)));

        // Opening the profile replaced the sell fragment in the content frame, so it is opened
        // again and its fields filled anew.
        sell = openSell();
        ((Spinner) sell.getView().findViewById(R.id.spnCars)).setSelection(2);
        type(main, R.id.txtExtraInfo, "Único dono");
        click(main, R.id.btn_save_deal);
        // Success is shown by the dados_salvos toast, which appears only after the server answers.
        waitFor("the offer sent", () -> main.getString(R.string.dados_salvos).equals(ShadowToast.getTextOfLatestToast()));
        // The offer is row 1 of purchase_proposals; row 0 is there before the test sends anything.
        JsonObject sent = server.table("purchase_proposals").get(1);
        assertEquals("deal_car_sell", sent.get("finality").getAsString());
        assertEquals("Vender meu veículo", sent.get("intention").getAsString());
        assertEquals("HIJ5K67", sent.get("license_plate").getAsString());
        assertEquals("FIT", sent.get("model").getAsString());
        assertEquals("Único dono", sent.get("extra_info").getAsString());
        assertEquals(2, sent.get("empresa_id").getAsInt());
        try (Cursor c = new MyAppDbHelper(main).getReadableDatabase().rawQuery("SELECT license_plate, empresa, crm_id FROM propostas", null)) {
            assertTrue(c.moveToFirst());
            // The local row joins plate, company and crm_id; matching the server's crm_id shows
            // the local copy keeps the id the server gave the proposal.
            assertEquals("HIJ5K67 Auto Japan Toyota Sul " + sent.get("crm_id").getAsString(), c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        }

        // the offer is one of her deals, opened as a selling deal
        NegociarVeiculoFragment deals = openMenu("Negociar um veículo", NegociarVeiculoFragment.class);
        ListView list = deals.getView().findViewById(R.id.negociarListView);
        waitFor("the offer listed", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Intent opened = nextStarted(main);
        // The finality extra tells NegociarVeiculoAddActivity which kind of deal it opens, here a
        // sale.
        assertEquals("deal_car_sell", opened.getStringExtra("finality"));
        NegociarVeiculoAddActivity offer = open(opened);
        TextView info = offer.findViewById(R.id.lblInfo);
        waitFor("the offer's summary", () -> info.getText().length() > 0);
        assertEquals(main.getString(R.string.vender_meu_veiculo), offer.getSupportActionBar().getTitle().toString());
        assertTrue(info.getText().toString(), info.getText().toString().contains("HIJ5K67"));
        // The summary begins with the company label followed by the dealer's name in capitals.
        assertTrue(info.getText().toString(), info.getText().toString().startsWith(main.getString(R.string.empresa_dois_pontos) + "AUTO JAPAN TOYOTA SUL"));
    }

    @Test
    public void aCompanyThatCannotBeHadIsReported() {
        toursSeen("meu_veiculo2", "negociar_veiculo");
        startSignedIn();
        brandsStored(main);
        // the group's company is due for a refresh, and the server has none
        groupCompanyGone(main);
        openMenu("Vender meu veículo", SellMyVehicleFragment.class);
        // The failed load is reported with the erro_ao_carregar_dados toast.
        waitFor("the error", () -> main.getString(R.string.erro_ao_carregar_dados).equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is no longer showing, so the failure did not leave a dialog on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
