/*
 * Lists the signed-in client's vehicle deal proposals, offers a floating button to start a new
 * one, and runs a two-page tour when the server says it should be shown. onCreate loads the client
 * by the stored server user id and blocks the screen when CPF or phone is empty. onCreateView then
 * either shows a prompt to complete the registration or wires the list, its adapter over the
 * shared itens list, and the button. onResume starts background tasks that check the tour flag and
 * reload the deals. The history menu item toggles allDeals between active and concluded deals,
 * then reloads and retitles. The tour moves forward through onPageSelected and onNextClick, which
 * share currentTourIndex.
 */
package com.br.belreren;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

@SuppressWarnings("ConstantConditions")
public class NegociarVeiculoFragment extends Fragment implements TourPagerAdapter.TourClickListener, ViewPager.OnPageChangeListener {

    private ArrayList<NegociarVeiculoListViewItem> itens;
    private ListView negociarListView;
    private NegociarVeiculoListViewAdapter adapter;
    /**
     * False when the client lacks a CPF or phone; it gates the list setup in onCreateView and both
     * background tasks in onResume.
     */
    private boolean permitido;
    private Button agendamento_cpfButton;
    private TextView agendamento_mensagemTextView;
    private ModelPurchaseProposal modelPurchaseProposal;
    private FloatingActionButton fab;
    private Long serverUserId;
    /**
     * False shows active deals and true shows concluded ones; it is sent to the server refresh and
     * picks the menu variant and the title.
     */
    private boolean allDeals;
    private ModelClient client;
    private TourPagerAdapter tourPagerAdapter;
    private ViewPager viewPager;
    /**
     * 0 while the first tour page shows, 1 once the tooltip is up, and above 1 when the tour has
     * ended.
     */
    private int currentTourIndex;
    private ToolTipView myToolTipView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();

        permitido = true;
        allDeals = false;
        setHasOptionsMenu(true);

        // Long.parseLong throws NumberFormatException when the stored value is null or not
        // numeric, which fails the fragment's creation.
        serverUserId = Long.parseLong(Config.getServerUserId(getActivity()));

        client = new ModelClient();
        client.setContext(getActivity());
        client.getUserByServerId(serverUserId);

        // TextUtils.isEmpty treats null as empty, so a missing or blank value in either field
        // disables the deal screen.
        if (TextUtils.isEmpty(client.getCpf()) || TextUtils.isEmpty(client.getPhone())) {
            permitido = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_negociar_veiculo, container, false);
        agendamento_mensagemTextView = (TextView) rootView.findViewById(R.id.agendamento_mensagemTextView);
        agendamento_cpfButton = (Button) rootView.findViewById(R.id.agendamento_cpfButton);

        agendamento_cpfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new ConfiguracoesFragment();
                Bundle b = new Bundle();
                // The settings fragment gets the client's local id under "userId" and replaces
                // this fragment in content_frame.
                b.putLong("userId", client.getId());
                fragment.setArguments(b);

                FragmentManager fragmentManager = getFragmentManager();

                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment)
                        .commit();
            }
        });

        negociarListView = (ListView) rootView.findViewById(R.id.negociarListView);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        // Returning here leaves itens, adapter and modelPurchaseProposal unset; onResume checks
        // permitido first, so its loading tasks never run.
        if (!permitido) {
            agendamento_mensagemTextView.setText(R.string.para_enviar_propostas_voce_devera_completar_seu_cadastro);
            agendamento_mensagemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            negociarListView.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            agendamento_cpfButton.setVisibility(View.VISIBLE);

            return rootView;
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent vaiPraPrimeiraTelaDeNegociacao = new Intent(getActivity(), NegociarVeiculoPreSelectionActivity.class);
                getActivity().startActivity(vaiPraPrimeiraTelaDeNegociacao);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        });

        modelPurchaseProposal = new ModelPurchaseProposal();
        modelPurchaseProposal.setContext(getActivity());
        itens = new ArrayList<>();
        // The adapter keeps this same list instance, so DealsFromServerTask refills itens in place
        // instead of replacing it.
        adapter = new NegociarVeiculoListViewAdapter(getActivity(),itens);
        negociarListView.setAdapter(adapter);
        defineFragmentTitle();
        populateListViewClickListener();

        return rootView;
    }

    private void populateListViewClickListener() {
        negociarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                // The position indexes itens directly because the list has no header rows and the
                // adapter's item ids are positions.
                NegociarVeiculoListViewItem selectedItem = itens.get(position);

                Intent proximoPasso = new Intent(getActivity(),NegociarVeiculoAddActivity.class);
                // Maps the shown finality label back to a deal key; null is sent when no label
                // matches.
                proximoPasso.putExtra("finality",defineDealType(selectedItem.getFinality()));
                // The company id is held as a string, so a non-numeric value throws here on click.
                proximoPasso.putExtra("empresaId",Integer.parseInt(selectedItem.getEmpresaId()));
                proximoPasso.putExtra("marcaBandeira",selectedItem.getMarca());
                proximoPasso.putExtra("empresaName",selectedItem.getEmpresaName());
                proximoPasso.putExtra("crmId",selectedItem.getCrmId());

                proximoPasso.putExtra("dealId",selectedItem.getId());

                startActivity(proximoPasso);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);

            }
        });
    }

    /**
     * Compares against localized resource strings, so only an exact match counts; for example, a
     * label equal to comprar_veiculo_seminovo returns "deal_car_used".
     */
    private String defineDealType(String value) {

        if (value.equals(getString(R.string.comprar_veiculo_novo))){
            return "deal_car_new";
        }

        if (value.equals(getString(R.string.comprar_veiculo_seminovo))){
            return "deal_car_used";
        }

        if (value.equals(getString(R.string.vender_meu_veiculo))){
            return "deal_car_sell";
        }

        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu variant mirrors allDeals; invalidateOptionsMenu in onOptionsItemSelected makes
        // this run again after each toggle.
        if (allDeals) {
            inflater.inflate(R.menu.menu_deal_history_green, menu);
        } else {
            inflater.inflate(R.menu.menu_deal_history, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_history) {
            // Toggles the filter, rebuilds the menu, reloads the list and updates the title; the
            // method returns true for every item, so it consumes all menu selections.
            allDeals = !allDeals;
            getActivity().invalidateOptionsMenu();
            getDealsFromServer();

            defineFragmentTitle();
        }

        return true;
    }

    private void defineFragmentTitle() {
        if (allDeals) {
            getActivity().setTitle(R.string.negociacoes_concluidas);
        } else {
            getActivity().setTitle(R.string.negociacoes_ativas);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        if (!permitido) return;

        // Both run on each resume, so returning from the add screen refreshes the list.
        new VerificaExibeTourTask().execute();

        getDealsFromServer();
    }

    private void getDealsFromServer() {
        new DealsFromServerTask(getActivity()).execute();
    }

    private void iniciaTour() {
        List<String[]> array = new ArrayList<>();
        // The first page's text comes from the resource array; the second page has empty strings,
        // and the tooltip on the fab carries its message.
        array.add(getResources().getStringArray(R.array.negociar_veiculo_tour_array));
        array.add(new String[]{"",""});

        tourPagerAdapter = new TourPagerAdapter(getActivity(), array);
        tourPagerAdapter.setmListener(this);

        // The ViewPager is looked up in the activity's layout, not in this fragment's root view.
        viewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(tourPagerAdapter);
        currentTourIndex = 0;
        // The fab stays disabled until onNextClick ends the tour.
        fab.setEnabled(false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int currentPage) {
        // Swiping back to the first page removes the tooltip and resets the button text and the
        // index, so the next advance shows the tooltip again.
        if (currentPage == 0) {
            if (myToolTipView != null)
                myToolTipView.remove();

            TourHelper.changeViewPagerButtonText(viewPager,0, getString(R.string.proximo));
            currentTourIndex = 0;
        } else if (currentPage == 1) {
            // A button press already set the index to 1 before setCurrentItem fired this callback;
            // returning avoids a second advance. For example: next is clicked, the index becomes
            // 1, setCurrentItem(1) leads to onPageSelected(1), and 1 == 1 returns.
            if (currentPage == currentTourIndex) return;
            onNextClick(true);
        }
    }


    @Override
    public void onNextClick(Boolean fromSwipe) {
        // Each button press, or each swipe onto page 1, increments the index: reaching 1 shows the
        // tooltip, and reaching 2 ends the tour.
        currentTourIndex++;

        if (currentTourIndex == 1) {
            // sempre vai para página 2
            if (fromSwipe == false) {
                // A swipe has already moved the pager, so only a button press moves it here.
                viewPager.setCurrentItem(1, true);
            }

            if (myToolTipView != null)
                myToolTipView.remove();

            TourHelper.changeViewPagerButtonText(viewPager,1,getString(R.string.ok_entendi));
            myToolTipView = TourHelper.showPopupDialogForItem(getActivity(), getString(R.string.clique_aqui_e_inicie_sua_negociacao_hoje_mesmo), fab);
        }

        if (currentTourIndex > 1) {
            // The tooltip was set when the index reached 1, which must happen before the index can
            // exceed 1. Clearing the adapter hides the pages, and the server is told that the tour
            // was seen.
            myToolTipView.remove();
            viewPager.setAdapter(null);

            new TourViewedTask().execute();

            fab.setEnabled(true);
        }
    }

    /**
     * Reads the proposals in the background and puts them into itens in place on the main thread,
     * because the adapter holds this same list instance and the list may lay out at any time.
     * "ok" signals success; any other result is an error text.
     */
    private class DealsFromServerTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private ProgressDialog progressDialog;
        /**
         * Filled off the main thread and copied into itens only after success, so a failed load
         * leaves the current list untouched.
         */
        private ArrayList<NegociarVeiculoListViewItem> novosItens = new ArrayList<>();

        public DealsFromServerTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // An indeterminate dialog covers the screen until onPostExecute dismisses it, on
            // success and on failure alike.
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result;
            try {
                GroupCompanyProxy companyProxy = new GroupCompanyProxy(context);
                GroupCompany selectedCompany = companyProxy.getCompany();

                // Refreshes this client's proposals from the server using the allDeals filter,
                // then reads them for the selected company.
                ModelPurchaseProposal.updateFromServer(context, client.getServer_id().toString(), allDeals);

                for (NegociarVeiculoListViewItem item : modelPurchaseProposal.getPurchaseProposals(selectedCompany)) {
                    // Only the first newline goes; for example "\nA\nB" becomes "A\nB".
                    item.setExtraInfo(item.getExtraInfo().replaceFirst("\n", ""));
                    novosItens.add(item);
                }
                result = "ok";

            } catch (Exception e){
                Log.e("ERRO", "Erro: " + e.getMessage());
                // Any exception, including a null pointer, becomes this text, and items gathered
                // before the failure are dropped.
                result = "Erro: " + e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (result.equals("ok")){
                itens.clear();
                itens.addAll(novosItens);
                adapter.notifyDataSetChanged();
                // An empty result hides the list rather than showing an empty one.
                if (itens.size() == 0){
                    negociarListView.setVisibility(View.GONE);
                }
                else {
                    negociarListView.setVisibility(View.VISIBLE);
                }
            } else {
                // On failure the previous items stay on screen and a toast tells the user.
                Log.e("ERRO", "Erro ao exibir lista. " + result);
                Toast.makeText(context,
                        getString(R.string.nao_foi_possivel_carregar_a_lista_do_servidor),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private class VerificaExibeTourTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // Stays null if the check throws; onPostExecute treats null the same as false.
            Boolean exibirTour = null;

            try {
                exibirTour = ModelClient.exibeTelaTour(serverUserId, "negociar_veiculo");

            } catch (Exception e) {
                Log.e("Erro", "Erro: " + e.getMessage());

            }
            return exibirTour;
        }

        @Override
        protected void onPostExecute(Boolean exibirTour) {
            super.onPostExecute(exibirTour);

            // null when the server check failed
            if (Boolean.TRUE.equals(exibirTour) && permitido) {
                iniciaTour();
            }
        }
    }

    private class TourViewedTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // Stays null on failure; onPostExecute ignores the result, so a failed mark is only
            // logged.
            String result = null;

            try {
                ModelClient.telaTourVista(serverUserId, "negociar_veiculo");
                result = "ok";
            } catch (Exception e) {
                Log.e("Erro", "Erro: " + e.getMessage());

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
