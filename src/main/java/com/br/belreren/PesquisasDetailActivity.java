/*
 * Runs a survey screen: onCreate starts ResearchsFromServerTask, which downloads the questions for
 * pesquisaId into the shared list and then binds that list to the pager through
 * PesquisasDetailPagerAdapter. The adapter reports each answer back through onDialogClick.
 * onDialogClick stores the chosen alternative indexes and may turn the current page into a reason
 * (motivo) prompt that returns through respondeuMotivo. It then moves the pager to the jump target
 * or to the next page, or, after the last question, starts ResearchsToServerTask. That task posts
 * the JSON from montaJSON and closes the screen once the thank-you dialog is confirmed, while
 * onVoltarClick walks back along the idQuemMeChamou link each page keeps.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PesquisasDetailActivity extends AppCompatActivity implements PesquisasDetailPagerAdapter.OpcoesDialogListener{

    private CustomViewPager mViewPager;
    private PesquisasDetailPagerAdapter adapterDetail;
    /**
     * Questions in page order: an index here is both the pager page index and the id passed to the
     * answer callbacks. The load task fills it, and every answer handler and montaJSON read it.
     */
    private List<PesquisasDetailListViewItem> list;
    /**
     * Read from the launching Intent. pesquisaId selects the questions to download, eventoId and
     * pesquisaId go into the submitted JSON, and clienteServerId is part of the submit URL.
     */
    private Long pesquisaId, clienteId, eventoId, clienteServerId;
    /**
     * Every ordemProximaPergunta seen while parsing. A question whose ordem is already in here
     * when it is parsed is marked disabled.
     */
    private List<Integer> pulos;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pesquisas_detail);
        // Recupera dados do Bundle - Parâmetros
        pesquisaId = getIntent().getExtras().getLong("pesquisaId");
        eventoId = getIntent().getExtras().getLong("eventoId");
        clienteId = getIntent().getExtras().getLong("clienteId");
        clienteServerId = getIntent().getExtras().getLong("clienteServerId");
        String nome = getIntent().getExtras().getString("nome");
        pulos = new ArrayList<Integer>();

        // Inititalize Toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(nome);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mViewPager = (CustomViewPager) findViewById(R.id.pesquisas_DetailListView);
        // Paging is turned off. The answer handlers move between questions with setCurrentItem
        // instead.
        mViewPager.setPagingEnabled(false);
        list = new ArrayList<PesquisasDetailListViewItem>();

        // Carrega lista a partir do servidor
        ResearchsFromServerTask mForTask = new ResearchsFromServerTask(this);
        mForTask.execute();

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the toolbar carries only the up button set up in
        // onCreate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        Log.w("MENU ITEM", item.toString());

        // Up closes the screen the same way back does, and answers not yet submitted are not sent.
        if (id == android.R.id.home) {
            finishThisActivity();
        }

        return super.onOptionsItemSelected(item);
    }


    public void onBackPressed() {
        // Back always finishes the screen rather than stepping to the previous question; stepping
        // back goes only through onVoltarClick.
        finishThisActivity();
    }

    private void finishThisActivity() {
        finish();
    }

    /**
     * Processa Threads para Agradecer ao usuario por responder a pesquisa
     */
    private void thank_you() {
        // Submission runs in the background, and the screen stays open until the thank-you dialog
        // is confirmed.
        ResearchsToServerTask mForTask = new ResearchsToServerTask(this);
        mForTask.execute();
    }

    /**
     * Processa resposta
     *
     * @param respostas
     * @param id
     * @param resposta
     */
    public void onDialogClick(List<Integer> respostas, int id, String resposta) {
        // A proximaPergunta of 0 means no jump. ultimaResposta stays -1 when respostas is empty.
        int proximaPergunta = 0;
        int ultimaResposta = -1;

        // The list passed in is kept by reference, so a later change to it, such as the clear in
        // onVoltarClick, changes this question's answers.
        list.get(id).setRespostas(respostas);

        // An empty resposta keeps the text stored before. respondeuMotivo relies on this when it
        // passes the stored text back in.
        if (!resposta.equals(""))
            list.get(id).setResposta(resposta);

        // Verifica se precisa de motivo ao selecionar resposta. Se sim, adiciona motivo automaticamente
        if (precisaMotivoResultado(id))
            return;

        // Recupera a última resposta
        for (int i=0; i<respostas.size(); i++) {
            ultimaResposta = respostas.get(i);
        }

        // Verifica se chegou ao fim da lista de perguntas
        if (id == list.size()-1) {
            thank_you();
            return;
        }

        // Jumps apply only to a single answer. With several selected alternatives the flow falls
        // through to the next page.
        if (respostas.size() == 1) {
            // Pega a proxima pergunta da ultima alternativa selecionada
            if (ultimaResposta != -1) {
                proximaPergunta = list.get(id).getAlternativasItens().get(ultimaResposta).getProximaPergunta();
            }

            // Chegou no fim da lista de perguntas (ordem da proxima pergunta > tamanho da lista de perguntas)
            if (proximaPergunta > list.size()) {
                thank_you();
                return;
            }

            // Preenche o "idQuemMeChamou". Anotando quem fez a pergunta atual chegar aqui
            if (proximaPergunta != 0 && proximaPergunta <= list.size()) {
                list.get(proximaPergunta - 1).setIdQuemMeChamou(id);
                mViewPager.setCurrentItem((proximaPergunta-1), true);
                return;
            }
        }

        // Default step for no jump, several answers or an empty selection. The next page remembers
        // this one so that onVoltarClick can return here.
        list.get(id + 1).setIdQuemMeChamou(id);
        mViewPager.setCurrentItem((id + 1), true);
    }

    public void onVoltarClick(int id) {
        // idQuemMeChamou is 0 until onDialogClick sets it, so a page never reached by a forward
        // step returns to the first page.
        int id_quem_me_chamou = (int) list.get(id).getIdQuemMeChamou();
        // Clears the caller's selected indexes in place, which is the same list object the caller
        // received in onDialogClick.
        list.get(id_quem_me_chamou).getRespostas().clear();

        // Also resets the text answer and idAlternativaResposta of every page the caller's
        // alternatives can jump to, so that a different choice does not carry those answers along.
        for (PesquisasDetailAlternativa pda : list.get(id_quem_me_chamou).getAlternativasItens()) {
            // Limpa a resposta das perguntas para onde esta pergunta pode pular
            if (pda.getProximaPergunta() != 0 && pda.getProximaPergunta() <= list.size()) {
                list.get(pda.getProximaPergunta()-1).setResposta("");
                list.get(pda.getProximaPergunta()-1).setIdAlternativaResposta(0);
            }
        }

        mViewPager.setCurrentItem(id_quem_me_chamou, true);
    }


    /**
     * Verifica se a pergunta atual precisa de Motivo no resultado.
     * Se sim, retorna true!
     *
     * @param id - id da pergunta atual
     * @return boolean
     */
    private Boolean precisaMotivoResultado(int id) {
        // Scans the selected indexes of this question only. For example, answers [0, 2] that both
        // require reasons prompt for 0 first; after that reason is stored, the next call prompts
        // for 2; the third call returns false.
        Boolean result = false;
        // Procura apenas na pergunta atual
        PesquisasDetailListViewItem listItem = list.get(id);

        List<Integer> respostas = listItem.getRespostas();
        for (int i=0; i<respostas.size(); i++) {
            int alternativaId = listItem.getRespostas().get(i);

            // -1 marks no selection and ends the scan.
            if (alternativaId == -1)
                break;

            PesquisasDetailAlternativa pda = listItem.getAlternativasItens().get(alternativaId);
            String motivo = pda.getMotivo();

            // Alternatives marked NAO never need a reason.
            if (motivo.equals("NAO"))
                continue;

            // Only the first alternative without a stored reason is prompted, so the prompts come
            // one at a time.
            if (pda.getMotivoResposta() == null) {
                // The page is looked up by its tag, which must be this question's item object for
                // the prompt to find its views.
                View listViewItem = mViewPager.findViewWithTag(list.get(id));

                solicitaMotivoResultadoView(listViewItem, id, alternativaId, motivo, pda);

                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Solicita Motivo do Resultado
     *
     * @param view
     * @param id
     * @param alternativaId
     * @param motivo
     * @param pda
     */
    private void solicitaMotivoResultadoView(View view, final int id, final int alternativaId, String motivo, final PesquisasDetailAlternativa pda) {
        TextView txtPergunta;
        TextView txtLabelRespostaObrigatoria;
        final EditText txtResposta;
        Button botaoAvancar;

        // Reuses the question page's own views rather than opening a dialog.
        txtPergunta = (TextView) view.findViewById(R.id.txtPergunta);
        txtLabelRespostaObrigatoria = (TextView) view.findViewById(R.id.txtRespostaObrigatoria);
        txtResposta = (EditText) view.findViewById(R.id.txtResposta);
        botaoAvancar = (Button) view.findViewById(R.id.pesquisa_avancar_Button);

        // For multiple-answer questions the prompt names the alternative that needs the reason,
        // since several may be selected.
        if (list.get(id).getTipoPergunta().equals("MULTIPLA_RESPOSTA")) {
            txtPergunta.setText(getString(R.string.por_favor_informe_o_motivo_para_resposta, pda.getValor()));
        } else {
            txtPergunta.setText(R.string.por_favor_informe_o_motivo);
        }

        ListView listAlternativas = (ListView) view.findViewById(R.id.pesquisas_alternativas_ListView);

        txtResposta.setText("");
        txtLabelRespostaObrigatoria.setVisibility(View.GONE);

        // TEXTO asks for free text. Any other motivo value shows pda.getMotivos() as a
        // single-choice list, which requires that list to have been set while parsing.
        if (motivo.equals("TEXTO")) {
            listAlternativas.setVisibility(View.GONE);
            txtResposta.setVisibility(View.VISIBLE);
        } else {
            listAlternativas.setVisibility(View.VISIBLE);
            txtResposta.setVisibility(View.GONE);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, pda.getMotivos());
            listAlternativas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listAlternativas.setAdapter(adapter);
        }


        // These listeners replace the ones already on the page, so the next advance or tap records
        // a reason instead of an answer. The button sends the text as typed, even when it is
        // empty.
        botaoAvancar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String texto = txtResposta.getText().toString();
                respondeuMotivo(texto, id, alternativaId);
            }
        });

        // Tapping a reason submits it at once, without the advance button.
        listAlternativas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                String texto = pda.getMotivos().get(position);
                respondeuMotivo(texto, id, alternativaId);
            }
        });

    }

    /**
     * Chama a função de próxima pergunta do OnDialogClick
     *
     * @param texto
     * @param id
     */
    private void respondeuMotivo(String texto, int id, int alternativaId) {
        // Storing the reason is what lets precisaMotivoResultado pass this alternative on the next
        // call.
        list.get(id).getAlternativasItens().get(alternativaId).setMotivoResposta(texto);

        // A null stored answer becomes "", which onDialogClick treats as keeping the current text.
        String resposta = (list.get(id).getResposta() == null ? "" : list.get(id).getResposta());

        onDialogClick(list.get(id).getRespostas(), id, resposta);
    }

    /**
     * Montagem do JSON para envio ao servidor
     *
     * @return
     */
    private String montaJSON() {
        // Builds {idEvento, idPesquisa, respostas:[...]} with one entry per TEXTO or
        // SATISFACAO_NOTA question and one entry per selected alternative for any other type. On
        // failure the error text is returned instead and is posted as it is.
        String result = "";

        try {
            PesquisasDetailListViewItem item;

            JSONObject obj = new JSONObject();
            obj.put("idEvento", eventoId);
            obj.put("idPesquisa", pesquisaId);

            JSONArray respostas = new JSONArray();

            for (int i=0; i<list.size(); i++) {
                item = list.get(i);

                if (item.getTipoPergunta().equals("TEXTO")) {

                    JSONObject resposta = new JSONObject();
                    resposta.put("idPergunta", item.getId());
                    resposta.put("resposta", item.getResposta());
                    respostas.put(resposta);

                } else if (item.getTipoPergunta().equals("SATISFACAO_NOTA")) {

                    JSONObject resposta = new JSONObject();
                    resposta.put("idPergunta", item.getId());
                    resposta.put("resposta", item.getResposta());
                    // The grade is sent twice, under resposta and under nota, with the same text.
                    resposta.put("nota", item.getResposta());
                    respostas.put(resposta);

                } else {

                    for (int j=0; j<item.getRespostas().size(); j++) {
                        int id = item.getRespostas().get(j);

                        // The -1 marker and indexes outside the alternatives list are skipped, so
                        // a question with no selection adds no entries.
                        if ((id != -1) && (id < item.getAlternativasItens().size())) {
                            JSONObject resposta = new JSONObject();
                            resposta.put("idPergunta", item.getId());
                            resposta.put("idAlternativa", item.getAlternativasItens().get(id).getIdAlternativa());
                            resposta.put("resposta", item.getAlternativasItens().get(id).getValor());
                            resposta.put("motivo", item.getAlternativasItens().get(id).getMotivoResposta());

                            respostas.put(resposta);
                        }
                    }

                }

            }
            obj.put("respostas", respostas);

            result = obj.toString();

        } catch (Exception e) {
            Log.w("ERRO", "ERRO ao montar JSON: " + e.getMessage());

            result = "ERRO ao montar JSON: " + e.getMessage();
        }

        return result;
    }

    /**
     * Carrega lista de pesquisas a partir do servidor
     */
    private class ResearchsFromServerTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;

        //constructor
        public ResearchsFromServerTask (Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // display a progress dialog
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... arg) {
            // Returns "ok" or the exception text, which onPostExecute turns into a toast. It fills
            // the shared list off the UI thread, and the list reaches the pager only in
            // onPostExecute.
            String resultado = "";

            try {
                String result = Config.downloadUrl("/pesquisas/retornaLista/" + pesquisaId, null,  null, 10000, 10000, "GET");
                PesquisasDetailListViewItem item;
                PesquisasDetailAlternativa alternativa;

                JSONObject jsonRootObject = new JSONObject(result);

                JSONArray jsonArray = jsonRootObject.getJSONArray("perguntas");

                // An empty perguntas array leaves the list as it was.
                if (jsonArray.length() != 0)
                    list.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    item = new PesquisasDetailListViewItem();

                    item.setId(jsonObject.getLong("idPergunta"));
                    // Questions are numbered by position, so the third one reads "3. " followed by
                    // its name.
                    item.setPergunta((i + 1) + ". " + jsonObject.getString("nome"));

                    // The flags are compared as the text "true". A non-empty app description
                    // replaces the name and keeps the same number.
                    if (jsonObject.getString("perguntaPorApp").equals("true") && !jsonObject.getString("descricaoPerguntaPorApp").equals("")) {
                        item.setPergunta((i + 1) + ". " + jsonObject.getString("descricaoPerguntaPorApp"));
                    }

                    item.setOrdem(jsonObject.getInt("ordem"));
                    item.setTipoPergunta(jsonObject.getString("tipo"));
                    item.setDisabled(false);

                    if (jsonObject.getString("respostaObrigatoria").equals("true"))
                        item.setObrigatoria(true);

                    // Verifica se o item precisa ser bloqueado
                    for (int x=0; x<pulos.size(); x++) {
                        if (pulos.get(x) == jsonObject.getInt("ordem"))
                            item.setDisabled(true);
                    }

                    JSONArray jsonArrayAlternativas = jsonObject.getJSONArray("alternativas");

                    List<PesquisasDetailAlternativa> itens = new ArrayList<PesquisasDetailAlternativa>();
                    List<String> alternativas = new ArrayList<String>();

                    // Realiza Loop Alternativas
                    for (int j = 0; j < jsonArrayAlternativas.length(); j++) {
                        JSONObject jsonAlternativa = jsonArrayAlternativas.getJSONObject(j);


                        alternativas.add(jsonAlternativa.getJSONObject("alternativa").getString("valor"));

                        alternativa = new PesquisasDetailAlternativa();
                        alternativa.setId(jsonAlternativa.getLong("idPerguntaAlternativa"));
                        alternativa.setIdPergunta(jsonAlternativa.getLong("idPergunta"));
                        alternativa.setIdAlternativa(jsonAlternativa.getLong("idAlternativa"));
                        // A JSON null reads as the text "null", which means no jump. Otherwise the
                        // target ordem is kept on the alternative and added to pulos.
                        if (!jsonAlternativa.getString("ordemProximaPergunta").equals("null")) {
                            alternativa.setProximaPergunta(jsonAlternativa.getInt("ordemProximaPergunta"));
                            pulos.add(jsonAlternativa.getInt("ordemProximaPergunta"));
                        }
                        alternativa.setValor(jsonAlternativa.getJSONObject("alternativa").getString("valor"));
                        alternativa.setMotivo(jsonAlternativa.getString("motivo"));

                        JSONArray jsonMotivosAlternativas = jsonAlternativa.getJSONArray("motivos");

                        // An empty motivos array leaves setMotivos uncalled.
                        if (jsonMotivosAlternativas.length() != 0) {
                            ArrayList<String> motivos = new ArrayList<String>();

                            for (int z = 0; z < jsonMotivosAlternativas.length(); z++) {
                                JSONObject jsonMotivoAlternativa = jsonMotivosAlternativas.getJSONObject(z);

                                motivos.add(jsonMotivoAlternativa.getString("descricao"));
                            }

                            alternativa.setMotivos(motivos);
                        }

                        itens.add(alternativa);
                    }


                    item.setAlternativas(alternativas);
                    item.setAlternativasItens(itens);
                    // The selecione text marks the question as unanswered for
                    // PesquisasDetailListViewAdapter.
                    item.setSelecionado(getString(R.string.selecione));
                    list.add(item);
                }

                resultado = "ok";

            } catch (Exception e) {
                Log.e("Erro", "Erro Pesquisa Detail: " + e.getMessage());

                resultado = "Erro: " + e.getMessage();
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // Only "ok" counts as success. Otherwise the values of a JSON object result are joined
            // into a toast, and a non-JSON result is shown as it is.
            if (result.equals("ok")) {
                // The adapter is built only after the list is complete.
                adapterDetail = new PesquisasDetailPagerAdapter(context, list);
                mViewPager.setAdapter(adapterDetail);
            } else {
                try {
                    JSONObject jObject = new JSONObject(result);
                    Iterator<String> iter = jObject.keys();
                    String errorMessage = "";
                    while (iter.hasNext()) {
                        errorMessage += jObject.getString(iter.next()) + " ";
                    }

                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }

        }
    }


    /**
     * Envia respostas para servidor
     */
    private class ResearchsToServerTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;

        //constructor
        public ResearchsToServerTask (Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // display a progress dialog
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... arg) {
            String resultado = "";

            try {
                // montaJSON runs on this background thread. The server reply is only logged, and
                // any call that does not throw counts as success.
                String result = Config.postJSON("/pesquisas/recebeRespostas/" + clienteServerId, montaJSON());
                Log.w("Retorno", result);

                resultado = "ok";

            } catch (Exception e) {
                Log.e("Erro", "Erro Pesquisa Detail: " + e.getMessage());
                resultado = "Erro: " + e.getMessage();
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (result.equals("ok")) {
                // Sets the Util.FORCE_MENU_RELOAD preference to "1" before the dialog is shown.
                Config.savePreferencesString(Util.FORCE_MENU_RELOAD, "1", context);

                // Not cancelable, so OK is the only way out, and OK finishes the screen.
                new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                        .setMessage(R.string.muito_obrigado_por_suas_respostas)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishThisActivity();
                            }

                        })
                        .setCancelable(false)
                        .show();
            } else {
                // Same error display as the load task: values of a JSON result are joined into the
                // toast, and any other text is shown as it is.
                try {
                    JSONObject jObject = new JSONObject(result);
                    Iterator<String> iter = jObject.keys();
                    String errorMessage = "";
                    while (iter.hasNext()) {
                        errorMessage += jObject.getString(iter.next()) + " ";
                    }

                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }

        }
    }
}
