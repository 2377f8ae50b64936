/*
 * Drives the vehicle-deal screens end to end against the test server. openDeals signs in and opens
 * the deals list, and newDeal goes through the pre-selection screen to a new deal's form. The
 * tests fill that form, check what the server stored in purchase_proposals and the local propostas
 * table, and reopen deals from the list. The server-driven form is a ListView whose rows are
 * reached by position through cell, select and pick, each of which idles the main looper so the
 * rows reflect the latest choice. switchDeals and waitForRows toggle between the active and
 * concluded lists and wait on each.
 */
package com.br.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.br.belreren.main_app.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Vehicle deals, from the main screen's "Negociar um veículo" menu. */
@Config(qualifiers = "w400dp-h1600dp")
public class DealJobsTest extends SignedInTestBase {

    /**
     * Runs every task queued on the main looper, so posted adapter updates and listener calls
     * happen before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The form's row at this position (the screen is tall enough for the whole form). */
    private static View cell(ListView form, int position) {
        // Idling first lets a pending layout bind the rows. getChildAt takes a child index, which
        // matches the adapter position only while the list shows its first row.
        idle();
        return form.getChildAt(position);
    }

    /**
     * Each selectable row keeps its spinner under spin_info, so a position without one gives null.
     */
    private static Spinner select(ListView form, int position) {
        return cell(form, position).findViewById(R.id.spin_info);
    }

    /**
     * Idles after the change so the row's selection listener runs, and any row it shows or hides
     * is laid out before the next cell lookup.
     */
    private static void pick(ListView form, int position, int row) {
        select(form, position).setSelection(row);
        idle();
    }

    /**
     * Returns the first column of the first row as text, or null when the query yields no rows.
     * The cursor is closed by try-with-resources even if the read throws.
     */
    private static String db(MainActivity main, String sql) {
        try (Cursor c = new MyAppDbHelper(main).getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Tours are marked seen before signing in so no tour pages cover the list. The wait for the
     * active-deals request in the server log, then drainTasks, makes sure the list's first load is
     * done before a test reads it.
     */
    private NegociarVeiculoFragment openDeals() {
        toursSeen("meu_veiculo2", "negociar_veiculo");
        startSignedIn();
        brandsStored(main);
        NegociarVeiculoFragment deals = openMenu("Negociar um veículo", NegociarVeiculoFragment.class);
        waitFor("the active deals", () -> server.log().toString().contains("purchase_proposals/retornaLista/1/false"));
        drainTasks();
        return deals;
    }

    /** From the list's button: the dealer stays the client's, then the kind of deal. */
    private NegociarVeiculoAddActivity newDeal(NegociarVeiculoFragment deals, String kind) {
        // The floating button starts the pre-selection screen; nextStarted(main) takes the intent
        // it launched and open builds that activity.
        deals.getView().findViewById(R.id.fab).performClick();
        NegociarVeiculoPreSelectionActivity pre = open(nextStarted(main));
        assertEquals("Auto Japan Honda Centro", ((Spinner) pre.findViewById(R.id.spnEmpresa)).getSelectedItem());
        // Each deal kind is a view tagged with its finality string, e.g. "deal_car_new". Tapping
        // it starts the form screen, whose intent is returned opened.
        pre.getWindow().getDecorView().findViewWithTag(kind).performClick();
        return open(nextStarted(pre));
    }

    /**
     * Builds a fresh row view from the adapter rather than reading a laid-out child, so any row
     * can be read whether or not it is on screen.
     */
    private static String content(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.home_feed_content_textView)).getText().toString();
    }

    /**
     * Waits for the list to count this many rows, reading meanwhile, again and again, every row that
     * it counts, as a tap or its next layout may at any time.
     */
    private static void waitForRows(String what, ListView list, int count) {
        // Each pass of the inner loop lasts up to one second; returning false lets waitFor try
        // again until its own limit.
        waitFor(what, () -> {
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
                idle();
                for (int row = 0; row < list.getCount(); row++) {
                    list.getItemAtPosition(row);
                }
                // Only the count decides the result; the reads above touch every row at each count
                // the list passes through.
                if (list.getCount() == count) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Switches the deals shown; the stand-in holds its answer until the screen has settled, as on a slow network. */
    private void switchDeals() {
        // The menu click and the idle run while this test holds the server's lock, so the request
        // goes out and the screen settles before any answer can come back. Callers then wait with
        // waitForRows.
        synchronized (server) {
            shadowOf(main).clickMenuItem(R.id.action_history);
            idle();
        }
    }

    @Test
    public void aNewCarDealOnTheServerFormIsSavedListedAndReopenedWithItsHistory() {
        NegociarVeiculoFragment deals = openDeals();
        ListView list = deals.getView().findViewById(R.id.negociarListView);
        // With no deals on the server the list stays hidden.
        assertEquals(View.GONE, list.getVisibility());

        NegociarVeiculoAddActivity add = newDeal(deals, "deal_car_new");
        ListView form = add.findViewById(R.id.listView);
        waitFor("the server's form", () -> form.getVisibility() == View.VISIBLE);
        // More than nine children means the rows through the save button are laid out. Four
        // entries in the model spinner means the dealer brand's models have arrived.
        waitFor("the dealer brand's models", () -> form.getChildCount() > 9 && select(form, 2).getAdapter().getCount() == 4);
        Spinner brand = select(form, 1);
        assertEquals("HONDA", brand.getSelectedItem());
        // The brand is fixed to the dealer's brand, so its spinner is disabled.
        assertFalse(brand.isEnabled());
        pick(form, 2, 2);
        // The entry-value field at row 4 stays hidden until entry 2 is picked at row 3 for the
        // payment. Likewise the test-drive reason at row 6 appears only once row 5 gets its
        // answer.
        assertEquals(View.GONE, cell(form, 4).findViewById(R.id.ed_info).getVisibility());
        pick(form, 3, 2);
        ((TextView) cell(form, 4).findViewById(R.id.ed_info)).setText("10000");
        assertEquals(View.GONE, select(form, 6).getVisibility());
        pick(form, 5, 2);
        pick(form, 6, 1);
        ((TextView) cell(form, 8).findViewById(R.id.ed_info)).setText("Quero cor preta");
        cell(form, 9).findViewById(R.id.btnSave).performClick();
        waitFor("the deal saved", add::isFinishing);

        JsonObject sent = server.table("purchase_proposals").get(1);
        assertEquals("deal_car_new", sent.get("finality").getAsString());
        assertEquals("Comprar veículo novo", sent.get("intention").getAsString());
        assertEquals(1, sent.get("empresa_id").getAsInt());
        // The form travels as a JSON string. Each field keeps its server field id, tag, stored
        // value and shown text, so the model goes as value 12 with its name in valorHistorico, and
        // the free-text note has id and group -1.
        assertEquals("{\"ordem\":1,\"campos\":["
                + "{\"idCampo\":10,\"tag\":\"MARCA/MODELO\",\"valor\":\"HONDA\",\"grupo\":1,\"valorHistorico\":\"HONDA\"},"
                + "{\"idCampo\":10,\"tag\":\"MODELO\",\"valor\":\"12\",\"grupo\":1,\"valorHistorico\":\"CIVIC TOURING 1.5\"},"
                + "{\"idCampo\":11,\"tag\":\"Forma de pagamento\",\"valor\":\"2\",\"grupo\":1,\"valorHistorico\":\"Financiado\"},"
                + "{\"idCampo\":12,\"tag\":\"Valor de entrada\",\"valor\":\"10000\",\"grupo\":1,\"valorHistorico\":\"10000\"},"
                + "{\"idCampo\":13,\"tag\":\"Test drive\",\"valor\":\"false\",\"grupo\":1,\"valorHistorico\":\"Não\"},"
                + "{\"idCampo\":13,\"tag\":\"MOTIVO TEST DRIVE\",\"valor\":\"1\",\"grupo\":1,\"valorHistorico\":\"Sem tempo\"},"
                + "{\"idCampo\":-1,\"tag\":\"Negociação\",\"valor\":\"Quero cor preta\",\"grupo\":-1,\"valorHistorico\":\"Quero cor preta\"}],"
                + "\"idEvent\":\"\"}", sent.get("json_interface").getAsString());
        // The server's CRM protocol is stored locally with the deal, and the same number then
        // appears in the list row.
        assertEquals("90002", db(main, "SELECT crm_id FROM propostas"));

        backToMain();
        waitFor("the new deal listed", () -> list.getAdapter().getCount() == 1);
        String row = content(list, 0);
        assertTrue(row, row.startsWith(main.getString(R.string.empresa_dois_pontos) + "AUTO JAPAN HONDA CENTRO"));
        assertTrue(row, row.contains(main.getString(R.string.protocolo_dois_pontos) + "90002"));

        // Opening a listed deal reuses the form screen to show the saved answers read-only, with
        // disabled spinners and no save button.
        shadowOf(list).performItemClick(0);
        NegociarVeiculoAddActivity history = open(nextStarted(main));
        ListView shown = history.findViewById(R.id.listView);
        waitFor("the deal's history", () -> shown.getVisibility() == View.VISIBLE);
        waitFor("the model's name", () -> shown.getChildCount() > 8 && "CIVIC TOURING 1.5".equals(select(shown, 2).getSelectedItem()));
        assertEquals("Financiado", select(shown, 3).getSelectedItem());
        assertFalse(select(shown, 3).isEnabled());
        assertEquals("10000", ((TextView) cell(shown, 4).findViewById(R.id.ed_info)).getText().toString());
        assertEquals("Sem tempo", select(shown, 6).getSelectedItem());
        assertNull("no save button", cell(shown, 8).findViewById(R.id.btnSave));
    }

    @Test
    public void aUsedCarDealOnTheFixedFormAndAConcludedDealsSummary() {
        NegociarVeiculoFragment deals = openDeals();
        NegociarVeiculoAddActivity add = newDeal(deals, "deal_car_used");
        // the server has no form for used cars
        waitFor("the fixed form", () -> server.log().toString().contains("getInterfaceFor/deal_car_used/1")
                && add.findViewById(R.id.llOldForm).isShown());
        Spinner brands = add.findViewById(R.id.spnBrands);
        Spinner models = add.findViewById(R.id.spnModels);
        // The model spinner fills only after a brand is chosen, which the wait below checks by its
        // count of three.
        assertEquals("HONDA", brands.getAdapter().getItem(1));
        // without animation the choice reaches the listener once, on layout, as a tap does
        brands.setSelection(1, false);
        waitFor("the brand's models", () -> models.getAdapter().getCount() == 3);
        models.setSelection(1);
        type(add, R.id.txtExtraInfo, "Até 2019");
        click(add, R.id.btnSaveDeal);
        waitFor("the deal saved", add::isFinishing);
        // The fixed form sends brand, model and notes as plain fields and leaves json_interface
        // empty.
        JsonObject sent = server.table("purchase_proposals").get(1);
        assertEquals("deal_car_used", sent.get("finality").getAsString());
        assertEquals("Comprar veículo seminovo", sent.get("intention").getAsString());
        assertEquals("HONDA", sent.get("marca").getAsString());
        assertEquals("CIVIC", sent.get("model").getAsString());
        assertEquals("Até 2019", sent.get("extra_info").getAsString());
        assertEquals("", sent.get("json_interface").getAsString());

        // a second active deal, so that the concluded list is shorter than the active one
        server.table("purchase_proposals").add(JsonParser.parseString("{\"id\": 3, \"client_id\": 1, \"empresa_id\": 1,"
                + " \"intention\": \"Vender meu veículo\", \"finality\": \"deal_car_sell\", \"marca\": \"HONDA\", \"model\": \"FIT\","
                + " \"license_plate\": \"HIJ5K67\", \"extra_info\": \"\", \"json_interface\": \"\", \"crm_status\": \"EM NEGOCIAÇÃO\","
                + " \"crm_id\": 90003, \"concluded\": false, \"created\": \"2024-03-01 10:00:00\"}").getAsJsonObject());
        // and a third, undated, with no event on the server form
        server.table("purchase_proposals").add(JsonParser.parseString("{\"id\": 4, \"client_id\": 1, \"empresa_id\": 1,"
                + " \"intention\": \"Comprar veículo novo\", \"finality\": \"deal_car_new\", \"marca\": \"\", \"model\": \"\","
                + " \"license_plate\": null, \"extra_info\": \"\", \"json_interface\": \"\", \"crm_status\": \"EM NEGOCIAÇÃO\","
                + " \"crm_id\": 90004, \"concluded\": false, \"created\": \"\"}").getAsJsonObject());

        // Returning to the main screen reloads the list, which now counts the new used-car deal
        // plus the two added rows.
        backToMain();
        ListView list = deals.getView().findViewById(R.id.negociarListView);
        waitForRows("the active deals listed", list, 3);
        // The undated deal must not show the date of the deal read before it, so an empty created
        // value is not carried over from a previous row.
        assertFalse("not the deal before's date", "01/03/2024 10:00".equals(db(main, "SELECT created FROM propostas WHERE crm_id = 90004")));
        switchDeals();
        // After switching, only the server's concluded deal remains, shown with its CRM status.
        waitForRows("the concluded deal", list, 1);
        assertTrue(content(list, 0).contains("VENDA REALIZADA"));
        assertEquals(main.getString(R.string.negociacoes_concluidas), ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.tool_bar)).getTitle().toString());
        shadowOf(list).performItemClick(0);
        NegociarVeiculoAddActivity summary = open(nextStarted(main));
        TextView info = summary.findViewById(R.id.lblInfo);
        // Concluded deals open as a text summary in lblInfo instead of a form, and the save button
        // is hidden.
        waitFor("the summary", () -> info.getText().length() > 0);
        assertTrue(info.isShown());
        assertTrue(info.getText().toString().startsWith(main.getString(R.string.empresa_dois_pontos) + "AUTO JAPAN HONDA CENTRO"));
        assertEquals(View.GONE, summary.findViewById(R.id.btnSaveDeal).getVisibility());

        summary.onBackPressed();
        backToMain();
        switchDeals();
        // Switching again brings back the three active deals; row 1 is the sell deal, found by its
        // plate.
        waitForRows("the active deals again", list, 3);
        assertTrue(content(list, 1).contains("HIJ5K67"));
        // The undated deal at row 2 also opens a summary, which includes its protocol number.
        shadowOf(list).performItemClick(2);
        NegociarVeiculoAddActivity undated = open(nextStarted(main));
        TextView undatedInfo = undated.findViewById(R.id.lblInfo);
        waitFor("its summary", () -> undatedInfo.getText().toString().contains("90004"));
    }

    @Test
    public void theFormsKeepRequiredFieldsFromBeingSent() {
        NegociarVeiculoFragment deals = openDeals();
        NegociarVeiculoAddActivity add = newDeal(deals, "deal_car_new");
        ListView form = add.findViewById(R.id.listView);
        waitFor("the dealer brand's models", () -> form.getChildCount() > 9 && select(form, 2).getAdapter().getCount() == 4);
        // Saving the untouched server form shows a toast and leaves the screen open, which
        // onBackPressed then closes.
        cell(form, 9).findViewById(R.id.btnSave).performClick();
        assertEquals(add.getString(R.string.alguns_campos_sao_obrigatorios), ShadowToast.getTextOfLatestToast());
        add.onBackPressed();

        NegociarVeiculoAddActivity used = newDeal(deals, "deal_car_used");
        waitFor("the fixed form", () -> used.findViewById(R.id.llOldForm).isShown());
        // The fixed form marks the empty notes field with an error instead.
        click(used, R.id.btnSaveDeal);
        assertNotNull(((TextView) used.findViewById(R.id.txtExtraInfo)).getError());
        used.onBackPressed();

        // the group's company is due for a refresh, and the server has none
        List<JsonObject> company = new ArrayList<>(server.table("group_company"));
        // The group's companies are copied before removal and put back afterwards, so the later
        // deal in this test can load.
        groupCompanyGone(main);
        NegociarVeiculoAddActivity failed = newDeal(deals, "deal_car_sell");
        // Without the company the form cannot load and reports the failure as a toast.
        waitFor("the error", () -> main.getString(R.string.erro_ao_carregar_dados).equals(ShadowToast.getTextOfLatestToast()));
        failed.onBackPressed();
        server.table("group_company").addAll(company);

        // she has no car to sell
        drainTasks();
        // Cars are cleared both on the server and in the local table, so the sell form's car
        // spinner has nothing to list whichever one it reads.
        server.table("cars").clear();
        new MyAppDbHelper(main).getWritableDatabase().delete("cars", null, null);
        NegociarVeiculoAddActivity sell = newDeal(deals, "deal_car_sell");
        waitFor("the fixed form listing no car", () -> sell.findViewById(R.id.llOldForm).isShown()
                && ((Spinner) sell.findViewById(R.id.spnCars)).getAdapter().getCount() == 0);
        type(sell, R.id.txtExtraInfo, "Vendo");
        click(sell, R.id.btnSaveDeal);
        idle();
        // With no car to choose, saving sends nothing; the server log shows no add2 request.
        assertFalse(server.log().toString().contains("purchase_proposals/add2"));
    }
}
