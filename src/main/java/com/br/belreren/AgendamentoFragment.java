/*
 * Lists the signed-in client's service appointments and starts new ones. onCreate loads the client
 * by the stored server user id, and blocks the screen when the CPF or phone is empty.
 * onViewCreated then shows either a prompt that leads to the settings screen or the add button and
 * the list. On every resume, GetUrlCrmTask fetches the CRM address, the online scheduling flag and
 * the group company, then starts a task that fills the shared list from the CRM or the app server.
 * A separate task decides whether to run a two-page tour that points at the add button and reports
 * it as seen when it ends.
 */
package com.br.belreren;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.adapter.AgendamentoListAdapter;
import com.br.belreren.adapter.TourPagerAdapter;
import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.helper.TourHelper;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for list rows, the tour's next button and tour page changes, so all
 * tour state lives in currentTourIndex and myToolTipView.
 */
public class AgendamentoFragment extends Fragment implements RecyclerViewOnClickListenerHack, TourPagerAdapter.TourClickListener, ViewPager.OnPageChangeListener {


    private RecyclerView recyclerView;
    private AgendamentoListAdapter adapter;
    /**
     * Rows are String arrays. Server rows hold model, plate or chassis, date, status and event
     * server id. CRM rows hold model, plate or chassis, date, subject or dealer name, "0" and
     * consultant name. The adapter holds this same instance, so the tasks replace its contents in
     * place instead of assigning a new list.
     */
    private List<String[]> list;
    private FloatingActionButton fab;

    private String urlCrm;
    /**
     * Stays null until getUsaAgendaOnline reads it from preferences or GetUrlCrmTask sets it from
     * the server reply.
     */
    private Boolean usaAgendaOnline;
    private ModelClient client;
    private Long serverUserId;
    private ViewPager viewPager;
    /**
     * Tour position: 0 on the first page, 1 on the second, and above 1 once the tour is finished.
     */
    private int currentTourIndex;
    /**
     * False when the client's CPF or phone is empty; this gates the view setup, the loading on
     * resume and the tour.
     */
    private boolean permitido = true;
    /**
     * Set by GetUrlCrmTask; getUsePlate chooses plate or chassis in the rows and is passed on to
     * online scheduling.
     */
    private GroupCompany groupCompany;
    /**
     * Tooltip anchored on the add button during the tour's second page; it is removed when going
     * back or finishing.
     */
    private ToolTipView myToolTipView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().show();
        }

        // The id is stored as a string in Config; the parsed Long is used in every server path and
        // tour call.
        serverUserId = Long.parseLong(Config.getServerUserId(getActivity()));

        client = new ModelClient();

        client.setContext(getActivity());

        client.getUserByServerId(serverUserId);
        urlCrm = "";

        // Returning here skips setHasOptionsMenu, so a blocked screen never asks for an options
        // menu.
        if (TextUtils.isEmpty(client.getCpf()) || TextUtils.isEmpty(client.getPhone())) {
            permitido = false;
            return;
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agendamento, container, false);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView mensagem = view.findViewById(R.id.agendamento_mensagemTextView);
        Button cpfButton = view.findViewById(R.id.agendamento_cpfButton);
        cpfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new ConfiguracoesFragment();
                Bundle args = new Bundle();
                // Passes the client's local id, not the server id, as the "userId" argument.
                args.putLong("userId", client.getId());
                fragment.setArguments(args);

                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragment)
                        .commit();
            }
        });

        recyclerView = view.findViewById(R.id.recycler_view);
        list = new ArrayList<>();
        fab = view.findViewById(R.id.fab);

        // On a blocked screen the message grows to 16sp, and the list and button are hidden.
        // Returning here leaves the add button with no click listener and never creates the
        // adapter.
        if (!permitido) {
            mensagem.setText(R.string.para_efetuar_agendamento_complete_seu_cadastro);
            mensagem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            recyclerView.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            cpfButton.setVisibility(View.VISIBLE);
            return;
        }

        populateFabListener();
        populateRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!permitido) {
            return;
        }

        // Runs on every resume, so the list reloads after coming back from the add, detail or
        // scheduling screens. The tour check does not depend on the load's result.
        verificaUrlCrm();
        new VerificaExibeTourTask().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is reported as handled, whatever it is.
        return true;
    }

    private void populateFabListener() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cars come from local storage. With none, the user is offered the car
                // registration screen. With online scheduling, a single car goes straight to
                // scheduling with its plate, while two or more open the vehicle picker. Otherwise
                // the add screen opens for a result with request code 1.
                List<ModelCar> cars = ModelCar.getAllCars(getActivity());
                if(cars.size() == 0) {
                    showNenhumVeiculoAlert();
                    return;
                }

                if (getUsaAgendaOnline()) {
                    if (cars.size() == 1) {
                        ModelCar car = cars.get(0);

                        Intent i = new Intent(getActivity(), AgendamentoOnlineActivity.class);
                        i.putExtra("placaVeiculo", car.getLicense_plate());
                        i.putExtra("usePlate", groupCompany.getUsePlate());
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getActivity(), AgendamentoSelecionaVeiculoActivity.class);
                        startActivity(i);
                    }
                } else {
                    Intent i = new Intent(getActivity(), AgendamentoAddActivity.class);
                    startActivityForResult(i, 1);
                }

                // Applied after whichever screen was started; the no-car path returns before this
                // line, and its dialog applies the transition itself.
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        });
    }

    private void showNenhumVeiculoAlert() {
        // OK opens the car registration screen; cancel only closes the dialog.
        new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme).setMessage(R.string.voce_precisa_cadastrar_um_veiculo).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), MeuCarroAddActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    private void populateRecyclerView() {

        // The adapter gets the fragment's list instance, which is why the tasks must clear and
        // refill it rather than replace it.
        adapter = new AgendamentoListAdapter(getActivity(), list);

        recyclerView.setLayoutManager(new LinearLayoutManager(
                getActivity(),
                LinearLayoutManager.VERTICAL,
                false));

        adapter.setRecyclerViewOnClickListenerHack(this);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onClickListener(View view, int position) {
        // Online scheduling opens with row index 1, which holds the chassis instead of the plate
        // when the company doesn't use plates. Otherwise index 4 is parsed as the event id. If
        // parsing fails, nothing starts and only a log line is written, but the slide transition
        // below still runs.
        if (getUsaAgendaOnline()) {
            Intent i = new Intent(getActivity(), AgendamentoOnlineActivity.class);
            i.putExtra("placaVeiculo", list.get(position)[1]);
            i.putExtra("usePlate", groupCompany.getUsePlate());
            startActivity(i);
        } else {
            try {
                Intent i = new Intent(getActivity(), AgendamentoDetailActivity.class);
                i.putExtra("eventId", Long.parseLong(list.get(position)[4]));
                startActivityForResult(i, 1);
            } catch (NumberFormatException e) {
                Log.e("ERRO", "ERRO ao converter o eventId " + e.getMessage());
            }
        }

        getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }

    @Override
    public void onLongPressClickListener(View view, int position) {
    }

    private void verificaUrlCrm() {

        // Shows the list again before reloading; this undoes the hide applied after a failed load,
        // since the retry button also calls this method.
        showRecyclerView();

        new GetUrlCrmTask(getActivity(), serverUserId.toString()).execute();
    }

    private void iniciaTour() {
        List<String[]> textos = new ArrayList<>();
        // Page one takes its texts from the tour string array; page two gets two empty strings,
        // because its message appears as the tooltip over the add button.
        textos.add(getResources().getStringArray(R.array.agendamento_tour_array));
        textos.add(new String[]{"", ""});

        TourPagerAdapter adapter = new TourPagerAdapter(getActivity(), textos);
        adapter.setmListener(this);

        // The pager is looked up in the activity's layout, not in this fragment's view.
        viewPager = getActivity().findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(adapter);
        currentTourIndex = 0;
        // The add button stays disabled until onNextClick passes the last page.
        fab.setEnabled(false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swiping back to page 0 removes the tooltip, restores the "next" label and resets the
        // index, so the next step counts from 0 again.
        if (position == 0) {
            if (myToolTipView != null) {
                myToolTipView.remove();
            }
            TourHelper.changeViewPagerButtonText(viewPager, 0, getResources().getString(R.string.proximo));
            currentTourIndex = 0;
        } else if (position == 1) {
            // When onNextClick has already moved the pager, the index is 1 here and the call
            // returns, so the step isn't counted twice. A manual swipe arrives with index 0 and
            // advances through onNextClick(true).
            if (position == currentTourIndex) {
                return;
            } else {
                onNextClick(true);
            }

        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onNextClick(Boolean fromPageSelected) {
        // Example: the index starts at 0. A first press makes it 1, moves to page 1 (unless a
        // swipe already did), shows the tooltip and relabels the button. A second press makes it
        // 2, which ends the tour. It removes the tooltip, clears the pager's adapter, records the
        // tour as viewed and re-enables the add button.
        currentTourIndex++;


        if (currentTourIndex == 1) {
            if (!fromPageSelected) {
                viewPager.setCurrentItem(1, true);
            }

            if (myToolTipView != null) {
                myToolTipView.remove();
            }

            TourHelper.changeViewPagerButtonText(viewPager, 1, getResources().getString(R.string.ok_entendi));

            myToolTipView = TourHelper.showPopupDialogForItem(getActivity(), getResources().getString(R.string.agende_seus_servicos_aqui_sem_precisar_ligar_para_concessionaria), fab);
        }

        if (currentTourIndex > 1) {
            myToolTipView.remove();
            viewPager.setAdapter(null);
            new TourViewedTask().execute();
            fab.setEnabled(true);
        }

    }

    private void hideRecyclerView() {
        recyclerView.setVisibility(View.GONE);
    }

    private void showRecyclerView() {
        recyclerView.setVisibility(View.VISIBLE);
    }

    private Boolean getUsaAgendaOnline() {
        if (usaAgendaOnline == null) {
            // Cached after the first read; any stored value other than "true" counts as false.
            // Once GetUrlCrmTask assigns the field, the server value wins.
            usaAgendaOnline = Config.getPreferencesString(Util.USA_AGENDA_ONLINE, getActivity()).equals("true");
        }

        return usaAgendaOnline;
    }

    private class GetUrlCrmTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context _context;
        private String clientId;

        public GetUrlCrmTask(Context context, String clientId) {
            this._context = context;
            this.clientId = clientId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(_context, "", getResources()
                    .getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "ok";

            try {

                String[] requestProperties = {"1"};
                String[] requestValues = {"1"};

                // The client's server id goes in the path; the reply is a JSON object with
                // "message", "url_crm" and "usa_agenda_online".
                String source = Config.downloadUrl("/clients/getUrlCrm/" + clientId, requestProperties, requestValues);

                JSONObject jObject = new JSONObject(source);
                // Only an "ok" message updates and stores the URL and the flag. Any other message
                // keeps the earlier values, and the task still returns "ok".
                if (jObject.getString("message").equals("ok")) {
                    urlCrm = jObject.getString("url_crm");
                    usaAgendaOnline = jObject.getString("usa_agenda_online").equals("true");

                    Config.savePreferencesString(Util.URL_CRM_PREFERENCE, urlCrm, _context);
                    Config.savePreferencesString(Util.USA_AGENDA_ONLINE, usaAgendaOnline.toString(), _context);
                }

                // The group company is read whatever the message was, so the event tasks started
                // afterwards can use it.
                GroupCompanyProxy proxy = new GroupCompanyProxy(_context);
                groupCompany = proxy.getCompany();

            } catch (Exception e) {
                Log.e("ERRO", "Erro: " + e.getMessage());
                // Any failure, network or JSON, returns a user-facing message in place of "ok";
                // onPostExecute tells the two apart by comparing with "ok".
                return getResources().getString(R.string.nao_foi_possivel_acessar_o_servidor_tentar_novamente);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // The dialog is dismissed first, so it closes even when the fragment has already left
            // its activity.
            if (getActivity() == null) return;

            if (!result.equals("ok")) {
                // On failure the list is hidden. OK retries through verificaUrlCrm, which shows
                // the list again and starts a new task; cancel leaves the list hidden.
                hideRecyclerView();

                new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme).setMessage(result).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        verificaUrlCrm();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

            } else {
                // Read again from Config; this local shadows the field of the same name.
                Long serverUserId = Long.parseLong(Config.getServerUserId(getActivity()));

                // The flag picks the source: the CRM when online scheduling is used, the app
                // server otherwise. Without an "ok" from this task the stored flag is used.
                if (getUsaAgendaOnline()) {
                    new EventsFromCrmTask(getActivity(), serverUserId).execute();

                } else
                    new EventsFromServerTask(getActivity(), serverUserId).execute();
            }
        }
    }

    private class EventsFromServerTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context _context;
        private Long id;
        private List<String[]> novaLista = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(_context, "", getString(R.string.carregando_aguarde), true);
        }

        public EventsFromServerTask(Context context, Long id) {
            this._context = context;
            this.id = id;
        }

        @Override
        protected String doInBackground(Void... params) {

            String result = "ok";

            try {

                String[] requestProperties = {"1"};
                String[] requestValues = {"1"};

                // The reply is a JSON array whose elements each hold an "Event" object and a "Car"
                // object.
                String source = Config.downloadUrl("/events/retornaLista/" + id, requestProperties, requestValues);

                JSONArray json = new JSONArray(source);

                // The local events table is cleared first. Then one ModelEvents object is refilled
                // and saved for every row. The rows are read into this task's own list, which
                // onPostExecute puts into the adapter's list on the main thread.
                ModelEvents event = new ModelEvents();

                event.setContext(getActivity());
                event.clear();

                for (int i = 0; i < json.length(); i++) {
                    JSONObject jObject = json.getJSONObject(i);
                    JSONObject jEvent = jObject.getJSONObject("Event");
                    JSONObject jCar = jObject.getJSONObject("Car");

                    event.setServer_id(jEvent.getLong("id"));
                    event.setCar_id(jCar.getLong("id"));
                    event.setModified(Util.formataData(jEvent.getString("modified")));
                    event.setCreated(Util.formataData(jEvent.getString("created")));
                    event.setDescription(jEvent.getString("description"));
                    // A null crm_id arrives as the text "null" and is saved as 0.
                    event.setCrm_id(jEvent.getString("crm_id").equals("null") ? 0L : jEvent.getLong("crm_id"));
                    event.setEmpresa_id(jEvent.getLong("empresa_id"));
                    event.setCliente_id(id);
                    event.setConfirmed(jEvent.getString("confirmed").equals("true"));
                    event.setSend_copy(jEvent.getString("send_copy").equals("true"));
                    event.setDate_picked(Util.formataData(jEvent.getString("date_picked")));
                    event.setStatus(jEvent.getString("status"));
                    event.setLicense_plate(jCar.getString("license_plate"));

                    // A missing confirmation date is stored as an empty string, which the row
                    // builder below treats as "not confirmed".
                    if (!jEvent.getString("date_confirmed").equals("null")) {
                        event.setDate_confirmed(Util.formataData(jEvent.getString("date_confirmed")));
                    } else {
                        event.setDate_confirmed("");
                    }


                    event.save();

                    String modelo = jCar.getString("model");
                    String placa = jCar.getString("license_plate");

                    // When the company doesn't use plates, the row shows the chassis; the saved
                    // event keeps the plate.
                    if (!groupCompany.getUsePlate()) {
                        placa = jCar.getString("chassi");
                    }

                    String dataProximaAcao = event.getDate_picked();
                    // The row shows the confirmed date if there is one, and the picked date
                    // otherwise.
                    if (!event.getDate_confirmed().equals("")) {
                        dataProximaAcao = event.getDate_confirmed();
                    }

                    String[] item = {modelo, placa, dataProximaAcao, event.getStatus(), event.getServer_id().toString()};
                    novaLista.add(item);
                }

            } catch (Exception e) {
                Log.e("Erro Alerts", "Erro: " + e.getMessage());
                // The error text starts with "Erro: ", and onPostExecute checks it against "ok".
                return "Erro: " + e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (result.equals("ok")) {

                // The list is swapped on the main thread, in place, so the adapter keeps its
                // reference; it is not hidden when empty.
                list.clear();
                list.addAll(novaLista);
                adapter.notifyDataSetChanged();
            } else {
                try {
                    // Builds a toast from every value in the result, each followed by a space. If
                    // the result isn't a JSON object, only a log line is written.
                    JSONObject jObject = new JSONObject(result);

                    String mensagem = "";

                    Iterator<String> keys = jObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        mensagem += jObject.getString(key) + " ";
                    }
                    Toast.makeText(_context, mensagem, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }
        }
    }

    private class EventsFromCrmTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context _context;
        private Long id;
        private List<String[]> novaLista = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(_context, "", getResources().getString(R.string.carregando_aguarde), true);
        }

        public EventsFromCrmTask(Context context, Long id) {
            this._context = context;
            this.id = id;
        }

        @Override
        protected String doInBackground(Void... params) {

            String result = "ok";

            try {

                String[] requestProperties = {"1"};
                String[] requestValues = {"1"};

                // Sent as POST with the two extra time limits passed to downloadUrl; the reply is
                // a JSON array of appointments.
                String source = Config.downloadUrl("/events/getAgendamentosFromCrm/" + id, requestProperties, requestValues, 20000, 25000, "POST");

                JSONArray json = new JSONArray(source);

                // Read into this task's own list; onPostExecute puts it into the adapter's list.
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jObject = json.getJSONObject(i);
                    JSONObject jVeiculo = jObject.getJSONObject("veiculo");

                    String modelo = "";
                    String placa = "";
                    String nomeConsultor = jObject.getString("nomeConsultor");
                    String assunto = jObject.getString("assunto");

                    // An appointment without "idVeiculo" keeps an empty model and plate in its
                    // row.
                    if (jVeiculo.has("idVeiculo")) {
                        modelo = jVeiculo.getString("modelo");
                        placa = jVeiculo.getString("placa");

                        // The chassis replaces the plate only when the company doesn't use plates
                        // and the vehicle has a "chassi" field.
                        if(!groupCompany.getUsePlate() && jVeiculo.has("chassi")) {
                            placa = jVeiculo.getString("chassi");
                        }
                    }

                    // With an active forwarding, the dealer's name is shown instead of the subject
                    if (jObject.has("encaminhamentoAtivo")) {
                        JSONObject encaminhamentoAtivo = jObject.getJSONObject("encaminhamentoAtivo");

                        ModelDealer dealer = new ModelDealer();
                        dealer.setContext(_context);
                        dealer.setEmpresa_id(encaminhamentoAtivo.getLong("idEmpresa"));
                        // The dealer's name comes from local storage, looked up by the
                        // forwarding's company id.
                        dealer.readByEmpresaId();
                        assunto = dealer.getName();
                    }

                    // The next action date arrives as a long and is formatted into the row's date
                    // text.
                    String dataProximaAcao = Util.getStringDateTimeFromDateLong(jObject.getLong("dataProximaAcao"));

                    // "0" fills the event id position, so CRM rows line up with server rows; the
                    // consultant name is added at index 5.
                    String[] item = {modelo, placa, dataProximaAcao, assunto, "0",nomeConsultor};
                    novaLista.add(item);
                }

            } catch (Exception e) {
                Log.e("Erro Agendamento", "Erro: " + e.getMessage());
                return "Erro: " + e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (result.equals("ok")) {
                list.clear();
                list.addAll(novaLista);
                adapter.notifyDataSetChanged();
                // Unlike the server task, this one hides the list when the CRM returns no
                // appointments and shows it otherwise.
                if (list.size() == 0) {
                    hideRecyclerView();
                } else {
                    showRecyclerView();
                }

            } else {
                try {
                    // Same error handling as the server task: it joins every value into a toast,
                    // or only logs when the result isn't JSON.
                    JSONObject jObject = new JSONObject(result);

                    String mensagem = "";

                    Iterator<String> keys = jObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        mensagem += jObject.getString(key) + " ";
                    }
                    Toast.makeText(_context, mensagem, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }
        }
    }

    private class TourViewedTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Records on the server that the "agendamento" tour was seen. A failure is only
                // logged, and the result is ignored.
                ModelClient.telaTourVista(serverUserId, "agendamento");

                return "ok";
            } catch (Exception e) {
                Log.e("Erro", "Erro: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }
    }

    private class VerificaExibeTourTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Asks whether the "agendamento" tour should be shown; an exception yields null.
                return ModelClient.exibeTelaTour(serverUserId, "agendamento");

            } catch (Exception e) {
                Log.e("Erro", "Erro: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean value) {
            super.onPostExecute(value);

            // Both null from a failed check and false skip the tour.
            if (value == null || !value) {
                return;
            }

            // permitido is checked again so the tour never starts on a blocked screen.
            if (permitido) {

                iniciaTour();
            }
        }
    }
}
