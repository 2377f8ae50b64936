/*
 * Robolectric tests of the profile screen and of two menu entries that hold addresses, all reached
 * after the seed client signs in. profile() opens menu item 13 and waits for its fields. The tests
 * read and edit the fields, save them to the test server and then check its client record, the
 * local client and the stored cars. Other tests cover field checks and a server rejection, the
 * photo from the gallery and the camera, the dealer spinner, the tour reset, and a logout that
 * empties local tables, preferences and files. field, rows, confirm and picture are shared helpers
 * for reading views, counting table rows, accepting dialogs and writing image files.
 */
package com.br.belreren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.br.belreren.main_app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

public class ProfileJobsTest extends MainScreenTestBase {

    static MainActivity profile(MainActivity main) {
        // Menu position 13 is the profile; the name field appearing marks it as loaded.
        main.selectItem(13);
        waitFor("the profile", () -> main.findViewById(R.id.txtNome) != null);
        return main;
    }

    static String field(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static long rows(MainActivity main, String table) {
        // A new helper is opened per call and closed in finally, even when the count throws.
        SQLiteDatabase db = new MyAppDbHelper(main).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void editTheProfileAndSaveItWithTheCarSyncThatFollows() {
        MainActivity main = profile(mainScreen());
        assertEquals("Maria", field(main, R.id.txtNome));
        assertEquals("Souza", field(main, R.id.txtSobrenome));
        // Dates are shown as dd/MM/yyyy.
        assertEquals("10/04/1985", field(main, R.id.txtDataNascimento));
        assertEquals("maria@exemplo.com.br", field(main, R.id.txtEmail));
        assertEquals("52998224725", field(main, R.id.txtCpf));
        // The CPF is shown but cannot be edited.
        assertFalse(main.findViewById(R.id.txtCpf).isEnabled());
        assertEquals("(11) 9876 54321", field(main, R.id.txtPhone));
        assertEquals("Versão 1.35.15", field(main, R.id.txtVersao));

        type(main, R.id.txtNome, "Maria Clara");
        // Focus alone opens the date picker, with no click.
        main.findViewById(R.id.txtDataNascimento).requestFocus();
        waitFor("the date picker", () -> main.getFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        assertEquals(1985, picker.getDatePicker().getYear());
        // DatePicker months start at zero, so April shows as 3.
        assertEquals(3, picker.getDatePicker().getMonth());
        assertEquals(10, picker.getDatePicker().getDayOfMonth());
        // Year 1990, month index 2 (March), day 5, which the field shows as 05/03/1990.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the picker's callback write the date into the field.
        ShadowLooper.idleMainLooper();
        assertEquals("05/03/1990", field(main, R.id.txtDataNascimento));

        // A car added to her account elsewhere comes back with the saved profile.
        JsonObject corolla = server.table("crm_cars").get(0).deepCopy();
        // The CRM car, without its CPF and given client 1 and id 2, becomes a second server car
        // for her account.
        corolla.remove("cpf_cnpj");
        corolla.addProperty("client_id", 1);
        corolla.addProperty("id", 2);
        server.table("cars").add(corolla);
        // Saving shows "Dados salvos" and then opens the car tour, whose sync brings the new car
        // down.
        shadowOf(main).clickMenuItem(R.id.action_save);
        Intent tour = nextStarted(main);
        assertEquals(MeuVeiculoTourActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals("Dados salvos", ShadowToast.getTextOfLatestToast());

        JsonObject maria = server.table("clients").get(0);
        assertEquals("Maria Clara", maria.get("first_name").getAsString());
        assertEquals("05/03/1990", maria.get("birth_date").getAsString());
        assertEquals("(11) 9876 54321", maria.get("phone").getAsString());
        ModelClient client = new ModelClient();
        client.setContext(main);
        // Reloads the client from local storage to prove the save reached it, not only the server.
        client.getDefaultClient();
        assertEquals("Maria Clara", client.getFirst_name());
        assertEquals("05/03/1990", client.getBirth_date());
        assertEquals(Long.valueOf(7001), client.getCrmId());
        // The stored user name joins first and last name with a space.
        assertEquals("Maria Clara Souza", Config.getUserName(main));
        // Each server car is stored once: the one she had is matched by its plate.
        assertEquals(2, ModelCar.getAllCars(main).size());
    }

    @Test
    public void theProfileChecksItsFieldsAndShowsTheServersObjection() {
        MainActivity main = profile(mainScreen());
        type(main, R.id.txtNome, "");
        type(main, R.id.txtPhone, "(11) 9876");
        type(main, R.id.txtDataNascimento, "");
        // One save attempt flags every bad field at once: empty name, short phone and empty date.
        shadowOf(main).clickMenuItem(R.id.action_save);
        assertEquals("Campo obrigatório", ((EditText) main.findViewById(R.id.txtNome)).getError().toString());
        assertEquals("Telefone inválido", ((EditText) main.findViewById(R.id.txtPhone)).getError().toString());
        assertEquals("Campo obrigatório", ((EditText) main.findViewById(R.id.txtDataNascimento)).getError().toString());
        type(main, R.id.txtPhone, "");
        shadowOf(main).clickMenuItem(R.id.action_save);
        // An empty phone gets the required-field error rather than the invalid-phone one.
        assertEquals("Campo obrigatório", ((EditText) main.findViewById(R.id.txtPhone)).getError().toString());
        // Nothing reaches the server while any field fails its check.
        assertFalse(server.log().stream().anyMatch(l -> l.contains("clients/edit2")));

        // A second client already owns the e-mail the profile will try to take.
        JsonObject other = server.table("clients").get(0).deepCopy();
        other.addProperty("id", 2);
        other.addProperty("email", "ana@exemplo.com.br");
        other.addProperty("cpf_cnpj", "11144477735");
        server.table("clients").add(other);
        type(main, R.id.txtNome, "Maria");
        type(main, R.id.txtPhone, "11987654321");
        type(main, R.id.txtDataNascimento, "10/04/1985");
        type(main, R.id.txtEmail, "ana@exemplo.com.br");
        shadowOf(main).clickMenuItem(R.id.action_save);
        // The server's objection reaches the user as a toast.
        waitFor("the server's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("E-mail já cadastrado"));
        // The rejected save leaves the first client's e-mail unchanged.
        assertEquals("maria@exemplo.com.br", server.table("clients").get(0).get("email").getAsString());
    }

    static File picture(File dir, String name) throws IOException {
        File f = new File(dir, name);
        // Writes an 8x8 RGB JPEG with the desktop ImageIO API, so the app has a real image file to
        // read and upload.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    @Test
    public void changeThePhotoFromTheGalleryAndTheCamera() throws IOException {
        MainActivity main = profile(mainScreen());
        // The permission request is dismissed first: its result arrives empty.
        click(main, R.id.configuracoes_profile_picture);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_open_gallery, 0);
        // The started request is answered as cancelled with no data, which makes the app ask for
        // the photo permission again.
        shadowOf(main).receiveResult(nextStarted(main), android.app.Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.precisamos_de_permissao_para_acessar_as_fotos), ShadowToast.getTextOfLatestToast());
        // With the permission granted, the next try goes straight to the gallery.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File chosen = picture(main.getCacheDir(), "praia.jpg");
        Uri uri = Uri.parse("content://galeria/7");
        // The fake cursor answers any column with the chosen file's path, so the content address
        // resolves to that file.
        shadowOf(main.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return chosen.getPath(); }
            @Override public void close() { }
        });
        click(main, R.id.configuracoes_profile_picture);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_open_gallery, 0);
        Intent gallery = nextStarted(main);
        // The gallery is opened through a chooser whose EXTRA_INTENT is the ACTION_PICK request.
        assertEquals(Intent.ACTION_PICK, gallery.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(main).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        JsonObject maria = server.table("clients").get(0);
        waitFor("the gallery picture sent", () -> maria.has("imagem"));
        // The uploaded size equals the source file's length, so the whole image was sent.
        assertEquals(chosen.length(), server.table("uploads").get(0).get("size").getAsLong());
        // The progress view hiding means the picture has been stored locally.
        waitFor("the picture kept", () -> main.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        String kept = Config.getProfileString(main);
        assertNotEquals(chosen.getPath(), kept);
        assertTrue(new File(kept).exists());
        ModelClient client = new ModelClient();
        client.setContext(main);
        client.getDefaultClient();
        assertEquals(kept, client.getProfilePictureLocalPath());

        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.camera";
        cameraApp.activityInfo.name = "Camera";
        cameraApp.activityInfo.applicationInfo = new ApplicationInfo();
        // A camera activity is registered so the capture intent resolves to one.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        click(main, R.id.configuracoes_profile_picture);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_take_picture, 0);
        Intent camera = nextStarted(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app records the photo's target path before starting the camera; it lies in the
        // external files folder.
        File shot = new File(Config.getProfileString(main));
        assertEquals(main.getExternalFilesDir(null), shot.getParentFile());
        // The test writes the photo at that path as a camera would.
        picture(shot.getParentFile(), shot.getName());
        // A capture result carries no data; the app reads the file it named.
        shadowOf(main).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        // The second upload is named up2.jpg on the server and becomes her picture.
        waitFor("the camera picture sent", () -> server.table("uploads").size() == 2 && maria.get("imagem").getAsString().equals("up2.jpg"));
        waitFor("the picture kept", () -> main.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        client.getDefaultClient();
        assertEquals(shot.getPath(), client.getProfilePictureLocalPath());
    }

    @Test
    public void chooseTheDealerReplayTheToursAndLogOut() {
        MainActivity main = profile(mainScreen());
        Spinner dealers = main.findViewById(R.id.agendamento_empresa_spinner);
        assertEquals("Auto Japan Honda Centro", dealers.getSelectedItem());
        // Position 2 is "Auto Japan Toyota Sul"; false selects it without animation.
        dealers.setSelection(2, false);
        JsonObject maria = server.table("clients").get(0);
        waitFor("the dealer saved", () -> maria.get("chosen_company_id").getAsString().equals("102"));
        assertEquals("Auto Japan Toyota Sul", maria.get("chosen_company_name").getAsString());
        assertEquals("102", Config.getPreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, main));
        // Two ids are kept: the dealer's, 102, and its company's, 2.
        assertEquals("2", Config.getPreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, main));

        JsonObject seen = new JsonObject();
        // A tour already seen by client 1, so the reset has something to clear.
        seen.addProperty("client_id", 1);
        seen.addProperty("tela", "contato");
        server.table("clients_tours").add(seen);
        click(main, R.id.btnTour);
        confirm();
        waitFor("the tours reset", () -> "Tour reiniciado com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the tours deletes her rows on the server.
        assertTrue(server.table("clients_tours").isEmpty());

        // Files exist before logout, so the empty folder afterwards shows they were deleted.
        assertTrue(main.getExternalFilesDir(null).list().length > 0);
        // The Facebook SDK is started by hand, as its init provider would (library providers are not merged here).
        com.facebook.FacebookSdk.sdkInitialize(main.getApplicationContext());
        click(main, R.id.configuracoes_logoutButton);
        confirm();
        Intent welcome = nextStarted(main);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout marks the client inactive on the server.
        assertEquals("0", maria.get("active").getAsString());
        for (String table : new String[]{"cars", "users", "companies", "menus", "group_company", "server_routines", "events"}) {
            // The table name is the failure message, so a failing table is named.
            assertEquals(table, 0, rows(main, table));
        }
        // All app preferences are cleared.
        assertTrue(main.getSharedPreferences(Config.appPreferences, 0).getAll().isEmpty());
        assertEquals(0, main.getExternalFilesDir(null).list().length);
    }

    @Test
    public void aMenuItemWithAnAddressOpensInsideTheAppOrInTheBrowser() {
        // Menu 13 serves as a template for a new entry at position 15 that opens in the browser.
        JsonObject outside = server.table("menus").get(13).deepCopy();
        outside.addProperty("ordem", 15);
        outside.addProperty("name", "Seminovos");
        outside.addProperty("display_name", "Seminovos");
        outside.addProperty("url", "https://example.com/seminovos");
        // The external-browser flag is stored as the string "true".
        outside.addProperty("abre_navegador_externo", "true");
        server.table("menus").add(outside);
        MainActivity main = mainScreen();
        main.selectItem(14);
        waitFor("the page", () -> main.findViewById(R.id.webview) != null);
        // Item 14 has an address and no browser flag, so it loads inside the app's web view,
        // titled with its name.
        assertEquals("https://example.com/ofertas", shadowOf((android.webkit.WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Ofertas", ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.tool_bar)).getTitle().toString());

        main.selectItem(15);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The flagged entry leaves the app with a view intent for its address.
        assertEquals("https://example.com/seminovos", browser.getDataString());
    }
}
