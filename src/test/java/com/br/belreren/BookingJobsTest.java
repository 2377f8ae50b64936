/*
 * Tests the service booking screens a signed-in client reaches from the main screen's
 * "Agendamento" menu. Each test first edits the server tables (CRM options, client fields, extra
 * cars, seeded events) and then signs in, because the app reads them while starting. The tests
 * open the list fragment, drive the booking form, detail, car chooser, dealer picker and online
 * booking page, and check the records the server ends up with. The helpers here wait for the list
 * and the form's dealer list to load before rows or entries are read.
 */
package com.br.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.main_app.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Service bookings, from the main screen's "Agendamento" menu. */
public class BookingJobsTest extends SignedInTestBase {

    /**
     * Waits for the adapter to hold exactly count items, then measures and lays the list out at
     * 1080x4000, because a RecyclerView that has not been laid out has no child views for
     * getChildAt to return.
     */
    private RecyclerView bookings(AgendamentoFragment list, int count) {
        RecyclerView rv = list.getView().findViewById(R.id.recycler_view);
        waitFor(count + " bookings listed", () -> rv.getAdapter().getItemCount() == count);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper's pending work, such as a dialog fragment's commit, before the test
     * looks the fragment up by tag.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another car of hers on the server, confirmed in the car tour after signing in. */
    private void addCar(String marca, String model, String plate) {
        // The id is the table size plus one, so with the single seeded car the first car added
        // gets id 2, which the dealer test expects as car_id; the chassis is "9BD" followed by the
        // plate.
        server.table("cars").add(JsonParser.parseString("{\"id\":" + (server.table("cars").size() + 1)
                + ",\"client_id\":1,\"model\":\"" + model + "\",\"marca\":\"" + marca + "\",\"color\":\"AZUL\",\"odometer\":\"1000\","
                + "\"ano_modelo\":\"2022\",\"ano_fabricacao\":\"2022\",\"license_plate\":\"" + plate + "\",\"chassi\":\"9BD" + plate + "\",\"efficiency\":null}").getAsJsonObject());
    }

    /** Opens the booking form from the list's button and waits for its dealer list. */
    private AgendamentoAddActivity newBooking(AgendamentoFragment list) {
        // The fragment lives in the main activity, so the form is started from main, not from the
        // fragment.
        list.getView().findViewById(R.id.fab).performClick();
        AgendamentoAddActivity form = open(nextStarted(main));
        Spinner dealers = form.findViewById(R.id.agendamento_empresa_spinner);
        // A count above 2 means at least one dealer has arrived: position 0 stays the no-dealer
        // entry and the last position opens the full dealer list.
        waitFor("the dealer list", () -> dealers.getAdapter() != null && dealers.getAdapter().getCount() > 2);
        return form;
    }

    @Test
    public void bookAServiceSeeItListedOpenItAndCancelIt() {
        toursSeen("meu_veiculo2", "agendamento");
        startSignedIn();
        // The form's dealer list draws on the brands stored here, and the wait has to finish
        // before the home screen is left.
        brandsStored(main);
        AgendamentoFragment list = openMenu("Agendamento", AgendamentoFragment.class);
        // The single seeded booking is the confirmed one.
        View seeded = bookings(list, 1).getChildAt(0);
        assertEquals("ABC1D23", text(seeded, R.id.txtLicensePlate));
        assertEquals("Agendamento confirmado", text(seeded, R.id.txtEmpresa));

        AgendamentoAddActivity form = newBooking(list);
        Spinner dealers = form.findViewById(R.id.agendamento_empresa_spinner);
        assertEquals("Auto Japan Honda Centro", dealers.getAdapter().getItem(1));
        click(form, R.id.agendamento_fieldData);
        idle();
        // The date picker is a DialogFragment tagged "datePicker"; without the idle above, its
        // commit has not run and the lookup returns null.
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) form.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePicker months count from zero, so month 4 is May and the server receives
        // "2031-05-20".
        date.updateDate(2031, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(form, R.id.agendamento_fieldHora);
        idle();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) form.getFragmentManager().findFragmentByTag("timePicker")).getDialog();
        // A 24-hour time of 14:30 is sent as "14:30:00".
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Position 1 is the first real dealer; its id is the 101 checked in the sent record.
        dealers.setSelection(1);
        idle();
        type(form, R.id.agendamento_descricaoEditText, "Troca de óleo");
        // Ticking the copy box makes the form send send_copy as the text "true", not a JSON
        // boolean.
        click(form, R.id.agendamento_text_CheckBox);
        shadowOf(form).clickMenuItem(R.id.action_save_agendamento);
        waitFor("the form to close", form::isFinishing);

        // Index 0 is the seeded booking, so the new one is index 1; this same object is checked
        // again after the cancel, when its status has become "CANCELADO".
        JsonObject sent = server.table("events").get(1);
        assertEquals("2031-05-20 14:30:00", sent.get("date_picked").getAsString());
        assertEquals(101, sent.get("empresa_id").getAsInt());
        assertEquals(1, sent.get("car_id").getAsInt());
        assertEquals("Troca de óleo", sent.get("description").getAsString());
        assertEquals("true", sent.get("send_copy").getAsString());

        backToMain();
        // The list reloads on return and now holds the seeded booking first and the new one
        // second.
        RecyclerView rv = bookings(list, 2);
        View row = rv.getChildAt(1);
        // The list shows the date as dd/MM/yyyy HH:mm.
        assertEquals("20/05/2031 14:30", text(row, R.id.txtDate));
        assertEquals("Aguardando confirmação", text(row, R.id.txtEmpresa));
        // the green icon marks only the confirmed booking
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.imgStatusIcon).getVisibility());
        // INVISIBLE keeps the icon's space, so rows stay aligned whether or not the booking is
        // confirmed.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imgStatusIcon).getVisibility());
        row.performClick();
        AgendamentoDetailActivity detail = open(nextStarted(main));
        TextView status = detail.findViewById(R.id.tag_status);
        waitFor("the booking's detail", () -> status.getText().length() > 0);
        // The detail shows plate and model in the view that has the spinner id, and the dealer's
        // name in upper case.
        assertEquals("ABC1D23 CIVIC EXL 2.0", ((TextView) detail.findViewById(R.id.agendamento_placa_spinner)).getText().toString());
        assertEquals("AUTO JAPAN HONDA CENTRO", ((TextView) detail.findViewById(R.id.agendamento_fieldEmpresaTextView)).getText().toString());
        assertEquals("14:30", ((TextView) detail.findViewById(R.id.agendamento_fieldHoraTextView)).getText().toString());
        assertEquals("Aguardando confirmação", status.getText().toString());
        // A booking awaiting confirmation gets the yellow_700 background on its status tag.
        assertEquals(detail.getResources().getColor(R.color.yellow_700), ((ColorDrawable) status.getBackground()).getColor());
        assertTrue("copy to me", ((CheckBox) detail.findViewById(R.id.agendamento_text_CheckBox)).isChecked());

        // Cancelling asks for confirmation; only the dialog's positive button sends the cancel.
        shadowOf(detail).clickMenuItem(R.id.action_agendamento_detail_cancel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the detail to close", detail::isFinishing);
        // The detail closes with result code 200 for the screen that opened it.
        assertEquals(200, shadowOf(detail).getResultCode());
        assertEquals("CANCELADO", sent.get("status").getAsString());
        // After the cancel the local events table holds no row for server id 2.
        try (Cursor c = new MyAppDbHelper(main).getReadableDatabase().rawQuery("SELECT * FROM events WHERE server_id = 2", null)) {
            assertEquals(0, c.getCount());
        }
        backToMain();
        // The rows are fetched again inside the condition because the list rebinds after the
        // reload, and a row view taken earlier could be stale.
        waitFor("the cancelled booking listed", () -> "Cancelado".equals(text(bookings(list, 2).getChildAt(1), R.id.txtEmpresa)));
    }

    @Test
    public void bookOnlineOnTheCrmPageForTheChosenCar() {
        // With online booking switched on in the CRM record, the list's button leads to the car
        // chooser and a web page instead of the form.
        server.table("crm").get(0).addProperty("usa_agenda_online", "true");
        addCar("TOYOTA", "COROLLA XEI 2.0", "FGH4J56");
        toursSeen("meu_veiculo2", "agendamento");
        startSignedIn();
        AgendamentoFragment list = openMenu("Agendamento", AgendamentoFragment.class);
        // In online mode the single row shows the CRM's dealer name in upper case and its
        // consultant.
        View crmRow = bookings(list, 1).getChildAt(0);
        assertEquals("AUTO JAPAN HONDA CENTRO", text(crmRow, R.id.txtEmpresa));
        assertEquals("Consultor: Carlos Lima", text(crmRow, R.id.txtConsultor));

        list.getView().findViewById(R.id.fab).performClick();
        AgendamentoSelecionaVeiculoActivity cars = open(nextStarted(main));
        RecyclerView carList = cars.findViewById(R.id.recycler_view);
        // Two cars: the seeded one and the one added above with plate FGH4J56.
        waitFor("the two cars", () -> carList.getAdapter().getItemCount() == 2);
        carList.measure(0, 0);
        carList.layout(0, 0, 1080, 2000);
        assertEquals("COROLLA XEI 2.0", text(carList.getChildAt(1), R.id.txtTitle));
        carList.getChildAt(1).performClick();
        AgendamentoOnlineActivity page = open(nextStarted(cars));
        // The car chooser finishes itself once the page is started.
        assertTrue(cars.isFinishing());
        WebView web = page.findViewById(R.id.webview);
        // The page address joins the server base with the client's CPF/CNPJ, the chosen car's
        // plate, origem=ANDROID, a brand and the dealer id.
        assertEquals(server.url() + "gestor_web/crm/moduloAgenda?login=true&cpfCnpj=52998224725&placa=FGH4J56&origem=ANDROID&marca=HONDA&empresa=101",
                shadowOf(web).getLastLoadedUrl());
        // No error message shows while the page loads normally.
        assertEquals(View.GONE, page.findViewById(R.id.lblErrorMessage).getVisibility());
        // an image of the page that fails to load leaves the page shown
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(server.url() + "logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        }, null);
        // The failed request is not the main frame, so the error message stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.lblErrorMessage).getVisibility());
        // a page still loading when the 15 seconds run out is given up; a tapped link then loads
        shadowOf(web).getWebViewClient().onPageStarted(web, server.url(), null);
        // Only the page's own timer shows the message, so the wait has to run the looper until
        // that timer fires.
        waitFor("the page given up", () -> page.findViewById(R.id.lblErrorMessage).getVisibility() == View.VISIBLE);
        // A page start after the give-up is fed in again; the test ends there, so it only has to
        // run without failing.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.url(), null);
    }

    @Test
    public void withoutAPhoneTheScreensAskToCompleteTheRegistration() {
        // A JSON null phone makes the client's registration incomplete for these screens.
        server.table("clients").get(0).add("phone", com.google.gson.JsonNull.INSTANCE);
        toursSeen("meu_veiculo2");
        startSignedIn();
        AgendamentoFragment list = openMenu("Agendamento", AgendamentoFragment.class);
        assertEquals(main.getString(R.string.para_efetuar_agendamento_complete_seu_cadastro),
                ((TextView) list.getView().findViewById(R.id.agendamento_mensagemTextView)).getText().toString());
        // With the registration incomplete the list hides its add button and shows the message
        // instead.
        assertEquals(View.GONE, list.getView().findViewById(R.id.fab).getVisibility());
        click(main, R.id.agendamento_cpfButton);
        // The button leads to the profile form fragment inside the main screen.
        waitFor("the profile form", () -> current() instanceof ConfiguracoesFragment);

        NegociarVeiculoFragment deals = openMenu("Negociar um veículo", NegociarVeiculoFragment.class);
        assertEquals(View.GONE, deals.getView().findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, deals.getView().findViewById(R.id.agendamento_cpfButton).getVisibility());
        SellMyVehicleFragment sell = openMenu("Vender meu veículo", SellMyVehicleFragment.class);
        assertEquals(View.VISIBLE, sell.getView().findViewById(R.id.layout_client_registry_incomplete).getVisibility());
        // The booking list is never asked of the server while the registration is incomplete.
        assertFalse(server.log().toString().contains("events/retornaLista"));
    }

    @Test
    public void aDealerChosenFromTheFullListIsTheOneBooked() {
        addCar("FIAT", "UNO", "JKL7M89");
        toursSeen("meu_veiculo2", "agendamento");
        startSignedIn();
        AgendamentoFragment list = openMenu("Agendamento", AgendamentoFragment.class);
        bookings(list, 1);
        AgendamentoAddActivity form = newBooking(list);
        Spinner car = form.findViewById(R.id.agendamento_placa_spinner);
        // Position 1 is the second car, the FIAT added above.
        car.setSelection(1);
        Spinner dealers = form.findViewById(R.id.agendamento_empresa_spinner);
        // no dealer sells her FIAT: every dealer is listed, then the full-list entry
        waitFor("the list of every dealer", () -> dealers.getAdapter().getCount() == 4);
        // Choosing the full-list entry starts the dealer picker for a result.
        dealers.setSelection(3);
        Intent request = nextStarted(form);
        // she leaves the search without a dealer: her car stays, the dealer is to be chosen again
        shadowOf(form).receiveResult(request, AgendamentoAddActivity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, car.getSelectedItemPosition());
        assertEquals(0, dealers.getSelectedItemPosition());
        dealers.setSelection(3);
        request = nextStarted(form);
        EmpresasActivity picker = open(request);
        ListView rows = picker.findViewById(R.id.listEmpresas);
        // The picker's first row is the dealer checked by name after the result comes back.
        shadowOf(rows).performItemClick(0);
        waitFor("the dealer picked", picker::isFinishing);
        // Delivers the picker's result to the form under the original request.
        returnResult(form, request, picker);
        assertEquals("Auto Japan Honda Centro", dealers.getSelectedItem());
        type(form, R.id.agendamento_descricaoEditText, "Alinhamento");
        shadowOf(form).clickMenuItem(R.id.action_save_agendamento);
        waitFor("the form to close", form::isFinishing);
        JsonObject sent = server.table("events").get(1);
        // car_id 2 is the FIAT, the first car added through addCar.
        assertEquals(2, sent.get("car_id").getAsInt());
        assertEquals(101, sent.get("empresa_id").getAsInt());
    }

    @Test
    public void aBookingWithoutTimeOrWithoutTheGroupCompanyLeavesTheScreensUp() {
        // A date with no time part; the detail must still open.
        server.table("events").get(0).addProperty("date_picked", "2024-03-10");
        toursSeen("meu_veiculo2", "agendamento");
        startSignedIn();
        AgendamentoFragment list = openMenu("Agendamento", AgendamentoFragment.class);
        View seeded = bookings(list, 1).getChildAt(0);
        seeded.performClick();
        AgendamentoDetailActivity detail = open(nextStarted(main));
        waitFor("the booking's detail", () -> ((TextView) detail.findViewById(R.id.tag_status)).getText().length() > 0);
        assertEquals("10/03/2024", ((TextView) detail.findViewById(R.id.agendamento_fieldDataTextView)).getText().toString());
        // The missing time leaves the hour field empty rather than failing.
        assertEquals("", ((TextView) detail.findViewById(R.id.agendamento_fieldHoraTextView)).getText().toString());

        // days later the group company is fetched again, and the server has none to give
        groupCompanyGone(main);
        seeded.performClick();
        open(nextStarted(main));
        String error = main.getString(R.string.nao_foi_possivel_acessar_o_servidor_tentar_novamente);
        // The detail opened for this attempt reports that the server could not be reached.
        waitFor("the error shown", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // the form then lists no car: saving books nothing
        AgendamentoAddActivity form = newBooking(list);
        ((Spinner) form.findViewById(R.id.agendamento_empresa_spinner)).setSelection(1);
        // The date is typed straight into the field instead of going through the picker.
        type(form, R.id.agendamento_fieldDataTextView, "20/05/2031");
        shadowOf(form).clickMenuItem(R.id.action_save_agendamento);
        // Lets any save task finish before checking that the form stayed open.
        drainTasks();
        assertFalse(form.isFinishing());
        // Only the seeded booking is on the server, so nothing was booked.
        assertEquals(1, server.table("events").size());
    }

    @Test
    public void theListLoadsWhenTheServerDoesNotSayWhereTheCrmIs() {
        toursSeen("meu_veiculo2", "agendamento");
        startSignedIn();
        // the server answers /clients/getUrlCrm with an error instead of "ok"
        server.table("clients").get(0).addProperty("active", "0");
        AgendamentoFragment list = openMenu("Agendamento", AgendamentoFragment.class);
        // The list still shows the seeded booking although the CRM address call fails.
        assertEquals("ABC1D23", text(bookings(list, 1).getChildAt(0), R.id.txtLicensePlate));
    }

    @Test
    public void theOnlinePageOpensWithoutAPreferredDealer() {
        server.table("crm").get(0).addProperty("usa_agenda_online", "true");
        // With no preferred dealer (id and name null), the page still opens.
        server.table("clients").get(0).add("chosen_company_id", com.google.gson.JsonNull.INSTANCE);
        server.table("clients").get(0).add("chosen_company_name", com.google.gson.JsonNull.INSTANCE);
        toursSeen("meu_veiculo2", "agendamento");
        startSignedIn();
        AgendamentoFragment list = openMenu("Agendamento", AgendamentoFragment.class);
        bookings(list, 1);
        // Drops the intents started while signing in, so nextStarted returns the page and not an
        // earlier screen.
        shadowOf(main).clearNextStartedActivities();
        list.getView().findViewById(R.id.fab).performClick();
        AgendamentoOnlineActivity page = open(nextStarted(main));
        // Without a preferred dealer the address leaves out the brand but keeps empresa=101.
        assertEquals(server.url() + "gestor_web/crm/moduloAgenda?login=true&cpfCnpj=52998224725&placa=ABC1D23&origem=ANDROID&empresa=101",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
