/*
 * Checks the service-history and loyalty-points menus against the test server's seeded tables.
 * Each test reaches the main screen and picks a drawer entry by position: 11 for service history,
 * 12 for loyalty. It waits with loadedRecycler for a recycler holding a given number of rows, then
 * taps through to list and detail activities opened with nextStarted and open. rows flattens a
 * tab's recycler into strings so a whole tab is compared at once. comeBack pauses and resumes the
 * main screen to make it reload. Server tables are edited before or between steps to reach the
 * chassi, missing-order and empty cases.
 */
package com.br.belreren;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.main_app.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceHistoryJobsTest extends MainScreenTestBase {

    /** Each row of a list as "title: description", headers as "# title". */
    static List<String> rows(RecyclerView list) {
        // Builds one string per adapter position by binding each row through the base class's row
        // helper.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View cell = row(list, i);
            TextView header = cell.findViewById(R.id.tv_title);
            // A cell with tv_title is a header, giving "# Serviço"; any other gives "title:
            // description", so a row with an empty title reads ": 1. Barulho…", as the
            // observations tab shows.
            rows.add(header != null ? "# " + header.getText() : text(cell, R.id.txtTitle) + ": " + text(cell, R.id.txtDescription));
        }
        return rows;
    }

    static String day(long millis) {
        // SimpleDateFormat uses the JVM's default time zone, so the expected day is worked out
        // from the same instant the screen formats, not hard-coded.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(millis));
    }

    @Test
    public void serviceHistoryFromTheCarsToAnOrdersFourTabs() {
        MainActivity main = mainScreen();
        // Drawer position 11 is the service-history entry.
        main.selectItem(11);
        // Waits for a recycler on the main screen holding one car.
        RecyclerView cars = loadedRecycler(main, 1);
        assertEquals("CIVIC EXL 2.0", text(row(cars, 0), R.id.lblModel));
        assertEquals("ABC1D23", text(row(cars, 0), R.id.lblLicensePlate));
        // Amounts use Brazilian formatting: dot for thousands, comma for decimals.
        assertEquals("R$ 927,40", text(row(cars, 0), R.id.lblAmount));

        row(cars, 0).performClick();
        HistoricoServicosListActivity orders = open(nextStarted(main));
        assertEquals("CIVIC EXL 2.0 - ABC1D23", ((TextView) orders.findViewById(R.id.lblTitle)).getText().toString());
        RecyclerView list = loadedRecycler(orders, 2);
        View closed = row(list, 0), open = row(list, 1);
        assertEquals("Oficina Revisao", text(closed, R.id.lblTitle));
        assertEquals(day(1710086400000L), text(closed, R.id.lblDate));
        assertEquals("197,40", text(closed, R.id.lblAmountItens));
        assertEquals("280,00", text(closed, R.id.lblAmountServices));
        // The total is parts plus services: 197,40 + 280,00 = 477,40.
        assertEquals("477,40", text(closed, R.id.lblSum));
        assertEquals("Encerrada", text(closed, R.id.lblStatus));
        assertEquals("5001", text(closed, R.id.lblNumberOS));
        assertEquals("Auto Japan Honda Centro", text(closed, R.id.lblCompanyName));
        // An open order has no closing date; a department without a category is the whole title.
        assertEquals("Funilaria", text(open, R.id.lblTitle));
        assertEquals("", text(open, R.id.lblDate));
        assertEquals("Em Andamento", text(open, R.id.lblStatus));

        closed.findViewById(R.id.btnDetails).performClick();
        HistoricoServicosDetailsActivity details = open(nextStarted(orders));
        ViewPager pager = details.findViewById(R.id.viewpager);
        // The pager's adapter is set once the order's details arrive, so the tabs are read only
        // after that.
        waitFor("the order's tabs", () -> pager.getAdapter() != null);
        TabLayout tabs = details.findViewById(R.id.tabs);
        String[] titles = new String[4];
        List<List<String>> tab = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            titles[i] = tabs.getTabAt(i).getText().toString();
            // getItem on the FragmentPagerAdapter gives the fragment of each position, whose
            // recycler_view is flattened with rows.
            tab.add(rows(((androidx.fragment.app.Fragment) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i))
                    .getView().findViewById(R.id.recycler_view)));
        }
        assertArrayEquals(new String[]{"Detalhes", "Serviços", "Peças", "Observações"}, titles);
        assertEquals("Número da OS: 5001", tab.get(0).get(0));
        assertTrue(tab.get(0).contains("Data de emissão: " + day(1710072000000L)));
        assertTrue(tab.get(0).contains("Valor do serviço: 280,00"));
        // The details tab holds fifteen rows, the order number first.
        assertEquals(15, tab.get(0).size());
        // The services tab is a header followed by three rows for its single service.
        assertEquals(List.of("# Serviço", "Descrição do serviço: Revisao 20.000 KM", "Responsável: Carlos Lima", "Preço de venda: 280,00"), tab.get(1));
        assertEquals("# Item", tab.get(2).get(0));
        assertTrue(tab.get(2).contains("Descrição do item: Oleo 0w20"));
        assertTrue(tab.get(2).contains("Preço de venda: 151,50"));
        // The observation has an empty title, so its flattened row starts with ": ".
        assertEquals(List.of(": 1. Barulho NA Suspensão Dianteira"), tab.get(3));
    }

    @Test
    public void aGroupThatKnowsCarsByChassiAndAnOrderTheServerNoLongerHas() {
        // With car_use_plate false the group knows cars by chassi, so the chassi appears where the
        // plate did.
        server.table("group_company").get(0).addProperty("car_use_plate", "false");
        MainActivity main = mainScreen();
        main.selectItem(11);
        RecyclerView cars = loadedRecycler(main, 1);
        assertEquals("9BWZZZ377VT004251", text(row(cars, 0), R.id.lblLicensePlate));
        row(cars, 0).performClick();
        HistoricoServicosListActivity orders = open(nextStarted(main));
        assertEquals("CIVIC EXL 2.0 - 9BWZZZ377VT004251", ((TextView) orders.findViewById(R.id.lblTitle)).getText().toString());
        // The order bound to the plate is not asked for: only the one bound to no car comes.
        RecyclerView list = loadedRecycler(orders, 1);
        assertEquals("5001", text(row(list, 0), R.id.lblNumberOS));
        // The request log shows the orders were asked for by chassi.
        assertTrue(server.log().contains("GET /gestor_web/HistoricoServicos/getOficinasFor/1/chassi/9BWZZZ377VT004251/true {}"));

        // Clearing service_orders after the list loaded makes the details request find nothing, so
        // the screen shows none_message and hides the pager.
        server.table("service_orders").clear();
        row(list, 0).findViewById(R.id.btnDetails).performClick();
        Activity details = open(nextStarted(orders));
        waitFor("the none message", () -> details.findViewById(R.id.none_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, details.findViewById(R.id.viewpager).getVisibility());
    }

    @Test
    public void loyaltyPointsPerProgrammeAndItsMovements() {
        MainActivity main = mainScreen();
        // Drawer position 12 is the loyalty-points entry.
        main.selectItem(12);
        RecyclerView programmes = loadedRecycler(main, 1);
        assertEquals("Auto Japan Pontos", text(row(programmes, 0), R.id.lblName));
        // The balance matches the movements below: 1.500,00 − 249,50 = 1.250,50.
        assertEquals("1.250,50", text(row(programmes, 0), R.id.lblBalance));
        row(programmes, 0).findViewById(R.id.btnDetails).performClick();
        FidelityPointsDetailsActivity details = open(nextStarted(main));
        RecyclerView moves = loadedRecycler(details, 2);
        TextView credit = row(moves, 0).findViewById(R.id.lblAmount), debit = row(moves, 1).findViewById(R.id.lblAmount);
        assertEquals("10/03", text(row(moves, 0), R.id.lblDate));
        assertEquals("Revisão 20.000 km", text(row(moves, 0), R.id.lblDescription));
        assertEquals("1.500,00", credit.getText().toString());
        // A credit is shown in green_700 and a debit, with its minus sign, in red_700.
        assertEquals(details.getColor(R.color.green_700), credit.getCurrentTextColor());
        assertEquals("Troca por lavagem", text(row(moves, 1), R.id.lblDescription));
        assertEquals("-249,50", debit.getText().toString());
        assertEquals(details.getColor(R.color.red_700), debit.getCurrentTextColor());

        // Back on the main screen, the programme is tapped again while it reloads.
        comeBack(main);
        row(programmes, 0).findViewById(R.id.btnDetails).performClick();
        // The tap during the reload still starts FidelityPointsDetailsActivity.
        assertEquals(FidelityPointsDetailsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** The user leaves the main screen and comes back to it. */
    static void comeBack(Activity main) {
        // Reaches the ActivityController kept in the activity's shadow through its "controller"
        // field, then pauses and resumes it as a return to the screen would.
        org.robolectric.util.ReflectionHelpers.<org.robolectric.android.controller.ActivityController<?>>getField(org.robolectric.Shadows.shadowOf(main), "controller").pause().resume();
    }

    @Test
    public void aProgrammeWithoutMovementsAndAClientWithoutProgrammes() {
        // An empty movimentos array on the first programme makes its details show none_message.
        server.table("fidelidades").get(0).add("movimentos", new com.google.gson.JsonArray());
        MainActivity main = mainScreen();
        main.selectItem(12);
        RecyclerView programmes = loadedRecycler(main, 1);
        row(programmes, 0).findViewById(R.id.btnDetails).performClick();
        Activity details = open(nextStarted(main));
        waitFor("no movements", () -> details.findViewById(R.id.none_message).getVisibility() == View.VISIBLE);

        // The programme is kept so it can be put back into the table later.
        com.google.gson.JsonObject programme = server.table("fidelidades").get(0);
        server.table("fidelidades").clear();
        main.selectItem(12);
        // none_message is looked up before its visibility is read, since it exists only once the
        // fragment's view is in place.
        waitFor("no programmes", () -> main.findViewById(R.id.none_message) != null
                && main.findViewById(R.id.none_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.recycler_view).getVisibility());

        // A programme joins later: coming back shows it.
        server.table("fidelidades").add(programme);
        comeBack(main);
        loadedRecycler(main, 1);
        // After coming back, the reloaded list has one programme and none_message is hidden again.
        assertEquals(View.GONE, main.findViewById(R.id.none_message).getVisibility());
    }
}
