/*
 * Tests the fuel entry screen and the fuel history against the test server and the local database.
 * openFuelAdd opens the add screen from home and checks that it targets server car 1's local row.
 * save types values as a user would and saves, and serverFuel seeds server entries that the app
 * later downloads. The tests then compare the screen's formatted figures with the server's
 * abastecimentos and cars rows and with the local tables.
 */
package com.br.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.main_app.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Add a fuel entry (with "how it works") and the fuel history, with the rules they rest on. */
public class FuelLogJobsTest extends CarsTestBase {

    private AbastecimentoAddActivity openFuelAdd(MainActivity main) {
        click(main, R.id.btnFuelAdd);
        Intent intent = nextStarted(main);
        // The intent carries the car's local _id, not its server id, so it is compared with the
        // local row whose server_id is 1.
        assertEquals(db("SELECT _id FROM cars WHERE server_id = 1"), String.valueOf(intent.getLongExtra("carId", 0)));
        return open(intent);
    }

    /** Types price, total and km as a user does (the fields format them), and saves. */
    private static void save(AbastecimentoAddActivity add, String price, String total, String km, boolean fullTank) {
        type(add, R.id.txtUnitPrice, price);
        type(add, R.id.txtTotalPaid, total);
        type(add, R.id.txtOdometer, km);
        ((Switch) add.findViewById(R.id.swTankFilled)).setChecked(fullTank);
        // Saving goes through the menu item, which either marks field errors or sends the entry.
        shadowOf(add).clickMenuItem(R.id.action_save_carDetail);
    }

    /** A fuel entry of car 1 on the stand-in, fuelled on that day (yyyy-MM-dd), full tank. */
    private void serverFuel(String day, double total, long km, double efficiency) {
        JsonObject a = JsonParser.parseString("{\"car_id\": 1, \"client_id\": 1, \"gas_type\": \"Gasolina\", \"unit_price\": 5.0,"
                + " \"tank_filled\": \"1\", \"gas_station\": \"Posto Centro\"}").getAsJsonObject();
        // Ids follow the table size, so entries seeded one after another get 1, 2, 3 in order.
        a.addProperty("id", server.table("abastecimentos").size() + 1);
        a.addProperty("date_fueled", day);
        a.addProperty("created", day + " 08:00:00");
        a.addProperty("total_price", total);
        a.addProperty("odometer", km);
        a.addProperty("efficiency", efficiency);
        server.table("abastecimentos").add(a);
    }

    @Test
    public void addFuelEntriesShowLitresAndKmPerLitreAndUpdateTheCar() {
        MainActivity main = openHome();
        AbastecimentoAddActivity add = openFuelAdd(main);
        click(add, R.id.btnHowItWorks);
        AbastecimentoComoFuncionaActivity how = open(nextStarted(add));
        assertTrue(text(how, R.id.lblHowItWorks).startsWith("Consumo médio (km/l)"));
        click(how, R.id.btnClose);
        assertTrue(how.isFinishing());

        // The fields format typed digits: 5000 becomes 5,000 per litre and 20000 becomes 200,00,
        // so the litres are 200 / 5 = 40,00.
        save(add, "5000", "20000", "25400", true);
        assertEquals("5,000", text(add, R.id.txtUnitPrice));
        assertEquals("200,00", text(add, R.id.txtTotalPaid));
        assertEquals("25.400", text(add, R.id.txtOdometer));
        assertEquals(string(R.string.n_litros, "40,00"), text(add, R.id.lblLitres));
        waitFor("the first entry saved", add::isFinishing);
        JsonObject first = server.table("abastecimentos").get(0);
        // With no date chosen, the entry is dated today.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), str(first, "date_fueled"));
        assertEquals(200.0, first.get("total_price").getAsDouble(), 0);
        assertEquals(5.0, first.get("unit_price").getAsDouble(), 0);
        assertEquals("1", str(first, "tank_filled"));
        // A full-tank entry with a higher km raises the car's odometer on the server and locally,
        // and the local entry row keeps the server's id.
        assertEquals("25400", str(remote("cars", 1), "odometer"));
        assertEquals("25400", db("SELECT odometer FROM cars WHERE server_id = 1"));
        assertEquals(str(first, "id"), db("SELECT id FROM abastecimentos WHERE car_id = 1 AND odometer = 25400"));

        comeBack();
        waitFor("the new km", () -> text(row(cards(main), 0), R.id.lblNextVerification).equals("25.400km"));
        AbastecimentoAddActivity second = openFuelAdd(main);
        // 15000 becomes 150,00, so 150 / 5 = 30 litres over 25700 - 25400 = 300 km, giving 300 /
        // 30 = 10,0 km/l, which is stored as the car's efficiency.
        save(second, "5000", "15000", "25700", true);
        assertEquals(string(R.string.n_litros, "30,00"), text(second, R.id.lblLitres));
        assertEquals(string(R.string.n_km, "300"), text(second, R.id.lblDistance));
        assertEquals(string(R.string.n_km_l, "10,0"), text(second, R.id.lblEfficiency));
        waitFor("the second entry saved", second::isFinishing);
        assertEquals("10.0", str(remote("cars", 1), "efficiency"));
        assertEquals("10.0", db("SELECT efficiency FROM cars WHERE server_id = 1"));
        assertEquals("25700", db("SELECT odometer FROM cars WHERE server_id = 1"));
        comeBack();
        // The home card shows the efficiency with a comma, while the stored value uses a dot.
        waitFor("the car's km/l", () -> text(main, R.id.lblEfficiency).equals("10,0km/l"));
    }

    @Test
    public void fuelEntryRefusesEmptyZeroAndLowKmValues() {
        AbastecimentoAddActivity add = openFuelAdd(openHome());
        // Before anything is typed, the screen states the car's current 25000 km as the lowest
        // allowed value.
        assertEquals(string(R.string.valor_atual_nao_pode_ser_inferior_a, "25000"), text(add, R.id.lblErrorMessage));
        // Saving with all fields empty marks each of the three as required.
        shadowOf(add).clickMenuItem(R.id.action_save_carDetail);
        for (int field : new int[]{R.id.txtUnitPrice, R.id.txtTotalPaid, R.id.txtOdometer})
            assertEquals(string(R.string.required_field), String.valueOf(((EditText) add.findViewById(field)).getError()));

        // A zero total counts as empty.
        save(add, "5000", "0", "25400", true);
        assertEquals("0,00", text(add, R.id.txtTotalPaid));
        assertEquals(string(R.string.required_field), String.valueOf(((EditText) add.findViewById(R.id.txtTotalPaid)).getError()));

        // A km of 24000 is below the car's 25000 and is marked invalid; the checks that follow
        // confirm nothing was sent or stored.
        save(add, "5000", "10000", "24000", true);
        assertEquals(string(R.string.invalid_field), String.valueOf(((EditText) add.findViewById(R.id.txtOdometer)).getError()));
        waitFor("nothing sent", () -> true);
        assertFalse(add.isFinishing());
        assertFalse(called("/abastecimentos/add2"));
        assertEquals("0", db("SELECT COUNT(*) FROM abastecimentos"));
    }

    @Test
    public void anEntryBeforeALaterOneMustFitBetweenItsNeighboursAndKeepsTheCarsKm() {
        // Seeds entries a day before and a day after today at 24000 and 26000 km, so a new entry
        // for today must fall strictly between them.
        Calendar day = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        day.add(Calendar.DAY_OF_MONTH, -1);
        serverFuel(f.format(day.getTime()), 200, 24000, 0);
        day.add(Calendar.DAY_OF_MONTH, 2);
        serverFuel(f.format(day.getTime()), 200, 26000, 0);
        MainActivity main = openHome();
        click(main, R.id.btnHistory);
        // Opening the history downloads the server's entries into the local table, which is where
        // the add screen finds its limits.
        open(nextStarted(main));
        waitFor("the entries downloaded", () -> "2".equals(db("SELECT COUNT(*) FROM abastecimentos")));

        AbastecimentoAddActivity add = openFuelAdd(main);
        assertEquals(string(R.string.valor_deve_estar_entre_km_e_km, "24000", "26000"), text(add, R.id.lblErrorMessage));
        EditText km = add.findViewById(R.id.txtOdometer);
        // Each bound is refused with its own message: 26000 is not below the later entry, and
        // 24000 is not above the earlier one.
        save(add, "5000", "10000", "26000", false);
        assertEquals(string(R.string.valor_atual_deve_ser_inferior_a_km, "26000"), String.valueOf(km.getError()));
        save(add, "5000", "10000", "24000", false);
        assertEquals(string(R.string.valor_deve_ser_maior_que_km, "24000"), String.valueOf(km.getError()));
        save(add, "5000", "10000", "25500", false);
        waitFor("the entry saved", add::isFinishing);
        assertEquals(3, server.table("abastecimentos").size());
        // Because a later entry exists at 26000, saving 25500 leaves the car's odometer at 25000.
        assertEquals("25000", str(remote("cars", 1), "odometer"));
        assertEquals("25000", db("SELECT odometer FROM cars WHERE server_id = 1"));
    }

    @Test
    public void fuelHistoryDownloadsMonthlyTotalsShowsAMonthAndDeletesAMonthThenAll() {
        // The earlier month totals 200 + 200 = 400 and the later one 250, and the list shows the
        // newest month first.
        serverFuel("2024-04-01", 200, 24000, 0);
        serverFuel("2024-04-20", 200, 24400, 10);
        serverFuel("2024-05-10", 250, 24900, 10);
        MainActivity main = openHome();
        click(main, R.id.btnHistory);
        AbastecimentoHistoryActivity history = open(nextStarted(main));
        RecyclerView months = history.findViewById(R.id.mRecyclerView);
        waitFor("the monthly totals", () -> months.getAdapter().getItemCount() == 2);
        assertEquals("3", db("SELECT COUNT(*) FROM abastecimentos WHERE car_id = 1"));
        assertEquals("Maio de 2024", text(row(months, 0), R.id.lblMonthYear));
        assertEquals("R$ 250,00", text(row(months, 0), R.id.lblTotalMonthYear));
        assertEquals("Abril de 2024", text(row(months, 1), R.id.lblMonthYear));
        assertEquals("R$ 400,00", text(row(months, 1), R.id.lblTotalMonthYear));

        // A plain touch opens the month's entries; the other form, used below, raises the delete
        // prompt.
        touch(months, 0, false);
        Intent month = nextStarted(history);
        // The month is passed as MM/yyyy.
        assertEquals("05/2024", month.getStringExtra("monthYear"));
        AbastecimentoDetailActivity detail = open(month);
        RecyclerView entries = detail.findViewById(R.id.mRecyclerView);
        assertEquals(1, entries.getAdapter().getItemCount());
        View entry = row(entries, 0);
        assertEquals("10/05/2024", text(entry, R.id.lblDate));
        // 250 at 5 per litre gives 50,00 litres.
        assertEquals(string(R.string.n_litros, "50,00"), text(entry, R.id.lblLitres));
        assertEquals("R$ 250,00", text(entry, R.id.lblTotalPaid));

        touch(months, 0, true);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the later month removes its one entry from the server, leaving two. The car's
        // efficiency stays 10.0, the value of the earlier month's remaining entry.
        waitFor("the month deleted", () -> months.getAdapter().getItemCount() == 1 && text(row(months, 0), R.id.lblMonthYear).equals("Abril de 2024"));
        assertEquals(2, server.table("abastecimentos").size());
        assertEquals("10.0", str(remote("cars", 1), "efficiency"));
        assertEquals("10.0", db("SELECT efficiency FROM cars WHERE server_id = 1"));

        // The menu's delete removes every entry on both sides and clears the car's efficiency to
        // an empty value.
        shadowOf(history).clickMenuItem(R.id.action_delete);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("all deleted", () -> history.findViewById(R.id.lblNenhumRegistro).getVisibility() == View.VISIBLE);
        assertEquals(0, server.table("abastecimentos").size());
        assertEquals("0", db("SELECT COUNT(*) FROM abastecimentos"));
        assertEquals("", db("SELECT efficiency FROM cars WHERE server_id = 1"));
    }
}
