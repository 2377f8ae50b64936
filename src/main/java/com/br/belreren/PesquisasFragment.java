/*
 * Lists the logged-in user's pending surveys and opens the survey detail screen when one is
 * tapped. Each resume starts two background tasks. One downloads the survey list for the stored
 * user id and rebuilds the list. The other asks whether the surveys tour should be shown and, if
 * so, sets up a two-page tour pager. Tour swipes and the tour's next button both go through
 * onNextClick, which counts the step in currentTourIndex, shows a tooltip over the list at step
 * one and, past it, removes the tour and records it as viewed in the background.
 */
package com.br.belreren;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PesquisasFragment extends Fragment implements TourPagerAdapter.TourClickListener, ViewPager.OnPageChangeListener {
    private List<PesquisasListViewItem> list;
    private PesquisasListViewAdapter adapter;
    private ListView mListView;
    /**
     * Parsed in onCreateView from the stored server user id; used in the survey list URL and
     * passed to the detail screen as clienteServerId.
     */
    private long clientId;
    private TextView txtPesquisasPendentes;
    private ImageView event_icon;
    private ToolTipView myToolTipView;

    /**
     * Same value as clientId, used by the tour tasks.
     */
    private Long serverUserId;
    private TourPagerAdapter tourPagerAdapter;
    private ViewPager viewPager;
    /**
     * 0 on the first tour page, 1 on the second, above 1 once the tour is finished. onPageSelected
     * and onNextClick both read it, so a swipe and a button press do not advance twice.
     */
    private int currentTourIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_pesquisas, container, false);

        // The activity must be an AppCompatActivity or the cast throws; the action bar is shown
        // only if one exists.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        event_icon = (ImageView) v.findViewById(R.id.event_icon);

        txtPesquisasPendentes = (TextView) v.findViewById(R.id.txtPesquisasPendentes);
        txtPesquisasPendentes.setText(R.string.nenhuma_pesquisa_pendente);

        // Long.parseLong throws NumberFormatException if the stored id is not a number.
        clientId = Long.parseLong(Config.getServerUserId(getActivity()));
        serverUserId = clientId;

        mListView = (ListView) v.findViewById(R.id.pesquisas_ListView);
        list = new ArrayList<PesquisasListViewItem>();
        // The adapter reads this same list, which ResearchsFromServerTask later refills.
        adapter = new PesquisasListViewAdapter(getActivity(), list);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // clienteId is the survey's own client, while clienteServerId is the logged-in
                // user's id.
                Long pesquisaId = list.get(position).getId();
                Intent it = new Intent(getActivity(), PesquisasDetailActivity.class);
                it.putExtra("pesquisaId", pesquisaId);
                it.putExtra("eventoId", list.get(position).getEventoId());
                it.putExtra("clienteId", list.get(position).getClienteId());
                it.putExtra("clienteServerId", clientId);
                it.putExtra("nome", list.get(position).getName());
                startActivity(it);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both tasks run on every resume, so coming back from a survey reloads the list behind a
        // progress dialog and checks the tour again.
        ResearchsFromServerTask rTask = new ResearchsFromServerTask(getActivity());
        rTask.execute();

        VerificaExibeTourTask verificaExibeTourTask = new VerificaExibeTourTask();
        verificaExibeTourTask.execute();
    }

    /**
     * The tour has two pages: the texts of the string array and a page of two empty strings, on
     * which onNextClick then shows a tooltip over the list.
     */
    private void iniciaTour() {
        String[] textos = getResources().getStringArray(R.array.pesquisas_tour_array);

        List<String[]> textosList = new ArrayList<>();
        textosList.add(textos);

        String[] emptyArray = new String[2];
        emptyArray[0] = "";
        emptyArray[1] = "";
        textosList.add(emptyArray);

        tourPagerAdapter = new TourPagerAdapter(getActivity(), textosList);
        tourPagerAdapter.setmListener(this);

        // The pager is looked up in the activity's layout, not in this fragment's view.
        viewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(tourPagerAdapter);

        currentTourIndex = 0;
    }

    /**
     * Reads the surveys into its own list in the background; onPostExecute puts them into the
     * adapter's list on the main thread, as the list view may read it at any time.
     */
    private class ResearchsFromServerTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private ProgressDialog dialog;
        /**
         * Filled in the background and only copied into the shown list on success.
         */
        private List<PesquisasListViewItem> novosItens = new ArrayList<PesquisasListViewItem>();

        /**
         * The dialog opened here is dismissed in onPostExecute on success and on error.
         */
        @Override
        protected void onPreExecute() {

            //Progress Dialog
            this.dialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde),
                    true);

        }

        public ResearchsFromServerTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String retorno = "ok";
            // Any exception, such as a failed download or malformed JSON, stops parsing and
            // returns "Erro: " plus its message. Items parsed before it are never shown, because
            // onPostExecute uses novosItens only on "ok".
            try {

                GroupCompanyProxy groupCompanyProxy = new GroupCompanyProxy(context);
                GroupCompany groupCompany = groupCompanyProxy.getCompany();

                String url = "/pesquisas/retornaLista2/" + clientId;

                String response = Config.downloadUrl(url, null, null,
                        10000, 10000, "GET");
                JSONArray itens = new JSONArray(response);
                PesquisasListViewItem item;

                // onPostExecute replaces the previous contents with these and notifies the adapter.
                for (int i = 0; i < itens.length(); i++) {
                    JSONObject json = itens.getJSONObject(i);

                    item = new PesquisasListViewItem();

                    item.setId(json.getLong("idPesquisa"));
                    item.setEventoId(json.getLong("idEvento"));
                    item.setClienteId(json.getLong("idCliente"));
                    // The third entry gets "3. ", then idTipoEvento, then " - Protocolo: " and
                    // idEvento.
                    item.setName(String.valueOf(i + 1) + ". " + json.getString("idTipoEvento")
                            + " - Protocolo: " + json.getString("idEvento"));

                    // A vehicle given as JSON null gets no subtitle. A missing modelo, placa or
                    // chassi field is left as an empty string in the formatted subtitle.
                    if (json.has("veiculo") && !json.getString("veiculo").equals("null")) {
                        JSONObject jsonVeiculo = json.getJSONObject("veiculo");

                        String model = "";
                        String plate_or_chassi = "";

                        if (jsonVeiculo.has("modelo")) {
                            model = jsonVeiculo.getString("modelo");
                        }

                        // Both branches use the same format string; the company setting only
                        // decides whether plate or chassis fills it.
                        if (groupCompany.getUsePlate()) {
                            if (jsonVeiculo.has("placa")) {
                                plate_or_chassi = jsonVeiculo.getString("placa");
                            }
                            item.setSubtitle(getString(R.string.veiculo_placa_ou_chassi_e_modelo, plate_or_chassi, model));
                        } else {
                            if (jsonVeiculo.has("chassi")) {
                                plate_or_chassi = jsonVeiculo.getString("chassi");
                            }
                            item.setSubtitle(getString(R.string.veiculo_placa_ou_chassi_e_modelo, plate_or_chassi, model));
                        }
                    }
                    novosItens.add(item);
                }
            } catch (Exception e) {
                Log.e("Erro", "Erro Pesquisa: " + e.getMessage());
                retorno = "Erro: " + e.getMessage();
            }
            return retorno;
        }

        @Override
        protected void onPostExecute(String result) {

            String mensagem = "";
            super.onPostExecute(result);

            dialog.dismiss();

            // Only a download that parsed completely returns "ok".
            if (result.equals("ok")) {
                list.clear();
                list.addAll(novosItens);
                adapter.notifyDataSetChanged();
                // One survey gives "" and two or more give "s" as the format's second argument.
                String plural = "";
                if (list.size() > 1) {
                    plural = "s";
                }
                String text;

                if (list.size() != 0) {
                    text = getString(R.string.voce_possui_n_pesquisas_para_responder,
                            list.size(), plural);
                } else {
                    text = getString(R.string.nenhuma_pesquisa_para_responder);
                }

                txtPesquisasPendentes.setText(text);
                txtPesquisasPendentes.setVisibility(View.VISIBLE);

                // The empty-state icon shows only when there is no survey.
                if (list.size() == 0)
                    event_icon.setVisibility(View.VISIBLE);
                else
                    event_icon.setVisibility(View.GONE);

            } else {

                // The result is parsed as a JSON object and all its values are shown in one toast,
                // separated by spaces. If it does not parse, the result itself is shown.
                try {
                    event_icon.setVisibility(View.VISIBLE);
                    //converte para JSON
                    JSONObject json = new JSONObject(result);
                    //percorre todos os parâmetros
                    for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                        //recupera o nome do parâmetro
                        String key = iter.next();
                        //exibe a mensagem
                        mensagem += json.getString(key) + " ";
                    }
                    Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    // Reached when the result is not a JSON object, which includes the "Erro: "
                    // text from doInBackground, so the raw result is shown.
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                    Log.e("ERRO: ", " " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Asks ModelClient whether the "pesquisas" tour should be shown for this user; an exception is
     * logged and yields null.
     */
    private class VerificaExibeTourTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... cantidad) {
            Boolean exibeTela=null;
            try {
                exibeTela = ModelClient.exibeTelaTour(serverUserId, "pesquisas");
            } catch (Exception e) {
                Log.e("Erro", "Erro: " + e.getMessage());
            } finally {
                return exibeTela;
            }
        }

        @Override
        protected void onPostExecute(Boolean exibeTela) {
            super.onPostExecute(exibeTela);
            // Null and false both skip the tour.
            if (Boolean.TRUE.equals(exibeTela)) {
                iniciaTour();
            }
        }
    }

    /**
     * Marks the "pesquisas" tour as seen for this user; the result is not used and a failure is
     * only logged.
     */
    private class TourViewedTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... cantidad) {
            String retorno = null;
            try {
                ModelClient.telaTourVista(serverUserId, "pesquisas");
                retorno = "ok";
            } catch (Exception e) {
                Log.e("Erro", "Erro: " + e.getMessage());
            } finally {
                return retorno;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Swiping back to page 0 removes the tooltip, restores the button text and resets the step.
     * Reaching page 1 by swiping calls onNextClick(true), so the pager is not scrolled again.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            if (myToolTipView != null)
                myToolTipView.remove();

            TourHelper.changeViewPagerButtonText(viewPager, 0, getString(R.string.proximo));

            currentTourIndex = 0;
            return;
        } else if (position == 1) {
            // After the button already moved to page 1, currentTourIndex is 1 and this does not
            // advance a second time.
            if (position != currentTourIndex) {
                onNextClick(true);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Step 0 to 1 scrolls to page 1 unless hasScrolled, relabels the button and shows the tooltip
     * over the list. Step 1 to 2 ends the tour.
     */
    @Override
    public void onNextClick(Boolean hasScrolled) {
        currentTourIndex++;

        if (currentTourIndex == 1) {
            if (!hasScrolled)
                viewPager.setCurrentItem(1, true);

            if (myToolTipView != null)
                myToolTipView.remove();

            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.ok_entendi));

            myToolTipView = TourHelper.showPopupDialogForItem(
                    getActivity(),
                    getString(R.string.aqui_exibiremos_as_pesquisas),
                    mListView
            );
        }

        if (currentTourIndex > 1) {
            // Clearing the pager's adapter removes the tour pages; the viewed flag is then sent in
            // the background.
            myToolTipView.remove();
            viewPager.setAdapter(null);
            TourViewedTask tourViewedTask = new TourViewedTask();
            tourViewedTask.execute();
        }
    }
}
