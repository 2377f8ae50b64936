/*
 * Drives the app's account screens under Robolectric against the base class's server, whose tables
 * a test seeds and whose request log it reads. Each test types into fields and clicks buttons
 * through shared helpers. It then checks which activity was started next, what the server's rows
 * now hold, and how many rows the local SQLite tables keep. Screens do their network and database
 * work in AsyncTask background tasks, so checks wait with waitFor. The task pool is also drained
 * after every test, so no task finishes inside the next test.
 */
package com.br.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.main_app.R;
import com.br.belreren.util.PreferenceUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

/** Start-up routing, sign up, sign in, password recovery and the profile without CPF. */
public class AccountJobsTest extends AppTestBase {

    // ------------------------------------------------------------------ helpers

    /** Waits until the screens' background tasks have ended (here, not in the next test). */
    @After
    public void tasksDone() {
        // AsyncTask.THREAD_POOL_EXECUTOR is declared as an Executor but is a ThreadPoolExecutor,
        // and that class exposes the active count and the queue read below.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both conditions are needed: a task still queued has no thread yet, so the active count
        // alone could reach zero too early.
        waitFor("the background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    private static Context ctx() {
        // The Robolectric application context, used to open the database helper and passed to the
        // Config calls.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Counts rows through a new helper on the app's own database. A null where counts every row.
     * The where text is pasted into the SQL as is, so callers pass literal conditions such as a
     * plate compared with a quoted string.
     */
    private static int count(String table, String where) {
        SQLiteDatabase db = new MyAppDbHelper(ctx()).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), null)) {
            // COUNT(*) always yields exactly one row, so moving to it cannot fail and column 0
            // holds the count.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Reads a TextView's current text; for masked fields this is the formatted text, e.g. the CPF
     * with its dots and dash.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the error text set on the field, or null when none is set; assertNotNull on the
     * e-mail field relies on this.
     */
    private static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    /** Waits for a message dialog (not the progress one) and returns its text. */
    private static String dialogMessage() {
        // The wait keeps going while the latest dialog is not an androidx AlertDialog or is not
        // yet showing, so it ends only on a visible message dialog.
        waitFor("a message", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The message is read from the standard android.R.id.message view, where AlertDialog puts
        // its text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Finds the server's client row by e-mail with a linear scan, returning null when no row has
     * that e-mail.
     */
    private JsonObject serverClient(String email) {
        for (JsonObject c : server.table("clients")) {
            if (c.get("email").getAsString().equals(email)) return c;
        }
        return null;
    }

    /** The launcher's activity, started as the system starts it. */
    private static MainActivity launch() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The loop above drains the intents already recorded as started, so the first intent read
        // afterwards is the one this launch starts. setup() runs create, start and resume before
        // the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Types all six sign-up fields and then presses send, so each call is one full submission.
     */
    private static void fillSignUp(SignUpActivity s, String name, String email, String cpf, String phone, String pw, String pw2) {
        type(s, R.id.signup_name_EditText, name);
        type(s, R.id.signup_email_EditText, email);
        type(s, R.id.txtCpf, cpf);
        type(s, R.id.txtPhone, phone);
        type(s, R.id.signup_password_EditText, pw);
        type(s, R.id.signup_confirm_password_EditText, pw2);
        click(s, R.id.signup_send_Button);
    }

    /** Signs in a client with a picture, a dealer and no car, and returns the main screen. */
    private MainActivity signInToMain() {
        // Seeds a second client with server id 2, a chosen company and a picture; the id later
        // appears in the menu request checked in the first test.
        server.table("clients").add(JsonParser.parseString("{\"id\":2,\"email\":\"ana@exemplo.com.br\",\"password\":\"segredo\","
                + "\"first_name\":\"Ana\",\"last_name\":\"Lima\",\"cpf_cnpj\":\"39053344705\",\"phone\":\"11912345678\","
                + "\"birth_date\":\"1990-04-10\",\"crm_id\":null,\"chosen_company_id\":101,"
                + "\"chosen_company_name\":\"AUTO JAPAN HONDA CENTRO\",\"imagem\":\"ana.png\"}").getAsJsonObject());
        // The cast holds because signing in this client opens the main screen rather than the car
        // tour.
        MainActivity m = (MainActivity) signIn("ana@exemplo.com.br", "segredo");
        // More than one adapter row means the menus have arrived behind the header row. The
        // content-frame check also waits for the first screen fragment.
        waitFor("the drawer's menus", () -> drawer(m).getAdapter().getItemCount() > 1
                && m.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        return m;
    }

    /**
     * The drawer's list: position 0 is the header and position n is the n-th menu, so 14 menus
     * give 15 rows.
     */
    private static RecyclerView drawer(MainActivity m) {
        return m.findViewById(R.id.RecyclerView);
    }

    /**
     * Runs any pending fragment commits first, so a fragment just shown by selectItem or by Back
     * is found in the frame.
     */
    private static Fragment content(MainActivity m) {
        m.getFragmentManager().executePendingTransactions();
        return m.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The toolbar title, which the tests compare with the opened menu's name.
     */
    private static String title(MainActivity m) {
        return ((androidx.appcompat.widget.Toolbar) m.findViewById(R.id.tool_bar)).getTitle().toString();
    }

    /** Opens the drawer and taps its row at the position (0 = header), as a finger would. */
    private static void tapDrawerRow(MainActivity m, int position) {
        ((DrawerLayout) m.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        // Measuring the list at its current size and laying it out makes the RecyclerView bind its
        // visible rows now. Without this, findViewHolderForAdapterPosition returns null for a row
        // that has not been laid out.
        RecyclerView rv = drawer(m);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        // The tap lands at the row's centre, e.g. a row with top 100 and height 60 is hit at y =
        // 130.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and then an up at the same point, 50 ms apart, reach the list through normal
        // touch dispatch as a tap, so the row's own touch handling runs.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // ------------------------------------------------------------------ job 1: start-up and main screen

    @Test
    public void startUpShowsMainScreenWithDrawerAndBackGoesHome() {
        // This first menu's display name becomes the home title, which is checked after Back
        // below.
        server.table("menus").get(0).addProperty("display_name", "Página inicial");
        MainActivity m = signInToMain();
        // The menu list is requested with the client's server id 2, and the image named in the
        // client's row is fetched.
        assertTrue(server.log().contains("GET /gestor_web/menus/retornaLista/2 {}"));
        assertTrue(server.log().contains("GET /gestor_web/img/th_ana.png {}"));
        // All 14 menus the server lists are stored locally.
        assertEquals(14, count("menus", null));

        // header: name, e-mail and picture; then one row per menu
        RecyclerView rv = drawer(m);
        // 15 rows: the header plus one per stored menu, 1 + 14.
        assertEquals(15, rv.getAdapter().getItemCount());
        // The tap opens the menu at drawer row 2. It also lays the list out, which the header
        // lookup just below depends on.
        tapDrawerRow(m, 2);
        View header = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ana Lima", ((TextView) header.findViewById(R.id.name)).getText().toString());
        assertEquals("ana@exemplo.com.br", ((TextView) header.findViewById(R.id.email)).getText().toString());
        android.graphics.drawable.Drawable picture = ((android.widget.ImageView) header.findViewById(R.id.circleView)).getDrawable();
        // The header's bitmap must match, pixel for pixel, the picture decoded from the stored
        // profile string.
        assertTrue(((android.graphics.drawable.BitmapDrawable) picture).getBitmap().sameAs(Config.getPic(Config.getProfileString(ctx()))));
        View row = rv.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Meus Veículos", ((TextView) row.findViewById(R.id.rowText)).getText().toString());

        // the tap on "Meus Veículos" opened its screen; Back goes home, then leaves
        assertTrue(content(m) instanceof MeuCarroFragment);
        assertEquals("Meus Veículos", title(m));
        // Lets the opened screen's tasks end before Back replaces it.
        tasksDone();
        m.onBackPressed();
        // The first Back returns to the home fragment instead of leaving the app.
        assertTrue(content(m) instanceof MeuVeiculo2Fragment);
        assertEquals("Página inicial", title(m));
        assertFalse(m.isFinishing());
        // Back on the home screen finishes the activity.
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void startUpRoutesByTheStoredSession() {
        // no session: the welcome screen
        MainActivity m = launch();
        // With no stored session, the main activity finishes at once and starts the welcome
        // screen.
        assertTrue(m.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), nextStarted(m).getComponent().getClassName());

        // a session whose car tour is pending: the car tour
        signIn("maria@exemplo.com.br", "123456");
        // Signing in this client, whose account has a car, marks the car tour as started, so the
        // next launch goes to the tour.
        assertEquals("1", PreferenceUtil.getString("car_tour_started"));
        m = launch();
        assertTrue(m.isFinishing());
        assertEquals(MeuVeiculoTourActivity.class.getName(), nextStarted(m).getComponent().getClassName());

        // a session without the "updated" mark: logged out, then sign up again
        PreferenceUtil.saveString("updated", "");
        // An empty "updated" value makes start-up sign out: the local users and cars tables are
        // emptied and the sign-up screen opens.
        m = launch();
        assertTrue(m.isFinishing());
        assertEquals(SignUpActivity.class.getName(), nextStarted(m).getComponent().getClassName());
        assertEquals(0, count("users", null));
        assertEquals(0, count("cars", null));
    }

    @Test
    public void menuNamesOpenTheirScreensAndUrlItemsTheWebOrTheBrowser() {
        // an item whose icon has no dot, opened in the browser
        server.table("menus").add(JsonParser.parseString("{\"ordem\":15,\"name\":\"Blog\",\"display_name\":\"Blog\","
                + "\"url\":\"https://example.com/blog\",\"icon\":\"ic_blog\",\"abre_navegador_externo\":\"true\"}").getAsJsonObject());
        // "Vender meu veículo" stored before "Negociar um veículo": listed right after it all the same
        server.table("menus").get(5).addProperty("ordem", 7);
        // With these two ordem values swapped, the positions asserted below hold only if the list
        // is ordered by ordem rather than by the server's row order.
        server.table("menus").get(6).addProperty("ordem", 6);
        MainActivity m = signInToMain();
        // 15 = the 14 seeded menus plus the added Blog entry.
        assertEquals(15, count("menus", null));

        // Each menu name is paired with the fragment class its selection must show. Ofertas comes
        // last, so its fragment is still on screen for the URL check after the loop.
        Object[][] screens = {{"Meus Veículos", MeuCarroFragment.class}, {"Agendamento", AgendamentoFragment.class},
                {"Revisões", RevisoesFragment.class}, {"Pesquisas", PesquisasFragment.class},
                {"Negociar um veículo", NegociarVeiculoFragment.class}, {"Vender meu veículo", SellMyVehicleFragment.class},
                {"Minha concessionária", ConcessionariaFragment.class}, {"Fale conosco", ContatoFragment.class},
                {"Whatsapp", WhatsappFragment.class}, {"Histórico de Serviços", HistoricoServicosFragment.class},
                {"Programa de Fidelidade", PontosFidelidadeFragment.class}, {"Perfil", ConfiguracoesFragment.class},
                {"Início", MeuVeiculo2Fragment.class}, {"Ofertas", WebviewFragment.class}};
        // The stored menus in display order; menu index i sits at drawer position i + 1.
        java.util.List<com.br.belreren.model.Menu> menus = com.br.belreren.model.Menu.getList(ctx());
        assertEquals("Negociar um veículo", menus.get(5).getName());
        assertEquals("Vender meu veículo", menus.get(6).getName());
        for (Object[] s : screens) {
            int i = 0;
            while (!menus.get(i).getName().equals(s[0])) i++;
            // selectItem takes drawer positions, which count the header row, so menu i is selected
            // at i + 1.
            m.selectItem(i + 1);
            // The menu name is used as the assertion message, so a failure names the screen that
            // did not open.
            assertEquals(s[0].toString(), s[1], content(m).getClass());
            // Waits for the screen's tasks to end before the next selection replaces it.
            tasksDone();
        }
        // The web screen takes its address from the menu's url, which is passed in as the "url"
        // argument.
        assertEquals("https://example.com/ofertas", content(m).getArguments().getString("url"));
        assertEquals("Ofertas", title(m));

        // Position menus.size() is the last menu in display order, which the test expects to be
        // the Blog entry.
        m.selectItem(menus.size());
        // Other intents may have been started before it, so the loop below skips every intent
        // whose action is not ACTION_VIEW.
        Intent browser = shadowOf(m).getNextStartedActivity();
        while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction())) browser = shadowOf(m).getNextStartedActivity();
        assertNotNull(browser);
        // The item with abre_navegador_externo set to "true" opens its URL in an outside browser
        // instead of the web screen.
        assertEquals("https://example.com/blog", browser.getDataString());
    }

    @Test
    public void leavingBeforeTheMenuArrivesThenComingBackShowsHome() {
        signInToMain();
        // Emptying the stored menus forces the new activity to fetch them again.
        com.br.belreren.model.Menu.clear(ctx());
        // Background tasks are held from here on, so the menu cannot arrive while the activity is
        // in the foreground.
        java.util.concurrent.CountDownLatch hold = holdTasks();
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is paused, has its state saved and is stopped before the held tasks are
        // released, so the menu arrives while it is stopped.
        c.pause().saveInstanceState(new android.os.Bundle()).stop();
        hold.countDown();
        // Lets the released work finish before the activity comes back.
        drainTasks();
        c.start().resume();
        // After coming back to the foreground, the screen must still end on the home fragment.
        waitFor("the home screen", () -> content(c.get()) instanceof MeuVeiculo2Fragment);
    }

    /** A database left by version 105: the upgrade's 106, 110 and 120 steps create tables that later steps alter. */
    @Test
    public void startUpUpgradesTheDatabaseOfAnOlderVersion() {
        // Opens the app's database file directly, without the helper, so no create or upgrade step
        // runs while the old tables are written.
        SQLiteDatabase old = ctx().openOrCreateDatabase("MyApp.db", 0, null);
        for (String t : new String[] {
                "cars (_id INTEGER PRIMARY KEY,license_plate TEXT,model TEXT,marca TEXT,color TEXT,odometer TEXT,picture TEXT,ano_fabricacao TEXT,ano_modelo TEXT,server_id INTEGER,created TEXT,modified TEXT)",
                "users (_id INTEGER PRIMARY KEY,first_name TEXT,last_name TEXT,email TEXT,cpf_cnpj TEXT,birth_date TEXT,password TEXT,picture TEXT,server_id INTEGER,created TEXT,modified TEXT)",
                "events (_id INTEGER PRIMARY KEY,car_id INTEGER,car_license_plate TEXT,date_picked TEXT,description TEXT,status TEXT,confirmed TEXT,server_id INTEGER,crm_id INTEGER,send_copy TEXT,company_id INTEGER,empresa_id INTEGER,date_confirmed TEXT,created TEXT,modified TEXT)",
                "tweets (_id INTEGER PRIMARY KEY,tweet_id INTEGER,screen_name TEXT,user_name TEXT,created_at TEXT,content TEXT,profile_image_url TEXT,media_url TEXT,created TEXT,modified TEXT)",
                "companies (_id INTEGER PRIMARY KEY,company_id INTEGER,name TEXT,city TEXT,phone TEXT,address TEXT,bairro TEXT,lat TEXT,lng TEXT,empresa_id INTEGER,work_hours TEXT,created TEXT,modified TEXT,marca_bandeira TEXT,url_revisoes TEXT)",
                "marcas (_id INTEGER PRIMARY KEY,descricao TEXT,created TEXT,modified TEXT)",
                "companies_marcas (_id INTEGER PRIMARY KEY,empresa_id INTEGER,descricao TEXT,created TEXT,modified TEXT)",
                "propostas (_id INTEGER PRIMARY KEY,objetivo TEXT,marca TEXT,modelo TEXT,informacoes_adicionais TEXT,client_id INTEGER,empresa_id INTEGER,empresa TEXT,server_id INTEGER,crm_id INTEGER,created TEXT,modified TEXT)",
                "routines (_id INTEGER PRIMARY KEY,name TEXT,date_verified TEXT,car_id INTEGER,client_id INTEGER)"}) {
            // Each string holds a table name followed by its column list, so CREATE TABLE receives
            // a complete definition.
            old.execSQL("CREATE TABLE " + t);
        }
        // With the stored version at 105, the helper's first open runs its upgrade steps from 105
        // up to DATABASE_VERSION.
        old.setVersion(105);
        // Closing releases the file so the app's helper can open it on its own.
        old.close();
        signInToMain();
        // The upgraded database still takes all 14 menus.
        assertEquals(14, count("menus", null));
        // After the upgrade, the file reports the helper's current version.
        assertEquals(MyAppDbHelper.DATABASE_VERSION, new MyAppDbHelper(ctx()).getReadableDatabase().getVersion());
    }

    // ------------------------------------------------------------------ job 2: sign up

    @Test
    public void signUpFromWelcomeOpensMainOrTheCarTour() {
        // With no session, the launch starts the welcome screen, which open builds and runs.
        WelcomeActivity w = open(nextStarted(launch()));
        click(w, R.id.welcome_singUpButton);
        SignUpActivity s = open(nextStarted(w));
        // The three-word name is split at its first space: the server gets the last two words as
        // last_name, while the app keeps the whole name as the user name.
        fillSignUp(s, "Ana Maria Lima", "ana@exemplo.com.br", "39053344705", "11912345678", "segredo", "segredo");
        assertEquals(MainActivity.class.getName(), nextStarted(s).getComponent().getClassName());

        JsonObject c = serverClient("ana@exemplo.com.br");
        assertEquals("39053344705", c.get("cpf_cnpj").getAsString());
        assertEquals("11912345678", c.get("phone").getAsString());
        assertEquals("Maria Lima", c.get("last_name").getAsString());
        assertEquals(1, count("users", "cpf_cnpj = '39053344705'"));
        // The server's new client id becomes the locally stored user id.
        assertEquals(c.get("id").getAsString(), Config.getServerUserId(ctx()));
        assertEquals("Ana Maria Lima", Config.getUserName(ctx()));

        // a CPF the CRM knows brings its car: the car tour
        s = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The CRM knows this CPF and returns a car with it, so this sign-up ends in the car tour
        // instead of the main screen.
        fillSignUp(s, "Bruno Alves", "bruno@exemplo.com.br", "11144477735", "11912345678", "segredo", "segredo");
        assertEquals(MeuVeiculoTourActivity.class.getName(), nextStarted(s).getComponent().getClassName());
        // After two sign-ups only one local user row remains, and the CRM car is stored under its
        // plate.
        assertEquals(1, count("users", null));
        assertEquals(1, count("cars", "license_plate = 'FGH4J56'"));
        assertEquals("1", PreferenceUtil.getString("car_tour_started"));
    }

    @Test
    public void signUpFacebookButtonStartsTheFacebookLogin() {
        SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        View fb = s.findViewById(R.id.login_button);
        // The button must be visible on screen, not only present in the layout, before it is
        // clicked.
        assertTrue(fb.isShown());
        fb.performClick();
        // Clicking starts the activity of the Facebook login library.
        assertEquals("com.facebook.FacebookActivity", shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpChecksItsFieldsBeforeSending() {
        SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Every field is empty and the confirmation does not match, so every check fails on one
        // submission.
        fillSignUp(s, "", "", "", "", "", "x");
        assertEquals(s.getString(R.string.signup_name_EditTextError), error(s, R.id.signup_name_EditText).toString());
        assertNotNull(error(s, R.id.signup_email_EditText));
        // An empty CPF gets the invalid-CPF error, while an empty phone gets the required-field
        // error.
        assertEquals(s.getString(R.string.cpf_invalido), error(s, R.id.txtCpf).toString());
        assertEquals(s.getString(R.string.campo_obrigatorio), error(s, R.id.txtPhone).toString());
        assertEquals(s.getString(R.string.password_dont_matchError), error(s, R.id.signup_confirm_password_EditText).toString());

        // a bad CPF and a short phone
        fillSignUp(s, "Ana Lima", "ana@exemplo.com.br", "52998224724", "1191234", "segredo", "segredo");
        // The CPF field formats its 11 digits with the CPF mask, giving 529.982.247-24.
        assertEquals("529.982.247-24", text(s, R.id.txtCpf));
        assertEquals(s.getString(R.string.cpf_invalido), error(s, R.id.txtCpf).toString());
        // A 7-digit phone is refused as invalid rather than as missing.
        assertEquals(s.getString(R.string.telefone_invalido), error(s, R.id.txtPhone).toString());

        // the CNPJ switch: its hint and mask, a bad CNPJ
        click(s, R.id.radio_cnpj);
        // Choosing CNPJ changes the field's hint to "CNPJ".
        assertEquals("CNPJ", ((com.google.android.material.textfield.TextInputLayout) s.findViewById(R.id.il_cpf)).getHint().toString());
        fillSignUp(s, "Oficina Lima", "oficina@exemplo.com.br", "11222333000180", "1133334444", "segredo", "segredo");
        // Under the CNPJ mask, the 14 digits become 11.222.333/0001-80.
        assertEquals("11.222.333/0001-80", text(s, R.id.txtCpf));
        assertEquals(s.getString(R.string.cnpj_invalido), error(s, R.id.txtCpf).toString());
        // The checks stopped every submission so far, so no sign-up request reached the server.
        assertFalse(server.log().stream().anyMatch(l -> l.contains("clients/add3")));

        // a good CNPJ goes; the server refuses an e-mail already taken
        fillSignUp(s, "Oficina Lima", "maria@exemplo.com.br", "11222333000181", "1133334444", "segredo", "segredo");
        // The toast text must match exactly, trailing space included.
        waitFor("the server's refusal", () -> "E-mail já cadastrado ".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After the refusal the screen stays open and no user is stored locally.
        assertFalse(s.isFinishing());
        assertEquals(0, count("users", null));
    }

    // ------------------------------------------------------------------ job 3: sign in

    @Test
    public void signInWithRightAndWrongPasswordAndForgotPassword() {
        WelcomeActivity w = open(nextStarted(launch()));
        click(w, R.id.welcome_signInButton);
        SignInActivity in = open(nextStarted(w));
        // The login field takes a CPF typed with its mask.
        type(in, R.id.txtLogin, "529.982.247-25");
        type(in, R.id.txtSenha, "errada");
        click(in, R.id.btnEntrar);
        // A wrong password shows this dialog and stores no user.
        assertEquals("Login ou senha inválidos", dialogMessage());
        assertEquals(0, count("users", null));
        // The forgot-password link starts the recovery screen while sign-in stays open, so the
        // same screen is used again below.
        click(in, R.id.lblEsqueciSenha);
        assertEquals(RecuperaSenhaActivity.class.getName(), nextStarted(in).getComponent().getClassName());

        // Only the password is retyped; the CPF typed above is still in the login field.
        type(in, R.id.txtSenha, "123456");
        click(in, R.id.btnEntrar);
        // This account has a car, so sign-in ends in the car tour.
        assertEquals(MeuVeiculoTourActivity.class.getName(), nextStarted(in).getComponent().getClassName());
        // The CPF resolves to the account whose e-mail and server id 1 are now stored locally,
        // together with that account's car.
        assertEquals(1, count("users", "email = 'maria@exemplo.com.br' AND server_id = 1"));
        assertEquals(1, count("cars", "license_plate = 'ABC1D23'"));
        assertEquals("1", Config.getServerUserId(ctx()));
    }

    // ------------------------------------------------------------------ job 4: password recovery

    private ValidaCodigoActivity requestCode() {
        // Sends a recovery request with a CPF and an e-mail, then opens the code screen that the
        // request starts.
        RecuperaSenhaActivity r = Robolectric.buildActivity(RecuperaSenhaActivity.class).setup().get();
        type(r, R.id.txtCpf, "52998224725");
        type(r, R.id.txtEmail, "maria@exemplo.com.br");
        click(r, R.id.btnSend);
        return open(nextStarted(r));
    }

    /**
     * The server logs each code it issues. The last matching line holds the latest code, and the
     * code is the text after that line's last space, e.g. a line ending ": 123456" gives "123456".
     */
    private String codeFromLog() {
        String line = null;
        for (String l : server.log()) if (l.startsWith("recover code for maria@exemplo.com.br: ")) line = l;
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    @Test
    public void passwordRecoveryWithTheCodeThenSignInWithTheNewPassword() {
        SignInActivity in = Robolectric.buildActivity(SignInActivity.class).setup().get();
        click(in, R.id.lblEsqueciSenha);
        RecuperaSenhaActivity r = open(nextStarted(in));
        type(r, R.id.txtCpf, "52998224725");
        type(r, R.id.txtEmail, "maria@exemplo.com.br");
        click(r, R.id.btnSend);
        ValidaCodigoActivity v = open(nextStarted(r));
        String code = codeFromLog();

        // Picks a code that surely differs from the real one: "000001" when the real code is
        // "000000", and "000000" otherwise.
        type(v, R.id.txtCodigo, code.equals("000000") ? "000001" : "000000");
        click(v, R.id.btnValidaCodigo);
        assertEquals("Código inválido", dialogMessage());

        // The real code opens the screen for choosing a new password.
        type(v, R.id.txtCodigo, code);
        click(v, R.id.btnValidaCodigo);
        AlteraSenhaActivity a = open(nextStarted(v));
        type(a, R.id.txtSenha, "novaSenha");
        type(a, R.id.txtConfirmaSenha, "novaSenha");
        click(a, R.id.btnAlteraSenha);
        // Changing the password returns to sign-in and updates the server's row for the account.
        assertEquals(SignInActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals("novaSenha", serverClient("maria@exemplo.com.br").get("password").getAsString());

        // The new password now signs in, and this account goes on to the car tour.
        assertEquals(MeuVeiculoTourActivity.class, signIn("maria@exemplo.com.br", "novaSenha").getClass());
    }

    @Test
    public void passwordRecoveryRefusesAnExpiredCode() {
        // on the server: a code older than its life
        ValidaCodigoActivity v = requestCode();
        // Setting each stored code's time to 0 makes it far older than its lifetime, so even the
        // right code is refused as expired.
        for (JsonObject k : server.table("reset_codes")) k.addProperty("time", 0L);
        type(v, R.id.txtCodigo, codeFromLog());
        click(v, R.id.btnValidaCodigo);
        assertEquals("Código expirado", dialogMessage());

        // on the phone: 180 s after the request the button gives up
        String old = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 200000));
        // The saved request time is 200 000 ms (200 s) ago, past the 180 s limit, written in the
        // same dd/MM/yyyy HH:mm:ss form.
        Config.savePreferencesString(Util.PASSWORD_REQUEST_DATE, old, ctx());
        ValidaCodigoActivity late = Robolectric.buildActivity(ValidaCodigoActivity.class).setup().get();
        // A new code screen checks that saved time by itself, so its button is disabled and shows
        // the expired text without any click.
        waitFor("the expiry", () -> !late.findViewById(R.id.btnValidaCodigo).isEnabled());
        assertEquals(late.getString(R.string.codigo_expirado), text(late, R.id.btnValidaCodigo));
    }

    // ------------------------------------------------------------------ job 5: profile without CPF

    @Test
    public void profileWithoutCpfIsCompletedThenTheMainScreenOpens() {
        // A client with an empty CPF and phone, no birth date and no chosen company.
        server.table("clients").add(JsonParser.parseString("{\"id\":2,\"email\":\"joao@exemplo.com.br\",\"password\":\"abcdef\","
                + "\"first_name\":\"João\",\"last_name\":\"Reis\",\"cpf_cnpj\":\"\",\"phone\":\"\",\"birth_date\":null,"
                + "\"crm_id\":null,\"chosen_company_id\":null,\"chosen_company_name\":null}").getAsJsonObject());
        // Signing in a client without a CPF opens the profile-completion screen instead of the
        // main screen.
        Activity p = signIn("joao@exemplo.com.br", "abcdef");
        assertTrue(p instanceof ProfileIncomplete);
        assertEquals(p.getString(R.string.complete_seu_cadastro),
                ((androidx.appcompat.widget.Toolbar) p.findViewById(R.id.tool_bar)).getTitle().toString());
        // The completed-profile view stays hidden while the profile is still incomplete.
        assertEquals(View.GONE, p.findViewById(R.id.viewProfileComplete).getVisibility());

        type(p, R.id.txtCpf, "39053344705");
        type(p, R.id.txtPhone, "21987654321");
        type(p, R.id.txtDataNascimento, "10/04/1990");
        // Saving is a toolbar menu action, not a button.
        shadowOf(p).clickMenuItem(R.id.action_save);
        // A successful save opens the main screen.
        MainActivity m = open(nextStarted(p));

        JsonObject c = serverClient("joao@exemplo.com.br");
        assertEquals("39053344705", c.get("cpf_cnpj").getAsString());
        // The local user is stored with the new CPF and the server id 2.
        assertEquals(1, count("users", "cpf_cnpj = '39053344705' AND server_id = 2"));
        // The main screen loads its menus in the background, so the test waits for the home
        // fragment.
        waitFor("the main screen", () -> content(m) instanceof MeuVeiculo2Fragment);
        assertFalse(m.isFinishing());
    }
}
