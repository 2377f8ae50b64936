/*
 * Exercises the dealer screens: the client's dealership list with its call and map actions, the
 * group's dealers filtered by brand, the first-run tour, choosing a preferred dealer, the contact
 * form and the WhatsApp contact list. Screens are reached through main.selectItem with a menu
 * position, and lists are awaited through loadedList. pickDealer plays the system's part when
 * EmpresasActivity hands a result back to the screen that started it. Each test checks both what
 * is shown and what reached the test server's tables.
 */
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

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DealerJobsTest extends MainScreenTestBase {

    /**
     * Waits until the activity has the list and its adapter counts exactly this many dealers, then
     * returns it. A count of zero waits for a list that is present but empty.
     */
    static ListView loadedList(Activity a, int count) {
        waitFor("the dealers", () -> a.findViewById(R.id.dealerListView) != null
                && ((ListView) a.findViewById(R.id.dealerListView)).getAdapter().getCount() == count);
        return a.findViewById(R.id.dealerListView);
    }

    @Test
    public void myDealershipCallsMapsAndTheGroupsDealersByBrand() {
        MainActivity main = mainScreen();
        // Menu position 8 opens the dealership list; positions 9 and 10 in later tests open the
        // contact form and the WhatsApp list.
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
        // The stored phone 1133330001 is dialed with a leading 0, giving tel:01133330001.
        assertEquals("tel:01133330001", dial.getDataString());
        row.findViewById(R.id.google_maps_icon_dealerlistview).performClick();
        // The map is started through a chooser, so the map intent itself is read from
        // EXTRA_INTENT. Its URL puts the dealer's coordinates after loc: and its name in
        // parentheses.
        Intent map = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://maps.google.com/maps?q=loc:-23.5614,-46.6559 (Auto Japan Honda Centro)", map.getDataString());

        click(main, R.id.btnOthers);
        ConcessionariasGrupoActivity group = open(nextStarted(main));
        Spinner brands = group.findViewById(R.id.marca_spinner);
        assertEquals("Todas as marcas", brands.getItemAtPosition(0));
        // Three entries: the all-brands entry plus the two brands of the group's dealers.
        assertEquals(3, brands.getCount());
        loadedList(group, 2);
        // Passing false skips the animation. Choosing entry 2 narrows the list to one dealer and
        // stores that brand as the last one selected.
        brands.setSelection(2, false);
        ListView toyota = loadedList(group, 1);
        assertEquals("Auto Japan Toyota Sul", text(toyota.getAdapter().getView(0, null, toyota), R.id.text_dealer_name_dealerlistview));
        assertEquals("TOYOTA", Config.getPreferencesString(Config.ULTIMA_MARCA_SELECIONADA, group));

        // Nothing in the app starts the map screen: it is opened as a caller would, with a dealer's name and position.
        Intent show = new Intent(main, ConcessionariaShowMapActivity.class).putExtra("title", "Auto Japan Toyota Sul").putExtra("latlng", "-23.6820,-46.6950");
        ConcessionariaShowMapActivity mapScreen = Robolectric.buildActivity(ConcessionariaShowMapActivity.class, show).setup().get();
        assertEquals("Auto Japan Toyota Sul", mapScreen.getActionBar().getTitle());
        // latlng is read straight from the map screen's field and holds the extra as given.
        assertEquals("-23.6820,-46.6950", mapScreen.latlng);
        assertNotNull(mapScreen.getFragmentManager().findFragmentById(R.id.map));
    }

    @Test
    public void theDealershipTourRunsWhileTheGroupHasNoDealers() {
        // With the companies table empty the dealership list loads with no rows. Marking
        // meu_veiculo2 as viewed leaves the dealership tour as the one to show.
        server.table("companies").clear();
        server.table("clients_tours").add(com.google.gson.JsonParser.parseString("{\"client_id\":1,\"tela\":\"meu_veiculo2\",\"viewed\":1}").getAsJsonObject());
        MainActivity main = mainScreen();
        main.selectItem(8);
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.viewPager);
        waitFor("the tour", () -> pager.getAdapter() != null && pager.getChildCount() == 2);
        loadedList(main, 0);
        pager.getChildAt(0).findViewById(R.id.btnNext).performClick();
        // The second page's button ends the tour, which adds a clients_tours row for
        // minha_concessionaria.
        pager.getChildAt(1).findViewById(R.id.btnNext).performClick();
        waitFor("the tour recorded", () -> server.table("clients_tours").size() == 2);
        assertEquals("minha_concessionaria", server.table("clients_tours").get(1).get("tela").getAsString());
    }

    /** Picks the dealer in EmpresasActivity and hands its answer back to the screen that asked, as the system would. */
    static Intent pickDealer(Activity from, Intent asked, int row) {
        EmpresasActivity empresas = open(asked);
        ListView list = empresas.findViewById(R.id.listEmpresas);
        // Passes the row as both position and id, as the list's click handler receives them.
        list.performItemClick(null, row, row);
        waitFor("the choice saved", empresas::isFinishing);
        Intent result = shadowOf(empresas).getResultIntent();
        // Delivers the finishing activity's result to the caller with RESULT_OK, matched by the
        // same request intent.
        shadowOf(from).receiveResult(asked, Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void theHomeScreenAsksForAPreferredDealerAndTheChoiceGoesToTheServer() {
        JsonObject maria = server.table("clients").get(0);
        // With the client's chosen company cleared, the home screen starts EmpresasActivity on its
        // own.
        maria.add("chosen_company_id", JsonNull.INSTANCE);
        maria.add("chosen_company_name", JsonNull.INSTANCE);
        MainActivity main = mainScreen();
        Intent asked = nextStarted(main);
        assertEquals(EmpresasActivity.class.getName(), asked.getComponent().getClassName());
        EmpresasActivity empresas = open(asked);
        assertEquals("Qual sua concessionária preferida?", empresas.getTitle().toString());
        ListView list = empresas.findViewById(R.id.listEmpresas);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        waitFor("the choice saved", empresas::isFinishing);

        // Picking row 1 updates the client's record on the server with that dealer's empresa_id
        // and name.
        assertEquals("102", maria.get("chosen_company_id").getAsString());
        assertEquals("Auto Japan Toyota Sul", maria.get("chosen_company_name").getAsString());
        Intent result = shadowOf(empresas).getResultIntent();
        assertEquals("Auto Japan Toyota Sul", result.getStringExtra("SELECIONADO"));
        assertEquals(102L, result.getLongExtra("empresaId", 0));
        // Two ids are kept in preferences: the empresa id 102 and the company's row id 2.
        assertEquals("102", Config.getPreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, main));
        assertEquals("2", Config.getPreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, main));
        // My dealership now shows the chosen one only.
        main.selectItem(8);
        // After the choice the dealership list narrows from two dealers to the chosen one.
        ListView mine = loadedList(main, 1);
        assertEquals("Auto Japan Toyota Sul", text(mine.getAdapter().getView(0, null, mine), R.id.text_dealer_name_dealerlistview));
    }

    @Test
    public void contactADealerIncludingAnotherDealer() {
        MainActivity main = mainScreen();
        main.selectItem(9);
        waitFor("the contact form", () -> main.findViewById(R.id.contact_send_Button) != null);
        Spinner dealers = main.findViewById(R.id.agendamento_empresa_spinner);
        assertEquals(4, dealers.getCount());
        assertEquals("Auto Japan Honda Centro", dealers.getSelectedItem());
        ((Spinner) main.findViewById(R.id.contact_motivo_spinner)).setSelection(2);
        type(main, R.id.contact_message_EditText, "Demora na entrega");
        click(main, R.id.contact_text_CheckBox);
        click(main, R.id.contact_send_Button);
        waitFor("the message sent", () -> "Seu contato foi enviado".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject sent = server.table("clients_contacts").get(0);
        assertEquals("1", sent.get("client_id").getAsString());
        assertEquals("Demora na entrega", sent.get("message").getAsString());
        assertEquals("1", sent.get("send_copy").getAsString());
        assertEquals("RECLAMACAO", sent.get("motivo_contato").getAsString());
        assertEquals("101", sent.get("empresa_id").getAsString());
        // A successful send clears the message field.
        assertEquals("", ((TextView) main.findViewById(R.id.contact_message_EditText)).getText().toString());

        // Choosing entry 3 starts the dealer picker, and its choice then replaces the spinner's
        // selection.
        dealers.setSelection(3, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pickDealer(main, nextStarted(main), 1);
        assertEquals("Auto Japan Toyota Sul", dealers.getSelectedItem());
        click(main, R.id.contact_send_Button);
        // An empty message blocks the send with a field error.
        assertEquals("Campo obrigatório", ((TextView) main.findViewById(R.id.contact_message_EditText)).getError().toString());
        type(main, R.id.contact_message_EditText, "Parabéns pelo atendimento");
        click(main, R.id.contact_send_Button);
        waitFor("the second message", () -> server.table("clients_contacts").size() == 2);
        JsonObject second = server.table("clients_contacts").get(1);
        // The second message goes to the picked dealer, with ELOGIO as the reason and no copy.
        assertEquals("102", second.get("empresa_id").getAsString());
        assertEquals("ELOGIO", second.get("motivo_contato").getAsString());
        assertEquals("0", second.get("send_copy").getAsString());
    }

    @Test
    public void theContactFormsDealerIdsStayInLine() {
        MainActivity main = mainScreen();
        main.selectItem(9);
        waitFor("the contact form", () -> main.findViewById(R.id.contact_send_Button) != null);
        drainTasks();
        Spinner dealers = main.findViewById(R.id.agendamento_empresa_spinner);
        // The group gains a dealer while the form is open; the dealer list is refreshed as the home screen does.
        JsonObject nissan = server.table("companies").get(1).deepCopy();
        nissan.addProperty("id", 3);
        nissan.addProperty("empresa_id", 103);
        nissan.addProperty("name", "AUTO JAPAN NISSAN NORTE");
        server.table("companies").add(nissan);
        // downloadList refreshes the locally stored dealers, as the home screen does, and reports
        // success.
        ModelDealer dealer = new ModelDealer();
        dealer.setContext(main);
        assertTrue(dealer.downloadList());

        // The spinner was built before the new dealer existed, yet the id sent must be 103, the
        // one matching the dealer shown.
        dealers.setSelection(3, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pickDealer(main, nextStarted(main), 1);
        assertEquals("Auto Japan Nissan Norte", dealers.getSelectedItem());
        type(main, R.id.contact_message_EditText, "Olá");
        click(main, R.id.contact_send_Button);
        waitFor("the message to the new dealer", () -> server.table("clients_contacts").size() == 1);
        assertEquals("103", server.table("clients_contacts").get(0).get("empresa_id").getAsString());

        // Choosing entry 2 directly sends to empresa 102.
        dealers.setSelection(2, false);
        type(main, R.id.contact_message_EditText, "Olá");
        click(main, R.id.contact_send_Button);
        waitFor("the message to Toyota", () -> server.table("clients_contacts").size() == 2);
        assertEquals("102", server.table("clients_contacts").get(1).get("empresa_id").getAsString());

        // Backing out of the dealer list leaves "other dealers" chosen: the server refuses it.
        dealers.setSelection(4, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Cancelling the picker leaves the other-dealers entry selected. Sending then brings the
        // server's refusal as a toast, and no contact row is added.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_CANCELED, null);
        type(main, R.id.contact_message_EditText, "Olá");
        click(main, R.id.contact_send_Button);
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Concessionária não encontrada"));
        assertEquals(2, server.table("clients_contacts").size());
    }

    @Test
    public void whatsappContactsGroupedByDealerOpenWhatsapp() {
        // A renamed copy of the first contact adds a second contact under the same dealer.
        JsonObject pecas = server.table("whatsapp_contacts").get(0).deepCopy();
        pecas.addProperty("name", "Peças Honda");
        server.table("whatsapp_contacts").add(pecas);
        MainActivity main = mainScreen();
        main.selectItem(10);
        RecyclerView list = loadedRecycler(main, 5);
        String[] rows = new String[5];
        for (int i = 0; i < 5; i++) {
            View cell = row(list, i);
            TextView header = cell.findViewById(R.id.tv_title);
            // Header rows have tv_title and are written as "# name", contact rows as title and
            // number. The array therefore lists each dealer's header followed by its contacts.
            rows[i] = header != null ? "# " + header.getText() : text(cell, R.id.txtTitle) + " " + text(cell, R.id.txtNumber);
        }
        assertArrayEquals(new String[]{"# AUTO JAPAN HONDA CENTRO", "Vendas Honda (11) 99999-0001", "Peças Honda (11) 99999-0001",
                "# AUTO JAPAN TOYOTA SUL", "Oficina Toyota (11) 99999-0002"}, rows);

        row(list, 4).performClick();
        Intent wa = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertEquals("com.whatsapp", wa.getPackage());
        // The number (11) 99999-0002 is reduced to its digits and prefixed with 55, and the
        // message text is URL-encoded.
        assertEquals("https://wa.me/5511999990002?text=Ol%C3%A1%21", wa.getDataString());
    }
}
