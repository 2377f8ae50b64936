package com.br.belreren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.main_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DealerJobsTest extends AppTestBase {

    /** Signs the seed client in, confirms her car in the tour and returns the main screen with its menu. */
    MainActivity mainScreen() {
        Activity tour = signIn("maria@exemplo.com.br", "123456");
        waitFor("the car tour", () -> tour.findViewById(R.id.btnNextCar) != null);
        click(tour, R.id.btnNextCar);
        MainActivity main = open(nextStarted(tour));
        RecyclerView menu = main.findViewById(R.id.RecyclerView);
        waitFor("the menu", () -> menu.getAdapter().getItemCount() > 1);
        return main;
    }

    static ListView loadedList(Activity a, int count) {
        waitFor("the dealers", () -> a.findViewById(R.id.dealerListView) != null
                && ((ListView) a.findViewById(R.id.dealerListView)).getAdapter().getCount() == count);
        return a.findViewById(R.id.dealerListView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myDealershipCallsMapsAndTheGroupsDealersByBrand() {
        MainActivity main = mainScreen();
        main.selectItem(8);
        ListView list = loadedList(main, 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Auto Japan Honda Centro", text(row, R.id.text_dealer_name_dealerlistview));
        assertEquals("1133330001", text(row, R.id.text_dealer_phone_dealerlistview));
        assertEquals("Av. Paulista, 1000 - Bela Vista - São Paulo", text(row, R.id.text_dealer_address_dealerlistview));
        assertEquals("Seg a Sex 8h às 18h", text(row, R.id.text_dealer_workhours));

        row.findViewById(R.id.text_dealer_phone_dealerlistview).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01133330001", dial.getDataString());
        row.findViewById(R.id.google_maps_icon_dealerlistview).performClick();
        Intent map = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://maps.google.com/maps?q=loc:-23.5614,-46.6559 (Auto Japan Honda Centro)", map.getDataString());

        click(main, R.id.btnOthers);
        ConcessionariasGrupoActivity group = open(nextStarted(main));
        Spinner brands = group.findViewById(R.id.marca_spinner);
        assertEquals("Todas as marcas", brands.getItemAtPosition(0));
        assertEquals(3, brands.getCount());
        loadedList(group, 2);
        brands.setSelection(2);
        ListView toyota = loadedList(group, 1);
        assertEquals("Auto Japan Toyota Sul", text(toyota.getAdapter().getView(0, null, toyota), R.id.text_dealer_name_dealerlistview));
        assertEquals("TOYOTA", Config.getPreferencesString(Config.ULTIMA_MARCA_SELECIONADA, group));

        // Nothing in the app starts the map screen: it is opened as a caller would, with a dealer's name and position.
        Intent show = new Intent(main, ConcessionariaShowMapActivity.class).putExtra("title", "Auto Japan Toyota Sul").putExtra("latlng", "-23.6820,-46.6950");
        ConcessionariaShowMapActivity mapScreen = Robolectric.buildActivity(ConcessionariaShowMapActivity.class, show).setup().get();
        assertEquals("Auto Japan Toyota Sul", mapScreen.getActionBar().getTitle());
        assertEquals("-23.6820,-46.6950", mapScreen.latlng);
        assertNotNull(mapScreen.getFragmentManager().findFragmentById(R.id.map));
    }
}
