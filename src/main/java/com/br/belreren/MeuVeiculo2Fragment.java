/*
 * Shows the user's current vehicle (model, plate or chassis, fuel efficiency, odometer, picture),
 * a list of routine checks, an alert-count badge and a first-use guided tour. onResume first makes
 * sure a preferred company id is stored; if none is stored it opens the company picker and stops.
 * Otherwise it starts three background tasks: PopulateDataToNextTask loads the car, the
 * GroupCompany and the routine definitions and then rebuilds the list, AlertsNotificationCountTask
 * fills the badge and runs a dealer check, and VerificaExibeTourTask decides whether to start the
 * tour. The fields modelCar, groupCompany and routineList are written on background threads and
 * read later on the UI thread in onPostExecute and in the click handlers. The company's usePlate
 * flag picks whether the plate or the chassis identifies the car, and an empty identifier sends
 * the user to register a vehicle.
 */
package com.br.belreren;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.adapter.TourPagerAdapter;
import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.data.routine.Routine;
import com.br.belreren.data.routine.RoutineProxy;
import com.br.belreren.helper.TourHelper;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;
import com.nhaarman.supertooltips.ToolTipView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment "Meu Veiculo"
 *
 */
public class MeuVeiculo2Fragment extends Fragment implements RecyclerViewOnClickListenerHack, TourPagerAdapter.TourClickListener, ViewPager.OnPageChangeListener {

    /**
     * Filled by PopulateDataToNextTask.onPostExecute; lblLicencePlate shows either the plate or
     * the chassis, depending on groupCompany.getUsePlate().
     */
    private TextView lblModel, lblLicencePlate, lblEfficiency;

    private ImageButton btnNotifications, btnNextCar;
    private ImageButton btnOpenMenuDrawer;
    private ImageView imgCarPicture;
    private Button btnUpdateKm, btnFuelAdd, btnHistory;
    /**
     * Shared by PopulateDataToNextTask; onPause dismisses it and sets it to null, so any reader
     * must check for null first.
     */
    private ProgressDialog progressDialog;

    /**
     * Request code passed to startActivityForResult when the company picker is opened;
     * onActivityResult here acts only on 1001.
     */
    static final int SELECT_EMPRESA = 3;

    /**
     * Created once in onCreate and reused across resumes; getDefaultCar/getNextCar refresh it in
     * the background, and every button handler and list row reads its current values.
     */
    private ModelCar modelCar;
    /**
     * Created lazily on the first AlertsNotificationCountTask run and reused after that.
     */
    private ModelMarcas modelMarcas;

    /**
     * O id do usuário (client) cadastrado no servidor
     */
    public static Long server_user_id;

    /**
     * Built in iniciaTour; together with viewPager it exists only while a tour runs.
     */
    private TourPagerAdapter tourPagerAdapter;
    private ViewPager viewPager;

    /**
     * Holds the same server user id as server_user_id, but as a String; it is parsed with
     * Long.parseLong for each routine row and on each verification.
     */
    private String clientId;

    /**
     * Starts as an empty GroupCompany until PopulateDataToNextTask replaces it with the loaded
     * company; getUsePlate() decides plate versus chassis everywhere in this class.
     */
    private GroupCompany groupCompany;

    /**
     * The host activity must implement this, because TourViewedTask casts getActivity() to it once
     * the tour ends.
     */
    public interface OnTourCompleted {
        void onTourCompleted();
    }

    /**
     * The tooltip currently on screen; each tour step removes the previous one before showing the
     * next.
     */
    private ToolTipView myToolTipView;
    /**
     * Tour step: 0 on the welcome page, 1 to 5 show one tooltip each, and anything above 5 ends
     * the tour.
     */
    private int currentTourIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be an AppCompatActivity; the action bar is hidden only
        // when one exists.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }

        // Long.parseLong throws NumberFormatException if the stored id is not numeric, so a user
        // id must already be saved before this fragment is created.
        server_user_id = Long.parseLong(Config.getServerUserId(getActivity()));
        modelCar = new ModelCar();
        // The context is set before any background call uses the model.
        modelCar.setContext(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container.
        View rootView = inflater.inflate(R.layout.fragment_meu_veiculo2, container, false);

        return rootView;
    }

    private RecyclerView mRecyclerView;
    private RoutinesRecyclerViewAdapter adapter;
    private List<ModelRoutine> list;
    private List<Routine> routineList;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lblModel = (TextView) view.findViewById(R.id.lblModel);
        lblLicencePlate = (TextView) view.findViewById(R.id.lblLicensePlate);
        lblEfficiency = (TextView) view.findViewById(R.id.lblEfficiency);

        btnOpenMenuDrawer = (ImageButton) view.findViewById(R.id.btnOpenMenuDrawer);
        btnNotifications = (ImageButton) view.findViewById(R.id.btnNotifications);
        btnNextCar = (ImageButton) view.findViewById(R.id.btnNextCar);

        btnUpdateKm = (Button) view.findViewById(R.id.btnUpdateKm);
        btnFuelAdd = (Button) view.findViewById(R.id.btnFuelAdd);
        btnHistory = (Button) view.findViewById(R.id.btnHistory);

        imgCarPicture = (ImageView) view.findViewById(R.id.imgCarPicture);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.routines_recyclerView);
        // The item count changes on each rebuild, but row size does not depend on the content, so
        // the RecyclerView skips resizing itself.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // This instance is handed to the adapter, so populateRoutines clears and refills it in
        // place instead of replacing it.
        list = new ArrayList<ModelRoutine>();
        routineList = new ArrayList<>();

        adapter = new RoutinesRecyclerViewAdapter(getActivity(), list);
        // Row clicks come back to onClickListener with the adapter position and the clicked child
        // view.
        adapter.setmRecyclerViewOnClickListenerHack(this);
        mRecyclerView.setAdapter(adapter);

        notifCountTextView = (TextView) view.findViewById(R.id.textOne);
        // Hidden until AlertsNotificationCountTask reports a non-zero count.
        notifCountTextView.setVisibility(View.INVISIBLE);

        this.clientId = Config.getServerUserId(getActivity());
        // Placeholder so the button handlers have a company to read before the first background
        // load finishes.
        groupCompany = new GroupCompany();

        populateButtonActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no company is stored, the picker opens and none of the tasks below run; they run on
        // the next resume, after a company is saved.
        if (!verificaEmpresaArmazenada()) {
            return;
        }

        // false loads the default car rather than advancing to the next one.
        new PopulateDataToNextTask(false, getActivity()).execute();

        // incia a thread que vai verificar e atualizar a quantidade de notificacoes
        new AlertsNotificationCountTask().execute();

        // Checked on every resume; iniciaTour runs only when the server answers true.
        new VerificaExibeTourTask().execute();
    }

    private void populateButtonActions() {
        // The host activity must be a MainActivity for the drawer field to be reached.
        btnOpenMenuDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).Drawer.openDrawer(Gravity.LEFT);
            }
        });

        btnNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeuVeiculo2Fragment.this.getActivity(), AlertsActivity.class);
                intent.putExtra("server_user_id", server_user_id);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        });

        // Reruns the full load with next = true, which switches modelCar to whatever getNextCar
        // supplies and rebuilds the labels and routine rows.
        btnNextCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PopulateDataToNextTask(true, getActivity()).execute();
            }
        });

        btnUpdateKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The identifier checked depends on the company: with usePlate true an empty plate
                // triggers the alert even if a chassis exists, and with usePlate false only the
                // chassis counts. TextUtils.isEmpty treats both null and "" as empty.
                if (groupCompany.getUsePlate() && TextUtils.isEmpty(modelCar.getLicense_plate())) {
                    showNenhumVeiculoAlert();
                } else if (!groupCompany.getUsePlate() && TextUtils.isEmpty(modelCar.getChassi())) {
                    showNenhumVeiculoAlert();
                } else {
                    MeuCarroUpdateKmDialog meuCarroUpdateKmDialog = new MeuCarroUpdateKmDialog();

                    // envia os parametros pelo bundle
                    Bundle bundle = new Bundle();
                    // The dialog reads the car id back from its arguments bundle.
                    bundle.putLong("carId", modelCar.getId());
                    meuCarroUpdateKmDialog.setArguments(bundle);

                    FragmentManager fragmentManager =
                            MeuVeiculo2Fragment.this.getActivity().getFragmentManager();
                    // The target fragment and code 1001 make the dialog's result arrive in this
                    // fragment's onActivityResult.
                    meuCarroUpdateKmDialog.setTargetFragment(MeuVeiculo2Fragment.this, 1001);
                    meuCarroUpdateKmDialog.show(fragmentManager, "dialog");
                }
            }
        });

        // Uses the same vehicle check as the odometer button before opening fuel entry for this
        // car id.
        btnFuelAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupCompany.getUsePlate() && TextUtils.isEmpty(modelCar.getLicense_plate())) {
                    showNenhumVeiculoAlert();
                } else if (!groupCompany.getUsePlate() && TextUtils.isEmpty(modelCar.getChassi())) {
                    showNenhumVeiculoAlert();
                } else {
                    Intent intent = new Intent(MeuVeiculo2Fragment.this.getActivity(), AbastecimentoAddActivity.class);
                    intent.putExtra("carId", modelCar.getId());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                }
            }
        });

        // History opens with no vehicle check and no car id extra.
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeuVeiculo2Fragment.this.getActivity(), AbastecimentoHistoryActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        });
    }

    /**
     * OK opens the add-car screen with the slide animation; Cancel only closes the dialog.
     */
    private void showNenhumVeiculoAlert() {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setMessage(R.string.voce_precisa_cadastrar_um_veiculo)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MeuVeiculo2Fragment.this.getActivity(), MeuCarroAddActivity.class);
                        startActivity(intent);

                        getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


    /**
     * Loads car, company and routines off the UI thread, then fills the header views and rebuilds
     * the routine list on the UI thread.
     */
    private class PopulateDataToNextTask extends AsyncTask<Void, Void, String> {

        /**
         * true advances to the next car and false loads the default car.
         */
        Boolean next;
        private Context context;

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog stored in the outer field so onPause can dismiss it.
            progressDialog = ProgressDialog.show(context, "",
                    getText(R.string.carregando_aguarde), true);
        }

        public PopulateDataToNextTask(Boolean next, Context context) {
            this.next = next;
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Any failure is logged and swallowed; onPostExecute still runs with whatever values
            // the fields held before.
            try {
                // recupera os dados do objeto carro que devem ser exibidos na tela
                if (next)
                    modelCar.getNextCar();
                else
                    modelCar.getDefaultCar();

                GroupCompanyProxy companyProxy = new GroupCompanyProxy(context);
                // Replaces the shared fields from the background thread; the UI reads them only
                // after this method returns.
                groupCompany = companyProxy.getCompany();

                RoutineProxy routineProxy = new RoutineProxy(context);
                routineList = routineProxy.getList();

            } catch (Exception e) {
                Log.e("POPULATEDATA", "Erro: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPause may already have dismissed the dialog and set it to null.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // With no usable identifier the header labels keep their old text, but the routine
            // list is still rebuilt from the newly loaded routineList.
            if (groupCompany.getUsePlate() && TextUtils.isEmpty(modelCar.getLicense_plate())) {
                populateRoutines();
                return;
            } else if (!groupCompany.getUsePlate() && TextUtils.isEmpty(modelCar.getChassi())) {
                populateRoutines();
                return;
            }

            lblModel.setText(modelCar.getModel());

            if (groupCompany.getUsePlate()) {
                lblLicencePlate.setText(modelCar.getLicense_plate());
            } else {
                lblLicencePlate.setText(modelCar.getChassi());
            }

            // Efficiency is kept as text; null, "" and the literal "null" all show "- km/l". Any
            // other text goes through Double.parseDouble, so non-numeric text throws here.
            if (modelCar.getEfficiency() != null && !modelCar.getEfficiency().equals("") && !modelCar.getEfficiency().equals("null")) {
                lblEfficiency.setText(Util.numberFormat(Double.parseDouble(modelCar.getEfficiency()), "###,###.##", 1, false) + "km/l");
            } else {
                lblEfficiency.setText("- km/l");
            }

            // atualizay a km do carro
            btnUpdateKm.setText(Util.numberFormat(modelCar.getOdometer(), "###,###.##", 0, false) + "km");

            // atualiza a imagem do carro
            if (!modelCar.getCarPictureLocalPath().isEmpty()) {
                // The bitmap comes from the local file path through Config.getPic; an empty path
                // shows the bundled placeholder instead.
                imgCarPicture.setImageBitmap(Config.getPic(modelCar.getCarPictureLocalPath()));
            } else {
                imgCarPicture.setImageResource(R.drawable.car_placeholder);
            }

            populateRoutines();
        }
    }


    /**
     * Written by AlertsNotificationCountTask in the background; when the request fails it keeps
     * its previous value, so the badge shows the last known count.
     */
    private int mNotifCount = 0;

    /**
     * Thread que inicia todap vez que a página abre para conferir a quantidade de alertas e exibir esse valor
     * em um Textview dentro do icone de notificacao.
     */

    private TextView notifCountTextView;

    /**
     * Fetches the alert count, loads brands and checks whether the preferred dealer must be chosen
     * again, then updates the badge and may show the new-dealer alert.
     */
    private class AlertsNotificationCountTask extends AsyncTask<Void, Void, String> {

        /**
         * Stays false unless the dealer check is reached and returns true; if the alert parsing
         * throws, the dealer check is skipped.
         */
        private boolean hasToChoseNewCompany = false;

        @Override
        protected String doInBackground(Void... params) {
            try {
                // alertas
                ModelAlerts modelAlerts = new ModelAlerts();
                modelAlerts.setClient_id(server_user_id);
                String alerts_json = modelAlerts.getAlertsQuantity();

                // The response must be an array whose first element is an array whose first object
                // holds an integer "alert"; for example [[{"alert":3}]] gives 3. Any other shape
                // throws and is caught.
                JSONArray alerts_json_array = new JSONArray(alerts_json);
                alerts_json_array = alerts_json_array.getJSONArray(0);
                JSONObject json_obj = alerts_json_array.getJSONObject(0);
                mNotifCount = json_obj.getInt("alert");

                if (modelMarcas == null) {
                    modelMarcas = new ModelMarcas();
                    modelMarcas.setContext(getActivity());
                }
                // The return value is not used here; the call is made only for its effect on
                // modelMarcas.
                modelMarcas.hasMarcas();

                hasToChoseNewCompany = ModelDealer.verifyPreferredDealer(getActivity());

            } catch (Exception e) {
                Log.e("Erro Alerts", "Erro: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A non-zero count shows the number on the badge and zero hides it; the null check
            // covers only the branch that sets the text.
            if (mNotifCount != 0) {
                if (notifCountTextView == null) {
                    return; // se a campo nao foi setado
                }
                notifCountTextView.setText(String.valueOf(mNotifCount));
                notifCountTextView.setVisibility(View.VISIBLE);
            } else {
                notifCountTextView.setVisibility(View.INVISIBLE);
            }

            // Opens the dialog that clears the stored company and sends the user back to the
            // company picker.
            if (hasToChoseNewCompany) {
                showNewDealerAlert();
            }
        }
    }

    /*
     * Popula a lista de rotinas.
     */
    private void populateRoutines() {

        // Rebuilds the rows one-to-one from routineList, so a list position matches the same
        // routineList index. Clearing first keeps repeated calls from adding duplicate rows.
        list.clear();

        for (int i = 0; i < routineList.size(); i++) {
            Routine routine = routineList.get(i);

            ModelRoutine modelRoutine = new ModelRoutine();
            modelRoutine.setContext(getActivity());
            modelRoutine.setName(routine.getDescription());

            modelRoutine.setCarId(modelCar.getId());
            // Every row carries the car id and client id that saveNewItem and
            // getLastRoutineForCarId rely on.
            modelRoutine.setClientServerId(Long.parseLong(clientId));

            // Efficiency
            if (i == 0) {
                // Row 0 is always the fuel summary: it takes the description of routineList's
                // first entry but shows efficiency as "last" and the odometer as "next", whatever
                // that routine stands for.
                if (modelCar.getEfficiency() != null && !modelCar.getEfficiency().equals("") && !modelCar.getEfficiency().equals("null")) {
                    modelRoutine.setLast_verified(Util.numberFormat(Double.parseDouble(modelCar.getEfficiency()), "###,###.##", 1, false) + "km/l");
                } else {
                    modelRoutine.setLast_verified("- km/l");
                }
                modelRoutine.setNext_verification(Util.numberFormat(modelCar.getOdometer(), "###,###.##", 0, false) + "km");

            } else {
                // rotinas
                modelRoutine.getLastRoutineForCarId();

                // Loads this car's latest record for the routine, then shows the time elapsed
                // since its verification date.
                modelRoutine.setLast_verified(Util.dateDiffInTimeFromDate(modelRoutine.getDate_verified()));

                // The due date is the verification date plus the routine's dias value in days, so
                // a routine with dias 30 is due 30 days after its last check. A null result shows
                // "Agora" and flags the row.
                String nextVerificationDate = Util.dateAdd(modelRoutine.getDate_verified(), routine.getDias().intValue(), "d");
                if (nextVerificationDate == null) {
                    modelRoutine.setNext_verification("Agora");
                    modelRoutine.setShowErrorIcon(true);

                } else {
                    // Parsing and re-formatting with dd/MM/yyyy normalizes the date text; if
                    // parsing fails the row has no next-verification text and only the log records
                    // it.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                    try {
                        Date date = dateFormat.parse(nextVerificationDate);
                        modelRoutine.setNext_verification(dateFormat.format(date.getTime()));
                    } catch (Exception e) {
                        Log.e("ERRO", "Erro nextVerification:" + e.getMessage());
                    }

                    Long nextVerificaiton = Util.howManySecondsFromToday(nextVerificationDate);
                    // A negative number of seconds means the due date has already passed, so the
                    // row shows the error icon.
                    if (Util.howManySecondsFromToday(nextVerificationDate) < 0) {
                        modelRoutine.setShowErrorIcon(true);
                    }
                }
            }

            list.add(modelRoutine);
        }

        // The adapter holds this same list, so a full refresh is enough to redraw every row.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClickListener(View view, final int position) {
        // Every row click first applies the same plate-or-chassis check as the header buttons.
        if (groupCompany.getUsePlate() && TextUtils.isEmpty(modelCar.getLicense_plate())) {
            showNenhumVeiculoAlert();
        } else if (!groupCompany.getUsePlate() && TextUtils.isEmpty(modelCar.getChassi())) {
            showNenhumVeiculoAlert();
        } else {
            // Row 0 holds its own odometer, fuel and history buttons, so its action depends on
            // which child view was clicked.
            if (position == 0) {
                if (view.getId() == R.id.btnUpdateKm2) {
                    updateKmAction();
                }

                if (view.getId() == R.id.btnAddFuel) {
                    Intent intent = new Intent(getActivity(), AbastecimentoAddActivity.class);
                    intent.putExtra("carId", modelCar.getId());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out );
                }

                if (view.getId() == R.id.btnShowHistory) {
                    Intent intent = new Intent(getActivity(), AbastecimentoHistoryActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out );
                }

                // Row 0 never reaches the routine verification dialog below.
                return;
            }

            // The same position indexes both routineList and list, which stay aligned because
            // populateRoutines builds them in the same order.
            new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                    .setMessage(getString(R.string.voce_verificou_rotina_agora, routineList.get(position).getDescription()))
                    .setPositiveButton(R.string.action_verified, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Marks the routine as verified today, saves it, then rebuilds every
                            // row so the new date and the next due date appear.
                            ModelRoutine modelRoutine = list.get(position);
                            modelRoutine.setDate_verified(Config.hojeString());
                            modelRoutine.setClientServerId(Long.parseLong(clientId));
                            modelRoutine.saveNewItem();

                            populateRoutines();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .show();
        }
    }

    /**
     * Long presses are accepted but do nothing.
     */
    @Override
    public void onLongPressClickListener(View view, int position) {
    }

    /**
     * Same flow as the odometer button; code 1001 must match the check in onActivityResult.
     */
    private void updateKmAction() {
        MeuCarroUpdateKmDialog meuCarroUpdateKmDialog = new MeuCarroUpdateKmDialog();

        // envia os parametros pelo bundle
        Bundle bundle = new Bundle();
        bundle.putLong("carId", modelCar.getId());
        meuCarroUpdateKmDialog.setArguments(bundle);

        FragmentManager fragmentManager =
                MeuVeiculo2Fragment.this.getActivity().getFragmentManager();
        meuCarroUpdateKmDialog.setTargetFragment(this, 1001);
        meuCarroUpdateKmDialog.show(fragmentManager, "dialog");
    }

    private void showNewDealerAlert() {
        // The dialog offers only OK; OK clears the stored company id and calls
        // verificaEmpresaArmazenada, which then sees "" and opens the company picker.
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setMessage(getString(R.string.new_dealer_alert))
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Config.savePreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, "", getActivity());
                        verificaEmpresaArmazenada();
                    }
                })
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here keeps the loading dialog from staying on screen while the fragment is
        // paused; the null then makes PopulateDataToNextTask skip its own dismiss.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the odometer dialog's code is handled; with RESULT_OK it must return the new value
        // as the string extra "km", which is sent to the server.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                String kmValue = data.getExtras().getString("km");

                new UpdateCarKMTask(getActivity(), kmValue).execute();
            }
        }
    }

    /**
     * verifica se ha uma empresa preferida armazenada. se sim, ok
     * se não, abre a tela de escolha da empresa
     */
    private boolean verificaEmpresaArmazenada() {
        // An empty string means no company has been chosen yet.
        String idEmpresaPreferencial = Config.getPreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, getActivity());

        if (idEmpresaPreferencial.equals("")) {
            Intent intent = new Intent(getActivity(), EmpresasActivity.class);
            intent.putExtra("server_user_id", server_user_id);
            intent.putExtra("title", getString(R.string.qual_sua_empresa_preferida));
            // The picker receives the user id and a title asking for the preferred company.
            startActivityForResult(intent, SELECT_EMPRESA);

            // false tells onResume not to start the data tasks.
            return false;

        } else {
            return true;
        }
    }

    /**
     * Atualiza o valor do KM do carro no servidor
     */
    private class UpdateCarKMTask extends AsyncTask<Void, Void, String> {
        /**
         * Its own dialog, separate from the outer field, so onPause does not dismiss it.
         */
        private Context context;
        private ProgressDialog progressDialog;
        private String value;

        public UpdateCarKMTask(Context context, String value) {
            this.context = context;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "",
                    getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... params) {

            // The result is "ok" on success, otherwise the server's "errors" JSON text, or the raw
            // response ("" if the request itself threw) when an exception occurs.
            String result = "ok";
            String json = new String();
            String[] codes = new String[]{""};
            // Posts one form field, data[Car][odometer], carrying the typed value to /cars/edit2/
            // followed by the car's server id.
            String[] fields = new String[]{"data[Car][odometer]"};
            String[] values = new String[]{value};

            try {
                // faz requisicao no servidor, para atualizar o km do carro
                json = Config.downloadUrl("/cars/edit2/" + modelCar.getServer_id(), fields, values);
                JSONObject json_obj = new JSONObject(json);

                // The local odometer is changed and saved only after the server answers "ok", so
                // the local value never runs ahead of the server.
                if (json_obj.getString("message").equals("ok")) {
                    modelCar.setOdometer(value);
                    modelCar.update();
                } else {
                    json = json_obj.getString("errors");
                    result = json;
                }

            } catch (Exception e) {
                // The toast is posted through Util.showToastMessage with the activity; result then
                // holds whatever text json had at the time of failure.
                String message = getString(R.string.nao_foi_possivel_atualizar_a_km_no_servidor);
                Util.showToastMessage(message, Toast.LENGTH_SHORT, getActivity());
                result = json;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // On success the new odometer goes both to row 0's next-verification text and to the
            // header button; this pattern allows an extra group of digits.
            if (result.equals("ok")) {
                String nextVerification = Util.numberFormat(modelCar.getOdometer(), "#,###,###.##", 0, false) + "km";
                list.get(0).setNext_verification(nextVerification);
                btnUpdateKm.setText(nextVerification);
                adapter.notifyDataSetChanged();
            } else {
                try {
                    JSONObject json = new JSONObject(result);

                    // Joins every error value, each followed by a space; for example
                    // {"odometer":"invalid"} becomes "invalid ". Text that is not JSON throws and
                    // is only logged.
                    Iterator<String> it = json.keys();
                    String fieldToShow;
                    String errors = "";
                    while (it.hasNext()) {
                        fieldToShow = it.next();
                        errors += json.getString(fieldToShow) + " ";
                    }

                    showToastMessage(errors, Toast.LENGTH_LONG);

                } catch (Exception e) {
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds a two-page tour: a welcome page with the app and user names, and an empty second page
     * where the tooltips appear. Any exception, such as a missing pager, ends the tour setup
     * silently.
     */
    private void iniciaTour() {
        try {
            String userFirstName = Config.getUserFirstName(getActivity());

            List<String[]> arrayOfStrings = new ArrayList<>();
            // first
            arrayOfStrings.add(new String[]{
                    getString(R.string.este_e_o_app_tour, getString(R.string.app_name)),
                    getString(R.string.bem_vindo_username, userFirstName)
            });

            // empty
            arrayOfStrings.add(new String[]{"", ""});

            tourPagerAdapter = new TourPagerAdapter(getActivity(), arrayOfStrings);
            tourPagerAdapter.setmListener(this);
            // The pager is looked up in the activity's layout, not in this fragment's view.
            viewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);
            viewPager.addOnPageChangeListener(this);
            viewPager.setAdapter(tourPagerAdapter);

            // Starts at the welcome page; onNextClick and onPageSelected move this index forward
            // or reset it.
            currentTourIndex = 0;

        } catch (Exception e) {
            return;
        }
    }


    @Override
    public void onNextClick(Boolean fromScroll) {

        // mover para o proximo item
        currentTourIndex++;

        // pega as views
        RecyclerView.ViewHolder view0 = mRecyclerView.findViewHolderForAdapterPosition(0);
        // Rows 0 and 1 must already be laid out, because steps 1 to 3 point at buttons inside row
        // 0 and step 4 points at the whole of row 1.
        View item0 = view0.itemView;

        RecyclerView.ViewHolder view1 = mRecyclerView.findViewHolderForAdapterPosition(1);
        View item1 = view1.itemView;

        if (currentTourIndex == 1) {

            // After a swipe the pager is already on page 1; moving it here fires
            // onPageSelected(1), which returns at once because the index is already 1.
            if (!fromScroll)
                viewPager.setCurrentItem(1, true);

            // Only step 1 checks for null, since a tour can start with no tooltip; later steps
            // remove the tooltip shown by the step before.
            if (myToolTipView != null) {
                myToolTipView.remove();
            }
            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.proximo));
            myToolTipView = TourHelper.showPopupDialogForItem(
                    getActivity(),
                    getString(R.string.atualize_a_km_do_seu_veiculo),
                    item0.findViewById(R.id.btnUpdateKm2)
            );
        }

        if (currentTourIndex == 2) {

            myToolTipView.remove();
            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.proximo));
            myToolTipView = TourHelper.showPopupDialogForItem(
                    getActivity(),
                    getString(R.string.registre_seus_abastecimentos),
                    item0.findViewById(R.id.btnAddFuel)
            );
        }

        if (currentTourIndex == 3) {

            myToolTipView.remove();
            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.proximo));
            myToolTipView = TourHelper.showPopupDialogForItem(
                    getActivity(),
                    getString(R.string.consulte_seu_historico),
                    item0.findViewById(R.id.btnShowHistory)
            );
        }

        if (currentTourIndex == 4) {

            myToolTipView.remove();
            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.proximo));
            myToolTipView = TourHelper.showPopupDialogForItem(
                    getActivity(),
                    getString(R.string.nunca_mais_esqueca_as_verificacoes_de_rotina),
                    item1
            );
        }

        if (currentTourIndex == 5) {

            myToolTipView.remove();
            // The last tooltip changes the button text to the acknowledgement label, since the
            // next tap ends the tour.
            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.ok_entendi));
            myToolTipView = TourHelper.showPopupDialogForItem(
                    getActivity(),
                    getString(R.string.veja_aqui_suas_notificacoes),
                    btnNotifications
            );
        }

        // After the last step the tooltip is removed, the pages are cleared and the server is told
        // the tour was seen.
        if (currentTourIndex > 5) {
            myToolTipView.remove();
            // destroi a view pager
            viewPager.setAdapter(null);

            new TourViewedTask().execute();
        }
    }

    /**
     * Records on the server that the "meu_veiculo2" tour was viewed, then notifies the host
     * whether or not the request succeeded.
     */
    private class TourViewedTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                ModelClient.telaTourVista(server_user_id, "meu_veiculo2");
                return "ok";

            } catch (Exception e) {
                Log.e("Erro", "Erro: " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // getActivity() is null once the fragment is detached, and then the callback is
            // skipped.
            if (getActivity() != null) {
                ((OnTourCompleted) getActivity()).onTourCompleted();
            }
        }
    }

    /**
     * Asks the server whether the "meu_veiculo2" tour should be shown; returns null when the
     * request fails.
     */
    private class VerificaExibeTourTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return ModelClient.exibeTelaTour(server_user_id, "meu_veiculo2");

            } catch (Exception e) {
                Log.e("Erro", "Erro: " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // result fica nulo quando a consulta falha
            if (Boolean.TRUE.equals(result)) iniciaTour();
        }
    }

    /**
     * exibe um toast com uma mensagem na tela: funciona em background
     */
    private void showToastMessage(final String text, final int duration) {
        // Posts the toast to the UI thread, so the method can be called from a background thread
        // as long as the fragment is still attached.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), text, duration).show();
            }
        });
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Going back to the welcome page resets the tour to step 0 and removes any tooltip.
        if (i == 0) {
            if (myToolTipView != null) {
                myToolTipView.remove();
            }
            TourHelper.changeViewPagerButtonText(viewPager, 0, getString(R.string.proximo));
            currentTourIndex = 0;
        } else if (i == 1) {

            // The index is already 1 when onNextClick itself moved the pager, so returning here
            // keeps the tour from advancing twice.
            if (i == currentTourIndex)
                return;

            onNextClick(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
