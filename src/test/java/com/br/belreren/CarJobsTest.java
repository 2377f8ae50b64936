/*
 * Runs the car screens end to end under Robolectric, as the seed client would use them: the home
 * dashboard with its routine cards and km button, my cars, adding and editing a car, the car tour
 * and revisions. Each test signs in through the CarsTestBase helpers and works the real views. It
 * then checks the result in three places: the text on screen, the JSON rows the in-process server
 * holds, and the app's SQLite database read through db. Screens are reached through
 * MainActivity.selectItem with a drawer position, or by opening the intent the previous screen
 * started. Results that arrive on background work are read through waitFor, drainTasks or
 * holdTasks rather than at once.
 */
package com.br.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.main_app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

/** The home dashboard, the km, my cars, add a car, a car's detail, the car tour and revisions. */
public class CarJobsTest extends CarsTestBase {

    @Test
    public void homeShowsTheCarRoutinesAndBadgeMarksARoutineAndGoesToTheNextCar() {
        // Adds the second car, so the home screen has a next car to move to.
        serverCar();
        MainActivity main = openHome();
        assertEquals("CIVIC EXL 2.0", text(main, R.id.lblModel));
        assertEquals("ABC1D23", text(main, R.id.lblLicensePlate));
        assertEquals("- km/l", text(main, R.id.lblEfficiency));
        // The km button shows the odometer with a dot as the thousands separator and a km suffix,
        // so 25000 reads "25.000km".
        assertEquals("25.000km", text(main, R.id.btnUpdateKm));
        // The badge count is filled in after the dashboard loads, so it is polled rather than read
        // at once.
        waitFor("the alert badge", () -> text(main, R.id.textOne).equals("2"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.textOne).getVisibility());

        RecyclerView cards = cards(main);
        assertEquals(3, cards.getAdapter().getItemCount());
        assertEquals("Abastecimento", text(row(cards, 0), R.id.lblName));
        // The fuel card's next-verification label holds the car's current km rather than a date.
        assertEquals("25.000km", text(row(cards, 0), R.id.lblNextVerification));
        View revisao = row(cards, 1);
        assertEquals("Revisão periódica", text(revisao, R.id.lblName));
        // An overdue routine reads "Agora" and shows the error icon; both must change once it is
        // verified.
        assertEquals("Agora", text(revisao, R.id.lblNextVerification));
        assertEquals(View.VISIBLE, revisao.findViewById(R.id.imgErrorIcon).getVisibility());

        // On a non-fuel card btnAddFuel is the verify button, and its confirmation alert must be
        // accepted before anything is stored.
        revisao.findViewById(R.id.btnAddFuel).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String carId = db("SELECT _id FROM cars WHERE license_plate = 'ABC1D23'");
        // Polls the local routines table until the revision row for client 1 points at this car's
        // local _id.
        waitFor("the routine verified", () -> carId.equals(db("SELECT car_id FROM routines WHERE name = 'Revisão periódica' AND client_id = 1")));
        Calendar due = Calendar.getInstance();
        // The expected next date is 180 days after today, formatted below as dd/MM/yyyy to match
        // the card.
        due.add(Calendar.DAY_OF_MONTH, 180);
        waitFor("the card verified", () -> text(row(cards, 1), R.id.lblLastVerified).equals(string(R.string.agora_ha_pouco)));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(due.getTime()), text(row(cards, 1), R.id.lblNextVerification));
        // The icon becomes INVISIBLE rather than GONE, so the card keeps its layout.
        assertEquals(View.INVISIBLE, row(cards, 1).findViewById(R.id.imgErrorIcon).getVisibility());

        click(main, R.id.btnNextCar);
        waitFor("the next car", () -> text(main, R.id.lblModel).equals("COROLLA XEI 2.0"));
        assertEquals("FGH4J56", text(main, R.id.lblLicensePlate));
        // After the switch the fuel card follows the new car's odometer, 42000 shown as
        // "42.000km".
        assertEquals("42.000km", text(row(cards, 0), R.id.lblNextVerification));
    }

    @Test
    public void routineCardsKeepTheirOwnLookWhenScrolledAndStayWhenOffline() {
        // Seven more routines, ids 3 to 9, are added to the three seeded ones, giving the ten
        // cards asserted below.
        for (int id = 3; id <= 9; id++) {
            server.table("routines").add(com.google.gson.JsonParser.parseString("{\"id\": " + id + ", \"name\": \"r" + id
                    + "\", \"dias\": 30, \"description\": \"Rotina " + id + "\"}").getAsJsonObject());
        }
        MainActivity main = openHome();
        RecyclerView cards = cards(main);
        assertEquals(10, cards.getAdapter().getItemCount());
        // Scrolls down in 120px steps until the end, then back up, so recycled card views are
        // bound again at other positions. Every card on screen is checked after each step.
        for (int dy : new int[]{120, -120}) {
            do {
                cards.scrollBy(0, dy);
                for (int i = 0; i < cards.getChildCount(); i++) {
                    View card = cards.getChildAt(i);
                    int p = cards.getChildAdapterPosition(card);
                    // Only position 0, the fuel card, has a history button, the fuel button text
                    // and the consumption label. A recycled view must drop these when it is bound
                    // to any other routine.
                    assertEquals(p == 0 ? View.VISIBLE : View.GONE, card.findViewById(R.id.btnShowHistory).getVisibility());
                    assertEquals(string(p == 0 ? R.string.abastecer_uppercase : R.string.verificar_uppercase), text(card, R.id.btnAddFuel));
                    assertEquals(string(p == 0 ? R.string.consumo_dois_pontos : R.string.ultima_verificacao_dois_pontos), text(card, R.id.lblLastVerifiedTextView));
                    // The first four positions carry a type icon and the rest have none, so a
                    // reused view must not keep an earlier icon.
                    assertEquals(p >= 4, ((ImageView) card.findViewById(R.id.imgTypeIcon)).getDrawable() == null);
                }
            } while (cards.canScrollVertically(dy));
        }

        // a day later, offline: the stored routines are still shown
        Config.savePreferencesString("routineslastupdate", "01/01/2020 00:00:00", main);
        // A server address nothing answers on, so the refresh fails.
        Config.setUrlServidor("http://127.0.0.1:1/");
        comeBack();
        drainTasks();
        // The failed refresh leaves the ten stored routines on screen.
        assertEquals(10, cards.getAdapter().getItemCount());
    }

    @Test
    public void firstUseTourWalksTheHomeScreenAndIsRecorded() {
        MainActivity main = openHome();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Waits until the tour pager has its adapter and two pages laid out.
        waitFor("the tour", () -> pager.getAdapter() != null && pager.getChildCount() == 2);
        // The welcome page greets the client by first name.
        assertEquals(string(R.string.bem_vindo_username, "Maria"), text(pager.getChildAt(0), R.id.txtWelcome));
        // A one-element array lets the listener's callback record the last drawer state for the
        // check at the end.
        int[] opening = {-1};
        main.Drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            public void onDrawerStateChanged(int state) { opening[0] = state; }
        });
        // Six presses of the current page's next button walk through every tour step.
        for (int step = 0; step < 6; step++) {
            pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.btnNext).performClick();
            waitFor("tour step " + step, () -> true);
        }
        // Ending the tour records exactly one clients_tours row on the server, naming the home
        // screen "meu_veiculo2".
        waitFor("the tour recorded", () -> server.table("clients_tours").size() == 1);
        assertEquals("meu_veiculo2", str(server.table("clients_tours").get(0), "tela"));
        // The tour pager loses its adapter once the tour is over.
        assertNull(pager.getAdapter());
        // the drawer starts sliding open (Robolectric does not draw the frames that end the slide)
        waitFor("the drawer opening", () -> opening[0] == DrawerLayout.STATE_SETTLING);
    }

    @Test
    public void aPreferredDealerTheGroupNoLongerHasIsChosenAgain() {
        JsonObject maria = server.table("clients").get(0);
        // Company id 999 is set as the client's preferred dealer, which the test treats as one the
        // group no longer has.
        maria.addProperty("chosen_company_id", 999);
        maria.addProperty("chosen_company_name", "AUTO JAPAN HONDA NORTE");
        MainActivity main = openHome();
        AlertDialog alert = alert();
        // On opening, home asks the client to choose a new dealer.
        assertEquals(string(R.string.new_dealer_alert), text(alert.getWindow().getDecorView(), android.R.id.message));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent picker = nextStarted(main);
        assertEquals(EmpresasActivity.class.getName(), picker.getComponent().getClassName());
        EmpresasActivity empresas = open(picker);
        ListView dealers = empresas.findViewById(R.id.listEmpresas);
        // The picker lists two dealers; position 1 is chosen.
        assertEquals(2, dealers.getAdapter().getCount());
        dealers.performItemClick(null, 1, 1);
        waitFor("the choice saved", empresas::isFinishing);
        // The choice is saved on the server's client row and in both preference keys: the dealer's
        // id 102 and, separately, company id 2.
        assertEquals("102", str(maria, "chosen_company_id"));
        assertEquals("102", Config.getPreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, main));
        assertEquals("2", Config.getPreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, main));
    }

    @Test
    public void updateKmSendsTheNewKmAlsoBelowTheCurrentOne() {
        MainActivity main = openHome();
        // The first value is above the current 25000 and the second below it; both must be
        // accepted and sent.
        for (String km : new String[]{"30000", "20000"}) {
            click(main, R.id.btnUpdateKm);
            ShadowLooper.idleMainLooper();
            // The km dialog is a framework fragment found by its "dialog" tag.
            MeuCarroUpdateKmDialog dialog = (MeuCarroUpdateKmDialog) main.getFragmentManager().findFragmentByTag("dialog");
            EditText field = dialog.getDialog().findViewById(R.id.meucarro_updatekm_currentkm_EditText);
            field.setText(km);
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The expected label comes from the app's own Util.numberFormat with the grouping
            // pattern and no decimals, plus the km suffix.
            String shown = Util.numberFormat(km, "###,###.##", 0, false) + "km";
            waitFor("the card's km", () -> text(row(cards(main), 0), R.id.lblNextVerification).equals(shown));
            assertEquals(shown, text(main, R.id.btnUpdateKm));
            assertEquals(km, str(remote("cars", 1), "odometer"));
            // Both the server row and the local row must hold the new odometer.
            assertEquals(km, db("SELECT odometer FROM cars WHERE server_id = 1"));
        }
    }

    @Test
    public void myCarsSyncsServerCarsAndSendsNewOnesToTheTour() {
        MainActivity main = openHome();
        // The second car is added after home has loaded, so my cars finds it as a new car when it
        // syncs.
        serverCar();
        main.selectItem(2);
        AlertDialog alert = alert();
        assertEquals(string(R.string.voce_possui_novos_veiculos_confirme_a_km_atual, 1, "novo veículo"), text(alert.getWindow().getDecorView(), android.R.id.message));
        // The synced car is stored locally as unverified until the client confirms its km.
        assertEquals("0", db("SELECT verified FROM cars WHERE server_id = 2"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent tourIntent = nextStarted(main);
        // Confirming starts the car tour with onlyVerified set, and the pager then holds just the
        // new car.
        assertTrue(tourIntent.getBooleanExtra("onlyVerified", false));
        MeuVeiculoTourActivity tour = open(tourIntent);
        ViewPager pager = tour.findViewById(R.id.viewPager);
        waitFor("the new car", () -> pager.getAdapter() != null);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("COROLLA XEI 2.0", text(page(pager), R.id.lblModel));
        ((EditText) page(pager).findViewById(R.id.txtOdometer)).setText("43000");
        // Confirming this tour only closes it; it starts no other screen.
        assertNull(confirmTour(tour));
        assertEquals("43000", str(remote("cars", 2), "odometer"));
        // The confirmed km goes to the server and the local row becomes verified.
        assertEquals("1", db("SELECT verified FROM cars WHERE server_id = 2"));

        // Pausing and resuming the main screen reloads my cars, which now lists both cars.
        comeBack();
        ListView list = main.findViewById(R.id.meu_carro_ListView);
        waitFor("both cars listed", () -> list.getAdapter().getCount() == 2);
        assertEquals("FGH4J56", text(list.getAdapter().getView(1, null, list), R.id.meu_carro_PlacaTextView));
    }

    @Test
    public void myCarsLeftBeforeTheirSyncEndsShowNothing() {
        MainActivity main = openHome();
        // The latch keeps background work held until the client has already gone back home. My
        // cars' sync then ends after its fragment was replaced.
        CountDownLatch hold = holdTasks();
        main.selectItem(2);
        waitFor("my cars", () -> shown(main) instanceof MeuCarroFragment && shown(main).isResumed());
        main.selectItem(0);
        waitFor("home again", () -> shown(main) instanceof MeuVeiculo2Fragment);
        hold.countDown();
        drainTasks();
        // The late sync result must leave the home screen showing the first car.
        assertEquals("CIVIC EXL 2.0", text(main, R.id.lblModel));
    }

    /** Opens "Meus Veículos" from the drawer's list and waits for Maria's car in it. */
    private static ListView myCars(MainActivity main, int cars) {
        main.selectItem(2);
        // Waits until the fragment is shown and its view exists, before looking up the list inside
        // it.
        waitFor("my cars", () -> shown(main) instanceof MeuCarroFragment && shown(main).getView() != null);
        ListView list = main.findViewById(R.id.meu_carro_ListView);
        // Waits for exactly the given number of rows, so callers pass 2 when serverCar has run and
        // 1 when it has not.
        waitFor("my cars listed", () -> list.getAdapter().getCount() == cars);
        return list;
    }

    /** Opens "Meus Veículos" from the drawer's list and then its add button. */
    private MeuCarroAddActivity openAddCar(MainActivity main) {
        // The brand list is stored before the add screen opens, which the brand wait below relies
        // on.
        brandsStored(main);
        myCars(main, 1);
        click(main, R.id.fab);
        MeuCarroAddActivity add = open(nextStarted(main));
        // The add screen preselects the dealer's brand in the spinner.
        waitFor("the dealer's brand", () -> ((Spinner) add.findViewById(R.id.marca_spinner)).getSelectedItem().equals("HONDA"));
        return add;
    }

    @Test
    public void addCarWithModelPickerAndPhoto() throws Exception {
        MeuCarroAddActivity add = openAddCar(openHome());
        type(add, R.id.meu_carro_detail_licenseplateTextView, "hij5k67");
        // A lowercase plate is upper-cased and given a dash as it is typed; it is sent without the
        // dash, as HIJ5K67.
        assertEquals("HIJ-5K67", text(add, R.id.meu_carro_detail_licenseplateTextView));
        click(add, R.id.meu_carro_detail_modelEditText);
        Intent pick = nextStarted(add);
        // The model picker is titled with the selected brand.
        assertEquals("HONDA", pick.getStringExtra("title"));
        ModelosActivity models = open(pick);
        ListView list = models.findViewById(R.id.listView);
        waitFor("the brand's models", () -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 1);
        // Hands the picker's result back to the add screen, so the chosen model FIT fills the
        // field.
        shadowOf(add).receiveResult(pick, shadowOf(models).getResultCode(), shadowOf(models).getResultIntent());
        assertEquals("FIT", text(add, R.id.meu_carro_detail_modelEditText));
        type(add, R.id.meu_carro_detail_colorEditText, "AZUL");
        type(add, R.id.meu_carro_detail_odometerEditText, "1234");
        // "2021/2022" is split on the slash into ano_fabricacao 2021 and ano_modelo 2022.
        type(add, R.id.meu_carro_detail_anoModeloEditText, "2021/2022");
        pickFromGallery(add);
        // The camera photo, taken after the gallery pick, is the picture the server upload and the
        // local row end up with.
        takePhoto(add);
        shadowOf(add).clickMenuItem(R.id.action_save_carDetail);
        waitFor("the car saved", add::isFinishing);

        JsonObject car = remote("cars", 2);
        assertEquals("HIJ5K67", str(car, "license_plate"));
        assertEquals("FIT", str(car, "model"));
        assertEquals("HONDA", str(car, "marca"));
        assertEquals("1234", str(car, "odometer"));
        assertEquals("2021", str(car, "ano_fabricacao"));
        assertEquals("2022", str(car, "ano_modelo"));
        assertEquals(str(server.table("uploads").get(0), "filename"), str(car, "picture"));
        assertEquals(Config.getPreferencesString("cameraFileName", add), db("SELECT picture FROM cars WHERE server_id = 2"));
        assertEquals("HONDA", db("SELECT marca FROM cars WHERE server_id = 2"));
    }

    /** Picks a picture through the picture menu's gallery entry; the gallery answers with a file, which has no path column. */
    private static void pickFromGallery(Activity screen) throws Exception {
        // An 8x8 PNG is written to the cache folder for the gallery to return.
        File picked = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(screen, R.id.meu_carro_detail_ImageViewBackground);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the gallery item, as a tap on it would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_open_gallery));
        // Answers the pending gallery request with a file URI for the written picture.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void addCarRefusesABadPlateAnEmptyPlateAndAnEmptyModel() {
        MeuCarroAddActivity add = openAddCar(openHome());
        EditText plate = add.findViewById(R.id.meu_carro_detail_licenseplateTextView);
        // "abc12" is too short for a plate, so saving puts the invalid-plate error on the field.
        type(add, R.id.meu_carro_detail_licenseplateTextView, "abc12");
        shadowOf(add).clickMenuItem(R.id.action_save_carDetail);
        assertEquals(string(R.string.placa_invalida), plate.getError().toString());
        plate.setText("");
        shadowOf(add).clickMenuItem(R.id.action_save_carDetail);
        assertEquals(string(R.string.required_field), plate.getError().toString());
        // Neither refused save sent a request to the add endpoint.
        assertFalse(called("/cars/add2"));

        plate.setText("ABC1234");
        // A seven-character plate is given its dash as it is typed.
        assertEquals("ABC-1234", plate.getText().toString());
        shadowOf(add).clickMenuItem(R.id.action_save_carDetail);
        assertNull(plate.getError());
        // With no model the field check passes, but the server refuses and the app shows its
        // message in a toast. The screen stays open and neither side gains a car.
        waitFor("the server's refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Informe o modelo"));
        assertFalse(add.isFinishing());
        assertEquals(1, server.table("cars").size());
        assertEquals("1", db("SELECT COUNT(*) FROM cars"));
    }

    @Test
    public void aChassiGroupShowsAndSendsTheChassi() {
        // A group that does not use plates makes the plate field take a chassi.
        server.table("group_company").get(0).addProperty("car_use_plate", "false");
        MainActivity main = openHome();
        // Home then shows the seeded car's chassi in the plate label.
        assertEquals("9BWZZZ377VT004251", text(main, R.id.lblLicensePlate));
        MeuCarroAddActivity add = openAddCar(main);
        assertEquals(string(R.string.chassi), ((EditText) add.findViewById(R.id.meu_carro_detail_licenseplateTextView)).getHint().toString());
        type(add, R.id.meu_carro_detail_licenseplateTextView, "9BRBL3HE0J0999999");
        type(add, R.id.meu_carro_detail_modelEditText, "CITY");
        shadowOf(add).clickMenuItem(R.id.action_save_carDetail);
        waitFor("the car saved", add::isFinishing);
        assertEquals("9BRBL3HE0J0999999", str(remote("cars", 2), "chassi"));
        // A chassi car is sent with an empty plate.
        assertEquals("", str(remote("cars", 2), "license_plate"));
    }

    @Test
    public void carDetailLinksRevisionPricesChangesPhotoEditsAndDeletes() throws Exception {
        serverCar();
        MainActivity main = openHome();
        ListView list = myCars(main, 2);
        // Tapping the first row of my cars opens that car's detail screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detailIntent = nextStarted(main);
        MeuCarroDetailActivity detail = open(detailIntent);
        waitFor("the car", () -> text(detail, R.id.meu_carro_detail_licenseplateTextView).equals("ABC-1D23"));
        // The detail screen shows the odometer grouped with a dot and the years joined as
        // manufacture/model.
        assertEquals("25.000", text(detail, R.id.meu_carro_detail_odometerEditText));
        assertEquals("2019/2020", text(detail, R.id.meu_carro_detail_anoModeloEditText));

        click(detail, R.id.btn_valor_revisao);
        Intent prices = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, prices.getAction());
        // The revision-prices button opens a view intent on the group's page.
        assertEquals(Uri.parse("https://example.com/revisoes"), prices.getData());

        // Storage permission is granted before the picture actions are used.
        shadowOf(detail.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickFromGallery(detail);
        // On the detail screen the gallery file is refused with the cannot-process toast.
        assertEquals(string(R.string.nao_foi_possivel_processar_a_imagem), ShadowToast.getTextOfLatestToast());
        takePhoto(detail);
        // Waits until the server row has a picture and the progress view is hidden again.
        waitFor("the photo sent", () -> !str(remote("cars", 1), "picture").isEmpty() && detail.findViewById(R.id.progress).getVisibility() == View.GONE);
        String photo = Config.getPreferencesString("cameraFileName", detail);
        assertEquals(photo, db("SELECT picture FROM cars WHERE server_id = 1"));

        type(detail, R.id.meu_carro_detail_colorEditText, "PRETO");
        type(detail, R.id.meu_carro_detail_odometerEditText, "26000");
        shadowOf(detail).clickMenuItem(R.id.action_save_carDetail);
        waitFor("the edit saved", detail::isFinishing);
        assertEquals("PRETO", str(remote("cars", 1), "color"));
        assertEquals("26000", str(remote("cars", 1), "odometer"));
        assertEquals("HONDA", str(remote("cars", 1), "marca"));
        assertEquals("PRETO", db("SELECT color FROM cars WHERE server_id = 1"));
        // Saving the edit keeps the photo taken earlier.
        assertEquals(photo, db("SELECT picture FROM cars WHERE server_id = 1"));

        MeuCarroDetailActivity again = open(detailIntent);
        waitFor("the car", () -> text(again, R.id.meu_carro_detail_colorEditText).equals("PRETO"));
        shadowOf(again).clickMenuItem(R.id.action_delete_carDetail);
        AlertDialog ask = alert();
        // Deleting asks for a choice in a list; item 1 is picked and then confirmed.
        ask.getListView().performItemClick(null, 1, 1);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the car deleted", again::isFinishing);
        // The server row is kept but marked inactive, while the local row is removed, leaving one
        // car.
        assertEquals("0", str(remote("cars", 1), "active"));
        assertEquals("1", db("SELECT COUNT(*) FROM cars"));
        main.selectItem(0);
        // Home then moves to the client's remaining car.
        waitFor("home on her other car", () -> shown(main) instanceof MeuVeiculo2Fragment && text(main, R.id.lblModel).equals("COROLLA XEI 2.0"));
    }

    @Test
    public void carTourConfirmsOneCarAndDropsTheOther() {
        serverCar();
        // With unverified cars, signing in lands on the car tour.
        MeuVeiculoTourActivity tour = (MeuVeiculoTourActivity) signIn("maria@exemplo.com.br", "123456");
        ViewPager pager = tour.findViewById(R.id.viewPager);
        waitFor("the cars", () -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        View first = page(pager);
        assertEquals("CIVIC EXL 2.0", text(first, R.id.lblModel));
        assertEquals("ABC1D23", text(first, R.id.txtLicensePlate));
        // A car that already has a plate shows it read-only.
        assertFalse(first.findViewById(R.id.txtLicensePlate).isEnabled());
        assertEquals("25.000", text(first, R.id.txtOdometer));
        ((EditText) first.findViewById(R.id.txtOdometer)).setText("26000");
        first.findViewById(R.id.btnNextCar).performClick();
        waitFor("the second car", () -> pager.getCurrentItem() == 1);
        View second = page(pager);
        assertEquals("COROLLA XEI 2.0", text(second, R.id.lblModel));
        ((Switch) second.findViewById(R.id.swIsMine)).setChecked(false);
        second.findViewById(R.id.btnNextCar).performClick();
        waitFor("the tour done", tour::isFinishing);

        // Finishing the tour starts the main screen and clears the car_tour_started preference.
        assertEquals(MainActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Config.getPreferencesString("car_tour_started", tour));
        assertEquals("26000", str(remote("cars", 1), "odometer"));
        assertEquals("0", str(remote("cars", 2), "active"));
        // Only the confirmed car is left locally, now verified with its new km.
        assertEquals("26000", db("SELECT odometer FROM cars WHERE server_id = 1 AND verified = 1"));
        assertEquals("1", db("SELECT COUNT(*) FROM cars"));
    }

    @Test
    public void offlineTheTourKeepsTheCarAndCarScreensShowTheError() {
        MeuVeiculoTourActivity tour = (MeuVeiculoTourActivity) signIn("maria@exemplo.com.br", "123456");
        ViewPager pager = tour.findViewById(R.id.viewPager);
        waitFor("the car", () -> pager.getAdapter() != null);
        // The server address is made unreachable after the tour has loaded its car.
        Config.setUrlServidor("http://127.0.0.1:1/");
        page(pager).findViewById(R.id.btnNextCar).performClick();
        drainTasks();
        assertFalse(tour.isFinishing());
        // The failed confirmation keeps the tour open and shows the cannot-save toast.
        assertEquals(string(R.string.nao_foi_possivel_salvar_seus_dados), ShadowToast.getTextOfLatestToast());

        // three days later, still offline: the group's settings cannot be refreshed
        Config.savePreferencesString("groupCompanylastupdate", "01/01/2020 00:00:00", tour);
        long carId = Long.parseLong(db("SELECT _id FROM cars WHERE server_id = 1"));
        for (Intent screen : new Intent[]{new Intent(tour, MeuVeiculoTourActivity.class), new Intent(tour, MeuCarroAddActivity.class),
                new Intent(tour, MeuCarroDetailActivity.class).putExtra("carId", carId)}) {
            // The toast is reset before each screen, so the message must come from that screen.
            ShadowToast.reset();
            open(screen);
            drainTasks();
            assertEquals(string(R.string.erro_ao_carregar_dados), ShadowToast.getTextOfLatestToast());
        }

        // With the server back, the tour can confirm the car and mark it verified locally.
        Config.setUrlServidor(server.url());
        confirmTour(tour);
        assertEquals("1", db("SELECT verified FROM cars WHERE server_id = 1"));
    }

    @Test
    public void carTourPlateTypedOnTheFirstCarSwitchesItsOwnKeyboard() {
        serverCar();
        // An empty plate on the first car makes its plate field editable.
        remote("cars", 1).addProperty("license_plate", "");
        MeuVeiculoTourActivity tour = (MeuVeiculoTourActivity) signIn("maria@exemplo.com.br", "123456");
        ViewPager pager = tour.findViewById(R.id.viewPager);
        waitFor("both cars", () -> pager.getAdapter() != null && pager.getChildCount() == 2);
        EditText plate = page(pager).findViewById(R.id.txtLicensePlate);
        plate.setText("ABC");
        assertEquals("ABC-", plate.getText().toString());
        // After three letters the field adds the dash and switches to a numeric keyboard for the
        // rest of the plate.
        assertEquals(InputType.TYPE_CLASS_NUMBER, plate.getInputType());
    }

    @Test
    public void revisionsListTheChosenCarsEvents() {
        MainActivity main = openHome();
        // Drawer position 4 opens the revisions screen.
        main.selectItem(4);
        waitFor("the revisions screen", () -> shown(main) instanceof RevisoesFragment);
        Spinner cars = main.findViewById(R.id.placa_spinner);
        // The car spinner shows the plate and the model joined by a space.
        assertEquals("ABC1D23 CIVIC EXL 2.0", cars.getSelectedItem());
        ListView list = main.findViewById(R.id.revisoes_ListView);
        waitFor("the revisions", () -> list.getAdapter().getCount() == 1);
        View revision = list.getAdapter().getView(0, null, list);
        assertEquals("Revisão de 20.000 km", text(revision, R.id.revisoes_descricao_TextView));
        // Each revision row shows its description and its date and time.
        assertEquals("10/03/2024 09:00", text(revision, R.id.revisoes_data_TextView));
    }
}
