/*
 * Lists the signed-in user's cars and re-syncs them from the server each time the screen resumes,
 * showing a progress dialog while it does. When the sync ends, the screen either fills the list
 * from local storage or, if the sync leaves cars unverified, asks the user to confirm their
 * mileage on a separate tour screen. A background check decides whether to show a two-page
 * walkthrough in a ViewPager that points a tooltip at the add button. Finishing the walkthrough
 * records it as seen on the server and re-enables that button. Tapping a row opens the car's
 * detail screen, and the button opens the add screen.
 */
package com.br.belreren;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.adapter.TourPagerAdapter;
import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.helper.TourHelper;
import com.br.belreren.main_app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own tour click listener and page-change listener, so both button presses and swipes
 * change the tour state in currentTourIndex.
 */
public class MeuCarroFragment extends Fragment implements TourPagerAdapter.TourClickListener, ViewPager.OnPageChangeListener {


    private ListView mListView;
    private MeuCarroListViewAdapter adapter;
    private List<ModelCar> list;
    /**
     * When false, onCreateView shows only a message and a button that replaces this screen with
     * the settings screen, and onViewCreated skips the tour check.
     */
    private Boolean permitido = true;
    private Long serverUserId, server_id;
    private ModelClient client;
    private FloatingActionButton fab;
    private ViewPager viewPager;
    private ToolTipView myToolTipView;
    /**
     * Tour progress: 0 on the first page, 1 once the tooltip page is showing, and above 1 once the
     * tour is finished.
     */
    private int currentTourIndex;
    private TourPagerAdapter tourPagerAdapter;
    private GroupCompany groupCompany;


    public MeuCarroFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored server user id is a string, so a non-numeric value makes Long.parseLong throw
        // here, before the view exists.
        serverUserId = Long.parseLong(Config.getServerUserId(getActivity()));
        client = new ModelClient();
        client.setContext(getActivity());
        // Loads the local client record; the sync task later sends this client's server id to the
        // server.
        client.getUserByServerId(serverUserId);
        // The menu callbacks below add nothing, and onOptionsItemSelected consumes every item.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meu_carro, container, false);

        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        mListView = (ListView) view.findViewById(R.id.meu_carro_ListView);
        // This list object is shared by reference with the adapter, so populateList refills it in
        // place and never replaces it.
        list = new ArrayList<ModelCar>();
        fab = view.findViewById(R.id.fab);

        if (!permitido) {
            TextView message = (TextView) view.findViewById(R.id.empty_list_message);
            Button replaceFragmentBtn = view.findViewById(R.id.agendamento_cpfButton);
            message.setText(R.string.para_cadastrar_veiculos_complete_seu_cadastro);
            mListView.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            replaceFragmentBtn.setVisibility(View.VISIBLE);

            ((Button)view.findViewById(R.id.agendamento_cpfButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new ConfiguracoesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("userId", client.getId());
                    fragment.setArguments(bundle);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .commit();
                }
            });
            return view;
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MeuCarroAddActivity.class);
                // Request code 3 marks the add screen's result; the list is refreshed regardless,
                // because onResume syncs again when this screen returns.
                startActivityForResult(intent, 3);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        });

        groupCompany = new GroupCompany();
        // The adapter has no group company yet; the sync task supplies it before the list is first
        // filled.
        adapter = new MeuCarroListViewAdapter(getActivity(), list);

        mListView.setAdapter(adapter);
        mListView.setFocusable(false);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position indexes the shared list directly, so it matches the row the adapter
                // drew.
                ModelCar row = list.get(position);
                show_detailActivity(row.getId());
            }
        });

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!permitido) return;
        // The check runs only after the view exists, because iniciaTour looks up the pager through
        // the activity and disables fab.
        new VerificaExibeTourTask().execute();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including on return from the add and detail screens, so the list
        // always reflects the latest sync.
        new UpdateCarsFromServerTask(getActivity()).execute();
    }


    /**
     * Reloads every locally stored car into the shared list; with none, it shows the empty-list
     * message (found through the activity) and hides the list. Callers must follow with
     * adapter.notifyDataSetChanged.
     */
    void populateList() {
        mListView.setVisibility(View.VISIBLE);
        list.clear();
        list.addAll(ModelCar.getAllCars(getActivity()));
        if (list.size() == 0) {
            ((TextView) getActivity().findViewById(R.id.empty_list_message)).setText(R.string.nenhum_veiculo_cadastrado);
            mListView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
        }
    }


    private void showNewCarAlert(int countNotVerified) {
        // Chooses the noun for the count: 1 gives "novo veículo", and 3 gives "novos veículos"
        // formatted into the message together with the number 3.
        String message = countNotVerified > 1 ? "novos veículos" : "novo veículo";

        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setMessage(getString(R.string.voce_possui_novos_veiculos_confirme_a_km_atual, countNotVerified, message))
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(getActivity(), MeuVeiculoTourActivity.class);
                        intent.putExtra("onlyVerified", true);
                        startActivity(intent);
                    }
                })
                .show();
    }


    private void show_detailActivity(long carId) {
        Intent intent = new Intent(getActivity(), MeuCarroDetailActivity.class);
        intent.putExtra("carId", carId);
        getActivity().startActivity(intent);
    }


    /**
     * Runs the server sync off the main thread, then either alerts about unverified cars or
     * refreshes the list.
     */
    private class UpdateCarsFromServerTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private ProgressDialog progressDialog;
        private int countNotVerified;

        public UpdateCarsFromServerTask(Context context) {
            this.context = context;
            this.countNotVerified = 0;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate, non-cancellable dialog, dismissed in onPostExecute whatever the
            // outcome.
            progressDialog = ProgressDialog.show(context, "", getText(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {

                // Order matters: the verified flags are set first, then the server update runs,
                // and only then is the unverified count read.
                ModelCar.setAllVerified(context);
                ModelCar.updateCarsFromServer(context, client.getServer_id().toString());
                countNotVerified = ModelCar.isAllVerified(context);
                GroupCompanyProxy pGroupCompany = new GroupCompanyProxy(context);
                groupCompany = pGroupCompany.getCompany();
                // Setting the company here, before onPostExecute fills the list, means getView has
                // a company by the time the first rows are drawn.
                adapter.setGroupCompany(groupCompany);
                return "ok";
            } catch (Exception ex) {
                Log.e("UPDATE CARS", "Erro ao atualizar veiculos: " + ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A screen left before the sync ended shows nothing; it syncs again when it resumes.
            if (getActivity() == null) {
                return;
            }
            // When cars await confirmation, the alert takes the place of the list refresh; the
            // list is refreshed on the next resume.
            if (countNotVerified != 0) {
                showNewCarAlert(countNotVerified);
                return;
            }
            populateList();
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Builds two pages: the first uses texts from the string array, and the second uses blank
     * strings because the tooltip on fab carries that step's message.
     */
    private void iniciaTour() {
        List<String[]> abas = new ArrayList<String[]>();

        abas.add(getResources().getStringArray(R.array.meus_veiculos_tour_array));
        abas.add(new String[]{"", ""});

        tourPagerAdapter = new TourPagerAdapter(getActivity(), abas);
        tourPagerAdapter.setmListener(this);

        // The pager belongs to the activity's layout, not to this fragment's view.
        viewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(tourPagerAdapter);

        currentTourIndex = 0;
        // The add button stays disabled until onNextClick finishes the tour.
        fab.setEnabled(false);
    }


    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }


    @Override
    public void onPageSelected(int i) {
        // Swiping back to page 0 removes the tooltip, restores the button text and resets
        // progress, so moving forward again repeats step 1.
        if (i == 0) {
            if (myToolTipView != null) myToolTipView.remove();
            TourHelper.changeViewPagerButtonText(viewPager, 0, getString(R.string.proximo));
            currentTourIndex = 0;
            return;
        }

        if (i == 1) {
            // A button press has already raised the index to 1 and called setCurrentItem, which
            // lands here and returns; a swipe arrives with index 0 and advances through
            // onNextClick(true).
            if (i == currentTourIndex) return;
            onNextClick(true);
        }
    }


    @Override
    public void onPageScrollStateChanged(int i) {
    }


    @Override
    public void onNextClick(Boolean fromSwipe) {
        // Trace: the first press takes the index from 0 to 1 and shows the tooltip page; the
        // second press takes it to 2 and ends the tour.
        currentTourIndex++;

        if (currentTourIndex == 1) {
            // After a swipe the pager is already on page 1.
            if (!fromSwipe)
                viewPager.setCurrentItem(1, true);
            if (myToolTipView != null) myToolTipView.remove();
            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.ok_entendi));
            myToolTipView = TourHelper.showPopupDialogForItem(getActivity(), getString(R.string.cadastre_seus_veiculos_aqui), fab);
        }

        if (currentTourIndex > 1) {
            // The tooltip exists here, because the index only passes 1 after the step that creates
            // it.
            myToolTipView.remove();
            // Removing the adapter clears the tour pages from the screen.
            viewPager.setAdapter(null);
            new TourViewedTask().execute();
            fab.setEnabled(true);
        }
    }


    /**
     * Records on the server that the "meu_veiculo" tour was seen; failures are only logged.
     */
    private class TourViewedTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void ... voids) {
            try {
                ModelClient.telaTourVista(serverUserId, "meu_veiculo");
                return "ok";
            } catch (Exception ex) {
                Log.e("Erro", "Erro: " + ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }


    /**
     * Asks the server, under the same "meu_veiculo" key that TourViewedTask records, whether the
     * tour should be shown.
     */
    private class VerificaExibeTourTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                return ModelClient.exibeTelaTour(serverUserId, "meu_veiculo");
            } catch (Exception ex) {
                Log.e("Erro", "Erro: " + ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean exibeTour) {
            super.onPostExecute(exibeTour);

            // exibeTour is null when the check failed; a screen left meanwhile checks again when shown
            if (Boolean.TRUE.equals(exibeTour) && permitido && getActivity() != null) iniciaTour();
        }
    }
}
