/*
 * Serves as the app's main screen. At launch it decides whether the user may stay here, and
 * otherwise sends them to the welcome, sign-up or vehicle-tour screen. For a signed-in user it
 * builds a toolbar and navigation drawer whose list starts from menus stored on the device and is
 * refreshed from the server on every resume. Drawer taps, the back key, the server refresh and
 * notification extras all lead into selectItem, which swaps a native fragment into content_frame,
 * loads a web page fragment, or opens a URL in another app. Background tasks register the
 * installation and fetch geo push locations, and an accepted location permission schedules a
 * repeating alarm for the location service.
 */
package com.br.belreren;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.helper.DownloadHandler;
import com.br.belreren.main_app.R;
import com.br.belreren.model.Menu;
import com.br.belreren.model.MenuManager;
import com.br.belreren.push.MyFirebaseMessagingService;
import com.br.belreren.util.PreferenceUtil;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the tour callback so that a finished tour in MeuVeiculo2Fragment opens the drawer.
 */
public class MainActivity extends AppCompatActivity implements MeuVeiculo2Fragment.OnTourCompleted {
    private static String LOG_TAG = "MAIN";
    private String NAME = "";
    private String EMAIL = "";
    private int PROFILE = R.drawable.profile_icon;
    private Toolbar toolbar;
    /**
     * Static handle to the running instance, set only after onCreate passes every redirect; the
     * drawer listener reads the profile-change flag through it.
     */
    public static Activity fa;
    private static final String TAG = "MainActivity";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static Long server_user_id;
    /**
     * Upper-case menu name taken from a notification message, or null when nothing is pending;
     * openSpecificMenu compares it with each item's upper-cased name.
     */
    private String menuToOpen;
    public long userId;
    private String mTitle = "";
    public String userName;
    public String userEmail;
    public String userCPF;
    public String carPlaca;
    public DrawerLayout Drawer;
    public ActionBarDrawerToggle mDrawerToggle;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ModelClient modelClient;
    /**
     * Set once the first item or a default screen has been shown, so later server refreshes do not
     * pull the user back to the first item.
     */
    private Boolean selectedMenuZero;

    /**
     * Handed to MyAdapter by reference, so it is cleared and refilled in place and never replaced;
     * it stays null when onCreate redirects, which onResume checks.
     */
    private List<Menu> menuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // modelClient must be loaded before loadPrefs, because loadPrefs reads its CPF.
        modelClient = new ModelClient();
        modelClient.setContext(this);
        modelClient.getDefaultClient();

        selectedMenuZero = false;

        // loadPrefs fails when the stored user id is 0 or the client has no CPF, and such users
        // are sent to the welcome screen.
        if (!loadPrefs()) {
            //Preferencia para ja tentar resgatar a tabela de instalacoes neste momento
            if(TextUtils.isEmpty(DownloadHandler.getPreferencesString("newInstallation", MainActivity.this))){
                new NewInstallation().execute();
            }

            Intent init = new Intent(MainActivity.this, WelcomeActivity.class);
            startActivity(init);
            // Each redirect finishes and returns so none of the drawer setup below runs; menuList
            // and mDrawerToggle then stay null, which onResume and onPostCreate check.
            finish();
            return;
        } else {
            // An empty "updated" flag makes a signed-in user log out of the app and of the
            // Facebook session and sign up again.
            if (PreferenceUtil.getString("updated").equals("")) {
                //mandar o usuario deslogar do sistema
                LogoutModel lm = new LogoutModel();
                lm.setContext(MainActivity.this);
                lm.logout();
                LoginManager.getInstance().logOut();

                Intent init = new Intent(MainActivity.this, SignUpActivity.class);
                startActivity(init);
                finish();
                return;
            }

            //Preferencia para ja tentar resgatar a tabela de instalacoes neste momento
            if(TextUtils.isEmpty(DownloadHandler.getPreferencesString("newInstallation", MainActivity.this))){
                new NewInstallation().execute();
            }

            //VIA TOUR
            if (!TextUtils.isEmpty(PreferenceUtil.getString("car_tour_started"))) { //N esta vazio e portanto precisa fazer o tour do carro cadastrado
                Intent thisIntent = new Intent(MainActivity.this, MeuVeiculoTourActivity.class);
                startActivity(thisIntent);
                finish();
                return;
            }

            fa = this;
            // Long.parseLong throws NumberFormatException if the stored server id is not a decimal
            // long.
            server_user_id = Long.parseLong(Config.getServerUserId(this));

            setContentView(R.layout.activity_main);

            // Configure toolbar.
            toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            // mTitle starts as the layout's toolbar title, and setTitle keeps it in step
            // afterwards.
            mTitle = toolbar.getTitle().toString();

            mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
            mRecyclerView.setHasFixedSize(true);

            menuList = new ArrayList<>();

            mAdapter = new MyAdapter(menuList, NAME, EMAIL, PROFILE, MainActivity.this, "");
            mRecyclerView.setAdapter(mAdapter);

            // Reports true only for a single tap, so the touch listener below reacts to taps and
            // lets scrolls and flings pass.
            final GestureDetector mGestureDetector = new GestureDetector(MainActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                    View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                    if (child != null && mGestureDetector.onTouchEvent(motionEvent)) {
                        Drawer.closeDrawers();
                        // A RelativeLayout child maps to position menuList.size(), which
                        // selectItem turns into the last menu item. Other rows pass their adapter
                        // position, so position 3 opens menuList index 2.
                        if (child.getClass().equals(RelativeLayout.class)) {
                            selectItem(menuList.size());
                        } else {
                            selectItem(recyclerView.getChildPosition(child));
                        }

                        return true;
                    } else {
                        return false;
                    }

                }

                @Override
                public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean b) {
                }
            });

            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);

            Drawer = (DrawerLayout) findViewById(R.id.DrawerLayout); // Drawer object Assigned to the view

            mDrawerToggle = new ActionBarDrawerToggle(this, Drawer, toolbar, R.string.drawer_open, R.string.drawer_close) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);

                    // The header row is redrawn only when another screen has flagged a profile
                    // change; the flag is reset to "0" so the redraw is not repeated on every
                    // open.
                    if (Config.profileChanged(fa)) {
                        reloadData();
                        Config.setProfileChanged(fa, "0");
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }
            };

            Drawer.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();

            // Selects the first screen only on a fresh launch that was not opened from a
            // notification. While the menu is still empty, selectItem returns at once, and
            // onResume selects the first item after filling the list.
            if (savedInstanceState == null && getIntent().getStringExtra("Notification") == null) {
                selectItem(0);
            }


            // The location prompts run only when Constants enables the location service.
            if (Constants.LOCATION_SERVICE_ENABLED) {
                showRequestRationale();
            }

            InitialRequestsTask initialRequestsTask = new InitialRequestsTask();
            initialRequestsTask.execute();


        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();

        // Notification data arrives as extras, so without extras there is nothing to route.
        if (intent.getExtras() == null) {
            return;
        }

        verifyIntentExtras(intent);
    }

    public void reloadData() {
        // Only adapter position 0 is redrawn, so a profile change refreshes that row alone.
        mAdapter.notifyItemChanged(0);
    }

    /**
     * Preference key recording that the location rationale dialog has already been shown.
     */
    private static String requestRationale = "requestRationale";

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // 31 matches the request code passed in checkLocationPermissions.
            case 31: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only the first result is checked because a single permission is requested.
                    startMyService();


                } else {
                    Log.w(LOG_TAG, "DENIED: ");
                    Toast.makeText(this, getString(R.string.precisamos_de_permissao_para_acessar_sua_localizacao), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // null when onCreate redirected to another screen and finished
        if (menuList != null) {
            reloadMenuRequired();
        }
    }

    /**
     * On the first resume with an empty list, fills it from the menus stored on the device and
     * shows the first item at once. After that it always asks the server for fresh menus with
     * forceUpdate true, and VerifyConsorcioMenu rebuilds the list from the result.
     */
    private void reloadMenuRequired(){
        //Preenche os menus pela primeira vez, se ainda nao tiver feito
        if (menuList.size() == 0) {
            menuList.clear();

            List<Menu> ml = Menu.getList(MainActivity.this);

            if (ml.size() != 0) {
                for (int i = 0; i < ml.size(); i++) {
                    menuList.add(ml.get(i));
                }

                mAdapter.notifyDataSetChanged();
                // Marks the first item as shown so the server refresh that follows does not select
                // it again.
                selectedMenuZero = true;
                selectItem(0);
            }

        }

        //Consegue os menus atualizados com o server
        VerifyConsorcioMenu vc = new VerifyConsorcioMenu(MainActivity.this, true);
        vc.execute();

    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        boolean drawerOpen = Drawer.isDrawerOpen(mRecyclerView);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;

        // Returns false for any item the drawer toggle does not handle.
        return false;
    }

    @Override
    public void onBackPressed() {
        finishThisActivity();
    }


    /**
     * Back returns to the first menu item. The activity finishes only when the menu is empty or
     * the title already equals the first item's display name.
     */
    private void finishThisActivity() {
        if (menuList.size() == 0) {
            finish();
            return;
        }

        if (mTitle.equals(menuList.get(0).getDisplayName())) {
            finish();
            return;
        }

        selectItem(0);
    }

    /**
     * Returns true only when name is one of four menus that need the user linked by CPF and phone,
     * and the freshly reloaded client lacks either value. selectItem then shows the native screen
     * even if that menu has a URL.
     */
    public boolean requestCompleteRegistration(String name) {
        //Se o usuario ainda n indicou CPF ou telefone, n tera como associa-lo a alguma coisa
        //Nessas opcoes necessitara que esteja associado
        List<String> needUserCompleted = new ArrayList<String>(Arrays.asList("Agendamento", "Negociar um veículo", "Vender meu veículo", "Fale conosco"));

        if(needUserCompleted.indexOf(name) > -1) {
            this.modelClient.getDefaultClient();
            if(TextUtils.isEmpty(this.modelClient.getCpf()) || TextUtils.isEmpty(this.modelClient.getPhone())) {
                return true;
            }
        }

        return false;

    }

    /**
     * Drawer positions run one ahead of menuList. A position p of 2 or more opens menuList index p
     * - 1, while positions 0 and 1 carry no menu and open the default screen titled with the first
     * item. Does nothing while the list is empty.
     */
    public void selectItem(int position) {
        if (menuList.size() == 0) {
            return;
        }

        Fragment fragment = null;
        String name = "";
        com.br.belreren.model.Menu menu = null;
        if (position >= 2) {
            menu = menuList.get(position - 1);
            name = menu.getName();
        }

        // A native screen is chosen when the position carries no menu, the menu has no URL, or the
        // profile must be completed first; otherwise the menu's URL is shown.
        if (menu == null || menu.getUrl() == null || TextUtils.isEmpty(menu.getUrl()) || requestCompleteRegistration(name)) {

            if (name.equals("Meus Veículos")) {
                fragment = new MeuCarroFragment();
            } else if (name.equals("Agendamento")) {
                fragment = new AgendamentoFragment();
            } else if (name.equals("Revisões")) {
                fragment = new RevisoesFragment();
            } else if (name.equals("Pesquisas")) {
                fragment = new PesquisasFragment();
            } else if (name.equals("Negociar um veículo")) {
                fragment = new NegociarVeiculoFragment();
            } else if (name.equals("Vender meu veículo")) {
                fragment = new SellMyVehicleFragment();
            } else if (name.equals("Minha concessionária")) {
                fragment = new ConcessionariaFragment();
            } else if (name.equals("Fale conosco")) {
                fragment = new ContatoFragment();
            } else if (name.equals("Whatsapp")) {
                fragment = new WhatsappFragment();
            } else if (name.equals("Histórico de Serviços")) {
                fragment = new HistoricoServicosFragment();
            } else if (name.equals("Programa de Fidelidade")) {
                fragment = new PontosFidelidadeFragment();
            } else if (name.equals("Perfil")) {
                fragment = new ConfiguracoesFragment();
            } else {
                if(Constants.initialScreen == 1) {
                    fragment = new MeuVeiculo2Fragment();
                } else {
                    fragment = new DetailFragment();
                }
                selectedMenuZero = true;
            }

            // No fragment transaction is committed once the activity is finishing. The menu refresh
            // may end after the state was saved, so that commit may lose state rather than throw.
            if(!isFinishing()) {
                Bundle bundle = new Bundle();
                bundle.putLong("userId", userId);
                bundle.putBoolean("profileIncomplete", false);

                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

                // Positions 0 and 1 both give index 0, and position 4 gives index 3, the same item
                // read above.
                int databasePos = position;
                if (position != 0) {
                    databasePos -= 1;
                }

                setTitle(menuList.get(databasePos).getDisplayName());
            }
        } else {

            // Menus marked to open outside hand the URL to any app that handles ACTION_VIEW, and
            // the current screen and title stay as they were.
            if (menu.getOpenOutside()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(menu.getUrl()));
                startActivity(i);
                return;
            } else {
                fragment = new WebviewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("url", menu.getUrl());

                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

                // Both URL branches return here, so a pending menuToOpen waits for the next native
                // screen.
                setTitle(menu.getDisplayName());
                return;
            }
        }

        // A notification target opens after a native screen is shown. openSpecificMenu clears
        // menuToOpen before calling selectItem again, so this step does not recurse.
        if(menuToOpen != null) {
            openSpecificMenu();
        }
    }



    @Override
    public void setTitle(CharSequence title) {
        // mTitle must stay in step because finishThisActivity compares it with the first item's
        // name; this needs the toolbar that onCreate sets up.
        mTitle = title.toString();
        toolbar.setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // null when onCreate redirected to another screen and finished
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the toggle re-read the drawer state after a rotation or similar change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Copies the stored user fields into this activity and reports whether the session can be
     * used. It returns false when the stored id is 0 or the client has no CPF, and sets NAME and
     * EMAIL for the drawer adapter only on success.
     */
    private boolean loadPrefs() {

        this.userName = PreferenceUtil.getString("userName");
        this.userEmail = PreferenceUtil.getString("userEmail");
        this.carPlaca = PreferenceUtil.getString("carPlaca");
        this.userCPF = PreferenceUtil.getString("userCpf");
        this.userId = PreferenceUtil.getLong("userId");
        if (userId == 0) {
            return false;
        }

        if(TextUtils.isEmpty(this.modelClient.getCpf())) {
            return false;
        }

        EMAIL = userEmail;
        NAME = userName;

        return true;
    }

    /**
     * Updates the menus off the main thread through MenuManager.updateMenuItens, passing
     * forceUpdate on, then refills menuList from the device store on the main thread.
     */
    public class VerifyConsorcioMenu extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private boolean forceUpdate;

        public VerifyConsorcioMenu(Context context, boolean forceUpdate) {
            this.context = context;
            this.forceUpdate = forceUpdate;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {

                MenuManager menuManager = new MenuManager();
                menuManager.setContext(context);
                return menuManager.updateMenuItens(forceUpdate);
            } catch (Exception e) {
                Log.e("Erro", "Erro: " + e.getMessage());
                // Null marks a failed update, and onPostExecute treats it the same as false.
                return null;
            }

        }

        @Override
        protected void onPostExecute(Boolean readyToAttach) {
            super.onPostExecute(readyToAttach);

            // null quando a atualizacao falhou
            if (Boolean.TRUE.equals(readyToAttach)) {
                menuList.clear();
                List<com.br.belreren.model.Menu> ml = Menu.getList(context);
                for (int i = 0; i < ml.size(); i++) {
                    menuList.add(ml.get(i));
                }

                mAdapter.notifyDataSetChanged();

                String forceReloadMenu = PreferenceUtil.getString(Util.FORCE_MENU_RELOAD);
                // The first item is selected only if no screen has been chosen yet, so a refresh
                // leaves the user on the screen they opened.
                if(!selectedMenuZero) {
                    selectItem(0);
                }
                // Clears the forced-reload flag after every successful rebuild.
                PreferenceUtil.saveString(Util.FORCE_MENU_RELOAD, "");

            } else if (menuList.size() == 0) {
                List<com.br.belreren.model.Menu> ml = Menu.getList(context);
                // Only a check that skipped the download forces one; a failed forced update is
                // tried again by the next onResume, not at once.
                if (ml.size() == 0 && !forceUpdate) {
                    VerifyConsorcioMenu vc = new VerifyConsorcioMenu(context, true);
                    vc.execute();
                } else {
                    for (int i = 0; i < ml.size(); i++) {
                        menuList.add(ml.get(i));
                    }

                    mAdapter.notifyDataSetChanged();
                    if(!selectedMenuZero) {
                        selectItem(0);
                    }
                }

            }
        }
    }


    /**
     * Returns true when Play services are ready. A fixable problem shows the system dialog with
     * request code 9000, and an unfixable one finishes this activity; both failures return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Schedules MyLocationService through an alarm that wakes the device. The first run comes
     * about 10 s from now and repeats roughly every 30 * 60 * 1000 = 1,800,000 ms, which is 30
     * minutes. Cancelling the same PendingIntent first means a second call replaces the schedule
     * rather than adding one.
     */
    private void startMyService() {
        Intent intent = new Intent(MainActivity.this, MyLocationService.class);

        Calendar TIME = Calendar.getInstance();
        TIME.add(Calendar.SECOND, 10);

        PendingIntent pintent = PendingIntent.getService(MainActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);

        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, TIME.getTimeInMillis(), 30 * 60 * 1000, pintent);

    }

    /**
     * From Lollipop up, starts the service at once only if fine location is already granted;
     * otherwise it asks, and onRequestPermissionsResult finishes the job. Older devices start the
     * service directly.
     */
    private void checkLocationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        31);

                // 31 is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            } else {

                startMyService();
            }
        } else {
            startMyService();
        }
    }

    /**
     * Shows the explanation dialog only the first time. "YES" is saved as soon as the dialog
     * appears, so even after Cancel later launches go straight to checkLocationPermissions; on
     * this launch only the Permit button asks.
     */
    private void showRequestRationale() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!PreferenceUtil.getString(requestRationale).equals("YES")) {
                AlertDialog rationaleDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setMessage(getString(R.string.o_aplicativo_utiliza_sua_localizacao_para_enviar_notificacoes, getText(R.string.app_name)))
                        .setPositiveButton(getString(R.string.permitir), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkLocationPermissions();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
                PreferenceUtil.saveString(requestRationale, "YES");
            } else {
                checkLocationPermissions();
            }
        } else {
            startMyService();
        }

    }

    @Override
    public void onTourCompleted() {
        // A finished tour opens the drawer so the user sees the menu.
        Drawer.openDrawer(Gravity.LEFT);
    }

    /**
     * Runs once per full onCreate. It replaces the cached geo push locations for the last selected
     * company with a fresh download, stores the current timestamp, then lets the messaging service
     * decide whether to resend its token. A failure is only logged, and by then the old list has
     * already been cleared.
     */
    public class InitialRequestsTask extends AsyncTask<Void, Void, String> {

        public InitialRequestsTask() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                PreferenceUtil.clearGeoPushes();
                PreferenceUtil.saveString("geoPushes", Config.downloadUrl("/geo_pushes/listLocations/" + PreferenceUtil.getString(Config.ULTIMA_COMPANYID_SELECIONADA), null, null, 10000, 15000, "GET"));
                PreferenceUtil.saveString("geopusheslastupdate", Config.hojeString(0, false, true));

                MyFirebaseMessagingService myFirebaseMessagingService = new MyFirebaseMessagingService();
                myFirebaseMessagingService.needSendTokenToServer();

            } catch (Exception e) {
                Log.e("Erro Service", "Erro: " + e.getMessage());

            }
            return null;
        }
    }

    /**
     * Maps keywords in a notification message to a menu name: "Nova oportunidade" upper-cases to
     * contain OPORTUNIDADE and so selects NEGOCIAR UM VEÍCULO. A message with none of the keywords
     * clears menuToOpen, and a missing message leaves it unchanged.
     */
    private void verifyIntentExtras(Intent intent) {

        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
            }
        }

        String message = intent.getExtras().getString("message");

        if(message != null) {
            String messageUpperCase = message.toUpperCase();

            if(messageUpperCase.contains("AGENDAMENTO")){
                menuToOpen = "AGENDAMENTO";
            } else if(messageUpperCase.contains("PESQUISA")) {
                menuToOpen = "PESQUISAS";
            } else if(messageUpperCase.contains("NEGOCIAÇÃO") || messageUpperCase.contains("OPORTUNIDADE")) {
                menuToOpen = "NEGOCIAR UM VEÍCULO";
            } else {
                menuToOpen = null;
            }
        }

        // Blanking the message means a later onStart on the same intent finds no keyword and
        // clears menuToOpen, so a notification is acted on only once.
        intent.putExtra("message", "");

    }

    /**
     * Finds the first menu whose upper-cased name equals menuToOpen and opens it at drawer
     * position i + 1; menuToOpen is cleared whether or not a match is found.
     */
    private void openSpecificMenu() {
        int i = 0;
        for(i = 0; i < menuList.size(); i++) {
            if(menuList.get(i).getName().toUpperCase().equals(menuToOpen)) {
                menuToOpen = null;
                selectItem(i + 1);
                break;
            }
        }
        menuToOpen = null;

    }

    /**
     * Registers this device as an Android installation and stores the returned newInstallation id.
     * A response with a message key saves nothing, so the request repeats on the next launch, and
     * non-JSON or network failures are only logged.
     */
    public class NewInstallation extends AsyncTask<Void, Void, String> {

        public NewInstallation(){

        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                String [] nameFields = {"data[ClientsInstallation][system_os]"};
                String[] valueFields = {"ANDROID"};

                String response = Config.downloadUrl("/ClientsInstallations/newInstallation", nameFields, valueFields);
                JSONObject json = new JSONObject(response);

                if (!json.has("message")) {
                    DownloadHandler.savePreferencesString("newInstallation", json.getString("newInstallation"), MainActivity.this);
                }
            }catch(Exception e){
                Log.e("Error", "Error NewInstallation: " + e.getMessage());
            }

            return null;

        }
    }


}
