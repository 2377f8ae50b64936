/*
 * Runs the "contact the dealership" screen, which sends a message to the server for the signed-in
 * client. onCreate loads the client by the server id kept in Config; if the CPF or phone is empty,
 * the view shows a banner and a button that opens ConfiguracoesFragment instead of the form.
 * Otherwise the form offers a dealership spinner, a reason spinner, a message and a send-copy
 * checkbox, and the send button validates them and starts SendFieldToServer. A successful send
 * stores the chosen dealership in preferences, and the next view creation preselects it. On each
 * resume the server is asked whether to show a two-page tour with tooltips, and the tour's end
 * reports it as viewed.
 */
package com.br.belreren;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.adapter.TourPagerAdapter;
import com.br.belreren.data.contact.Contact;
import com.br.belreren.helper.TourHelper;
import com.br.belreren.main_app.R;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the tour listeners so the tour's pager and its buttons call back into this fragment.
 */
public class ContatoFragment extends Fragment implements TourPagerAdapter.TourClickListener, ViewPager.OnPageChangeListener  {
    private Button agendamento_cpfButton;
    private String[] list;
    /**
     * Request code for EmpresasActivity, matched again in onActivityResult.
     */
    static final int SELECT_EMPRESA = 3;
    ArrayAdapter<String> dataEmpresasAdapter;
    List<String> listEmpresas;
    /**
     * Parallel to listEmpresas: index i of companyIds, empresaIds and listEmpresas all describe
     * spinner item i, and every insertion touches all three at the same index.
     */
    List<Long> companyIds, empresaIds;
    ModelDealer modelDealer;
    ScrollView contact_main_ScrollView;
    CheckBox contact_text_CheckBox;
    Button contact_send_Button;
    EditText contact_message_EditText;
    Spinner agendamento_empresa_spinner, contact_motivo_spinner;
    private SendFieldToServer mSyncTask;
    private TextView agendamento_mensagemTextView;
    /**
     * False when the profile lacks a CPF or phone; it decides whether the form is built and
     * whether the tour may start.
     */
    private boolean permitido = true;
    private ImageView fale_conosco_banner;
    private ModelClient client;
    private Long serverUserId;

    //Tour in app
    private ViewPager viewPager;
    private TourPagerAdapter tourPagerAdapter;
    /**
     * Tour step counter: 0 is the first page, 1 and 2 are tooltip steps, and any value above 2
     * ends the tour.
     */
    private int currentTourIndex;
    private ToolTipView myToolTipView;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        mSyncTask = null;

        // Long.parseLong throws NumberFormatException when the stored server id is not a number,
        // for example when it is empty.
        serverUserId = Long.parseLong(Config.getServerUserId(getActivity()));

        client = new ModelClient();
        client.setContext(getActivity());
        // Fills client with the fields read below for the permitido check and for the id passed to
        // ConfiguracoesFragment.
        client.getUserByServerId(serverUserId);

        // The order here sets the reason spinner's positions, and onPreExecute maps the selected
        // position back into this array.
        list = new String[]{getString(R.string.compliment),getString(R.string.tip),getString(R.string.complaint)};

        if(TextUtils.isEmpty(client.getCpf()) || TextUtils.isEmpty(client.getPhone()))
            permitido = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contato, container, false);

        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        contact_main_ScrollView = (ScrollView) rootView.findViewById(R.id.contact_main_ScrollView);
        agendamento_mensagemTextView = (TextView) rootView.findViewById(R.id.agendamento_mensagemTextView);
        agendamento_cpfButton = (Button) rootView.findViewById(R.id.agendamento_cpfButton);

        // Replaces content_frame with the settings screen and passes the local client id as
        // "userId" so the missing data can be filled in.
        agendamento_cpfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Carrega a tela de configurações para o cadastro ser completado
                Fragment fragment = new ConfiguracoesFragment();
                Bundle args = new Bundle();
                args.putLong("userId",client.getId());
                fragment.setArguments(args);

                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragment)
                        .commit();
            }
        });

        // The early return skips every form lookup, so the form fields stay null on this path; the
        // tour and the send button are gated by permitido for that reason.
        if(!permitido){
            fale_conosco_banner = (ImageView) rootView.findViewById(R.id.fale_conosco_banner);
            fale_conosco_banner.setVisibility(View.VISIBLE);
            agendamento_mensagemTextView.setText(R.string.para_contatar_a_concessionaria_complete_seu_cadastro);
            agendamento_mensagemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            contact_main_ScrollView.setVisibility(View.GONE);
            agendamento_cpfButton.setVisibility(View.VISIBLE);
            agendamento_mensagemTextView.setVisibility(View.VISIBLE);

            return rootView;
        }

        contact_message_EditText = (EditText) rootView.findViewById(R.id.contact_message_EditText);
        contact_text_CheckBox = (CheckBox) rootView.findViewById(R.id.contact_text_CheckBox);

        contact_send_Button = (Button) rootView.findViewById(R.id.contact_send_Button);
        contact_send_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendContactMessage();
            }
        });

        modelDealer = new ModelDealer();
        modelDealer.setContext(getActivity());

        agendamento_empresa_spinner = (Spinner) rootView.findViewById(R.id.agendamento_empresa_spinner);
        companyIds = new ArrayList<Long>();
        empresaIds = new ArrayList<Long>();
        listEmpresas = new ArrayList<String>();

        // The last item is always the "other dealerships" entry; for example, with two dealers the
        // positions run 0 to 3 and choosing 3 opens EmpresasActivity, whose result arrives in
        // onActivityResult.
        agendamento_empresa_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i == listEmpresas.size()-1){
                    Intent intent = new Intent(getActivity(), EmpresasActivity.class);
                    startActivityForResult(intent, SELECT_EMPRESA);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        contact_motivo_spinner = (Spinner) rootView.findViewById(R.id.contact_motivo_spinner);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        contact_motivo_spinner.setAdapter(adapter);

        // Must run after the three lists are created and the spinner is found, since it fills
        // both.
        populateEmpresas();

        return rootView;
    }

    //Roda o preExecute desta task para realizar o envio dos valores atualizados ao server
    private class SendFieldToServer extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private String value, keys[];
        private Context context;
        private String[] values;
        private int positionEmpresa;

        //Habilita o progressDialog
        @Override
        protected void onPreExecute() {
            // The spinners, checkbox and text are read here on the main thread into keys and
            // values, so doInBackground only sends data already collected.
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
            positionEmpresa = agendamento_empresa_spinner.getSelectedItemPosition();

            String sendCopy = "0";
            if(contact_text_CheckBox.isChecked())
                sendCopy = "1";

            // Five entries that line up one to one with keys.
            String msg[] = new String[5];

            // The reason text chosen in the spinner is turned into the code the server expects by
            // Contact.getContactReason.
            String motivo = Contact.getContactReason(list[contact_motivo_spinner.getSelectedItemPosition()], context);

            keys = new String[] {"data[ClientsContact][client_id]", "data[ClientsContact][message]", "data[ClientsContact][send_copy]", "data[ClientsContact][motivo_contato]", "data[ClientsContact][empresa_id]"};

            msg[0] = Config.getServerUserId(context);
            msg[1] = contact_message_EditText.getText().toString();
            msg[2] = sendCopy;
            msg[3] = motivo;
            // empresaIds is indexed by the spinner position, which works only while it stays
            // aligned with listEmpresas.
            msg[4] = empresaIds.get(positionEmpresa).toString();

            values = msg;
        }
        //Construtor
        public SendFieldToServer(Context context, String value) {
            this.context = context;
            this.value = value;
        }
        //Envia os conteúdos do usuário ao servidor, operação realizada em segundo plano
        @Override
        protected String doInBackground(Void... params) {
            String result_json = "ok";
            String response = "";
            try {
                // The path is "/clients_contacts/" plus value plus "2"; with value "add" it
                // becomes "/clients_contacts/add2".
                response = Config.downloadUrl("/clients_contacts/" + this.value + "2", keys, values);
                JSONObject resultado = new JSONObject(response);

                // The server signals success with message "ok"; the dealer's name and id are then
                // stored for selecionaEmpresaArmazenada to preselect next time.
                if (resultado.getString("message").equals("ok")) {
                    // Caso seja OK, deverá salvar a última empresa selecionada para mostrar ao usuário
                    try 
                    {
						Config.savePreferencesString(Config.ULTIMA_EMPRESA_SELECIONADA, listEmpresas.get(positionEmpresa), context);
						Config.savePreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, empresaIds.get(positionEmpresa).toString(), context);
                    }catch (Exception e){
                    	Log.e("POST DATA", "Erro ao converter retorno to JSON " + e.getMessage());
                        Util.showToastMessage(getString(R.string.nao_foi_possivel_enviar_seu_contato), Toast.LENGTH_LONG, getActivity());
                    }
                } else {
                    // The server's "errors" text is returned and later parsed in onPostExecute as
                    // a JSON object.
                    result_json = resultado.getString("errors");
                }
            }catch (Exception e){
                // After a failure the raw response, which may still be "", is returned;
                // onPostExecute then fails to parse it and only logs.
                result_json = response;
                Log.e("POST DATA", "Erro ao converter retorno to JSON " + e.getMessage());
                Util.showToastMessage(getString(R.string.nao_foi_possivel_enviar_seu_contato), Toast.LENGTH_LONG, getActivity());
            }
            return result_json;
        }
        //Fecha progressDialog
        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            mSyncTask = null;
            
            // "ok" is the sentinel for success; any other string is treated as an error JSON.
            if(result.equals("ok")){
                Toast.makeText(context, getString(R.string.seu_contato_foi_enviado),Toast.LENGTH_SHORT).show();
                contact_clearFields();

            }else{
                try{
                    JSONObject jResult = new JSONObject(result);
                    String msg = "";
                    // Joins every value of the error object, each followed by a space; for
                    // {"cpf":"x","phone":"y"} the toast reads "x y ".
                    Iterator<String> keys = jResult.keys();
                    while(keys.hasNext())
                        msg += jResult.getString(keys.next()) + ' ';
                    Toast.makeText(context, msg,Toast.LENGTH_LONG).show();
                }catch (Exception e) {
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }

        }

        @Override
        protected void onCancelled() {
            // Clears the reference so a later send can create a fresh task.
            mSyncTask = null;
        }
    }

    /**
     * Valida os campos e envia a mensagem de contato ao servidor
     */
    private void sendContactMessage() {
        // Stops here when a check fails; valida_campos has already marked the faulty fields.
        if(!valida_campos())
            return;

        Util.hideSoftKeyboard(getActivity());
        // The activity is the task's context, and "add" becomes part of the request path.
        mSyncTask = new SendFieldToServer(getActivity(), "add");
        mSyncTask.execute();
    }

    /**
    * Clear fields after success
    */
    private void contact_clearFields()
    {
        // The dealership spinner is not reset, so the last dealer stays selected for the next
        // message.
        contact_message_EditText.setText("");
        contact_text_CheckBox.setChecked(false);
        contact_message_EditText.clearFocus();
        contact_motivo_spinner.setSelection(0);
    }

    /**
     * Valida os campos do formulário
     */
    private boolean valida_campos()
    {
        int empresaSelectedPosition;
        // This local shadows the permitido field; both checks always run, so every error shows at
        // once.
        boolean permitido = true;
        clear_errors();
        // The background is reset first so a red mark from an earlier attempt disappears once a
        // dealer is chosen.
        agendamento_empresa_spinner.setBackgroundResource(R.color.white_text);

        empresaSelectedPosition = agendamento_empresa_spinner.getSelectedItemPosition();
        // Position 0 is the placeholder "select" item, which has ids of 0.
        if(empresaSelectedPosition == 0)
        {
            agendamento_empresa_spinner.setBackgroundResource(R.color.red_300);
            permitido = false;
        }

        // Only an empty string fails; a message of spaces passes.
        if(contact_message_EditText.getText().toString().equals(""))
        {
            contact_message_EditText.setError(getResources().getString(R.string.required_field));
            permitido = false;
        }

        return permitido;
    }

    private void clear_errors()
    {
        contact_message_EditText.setError(null);
    }

    private void populateEmpresas()
    {
        ModelDealer modelDealer = new ModelDealer();
        modelDealer.setContext(getActivity());
        // Each row gives companyId in p[1], empresaId in p[2] and the display name in p[3], which
        // is capitalized before being shown.
        ArrayList<String[]> cbAgendamentoEmpresas = modelDealer.comboEmpresas();

        // Index 0 of companyIds, empresaIds and listEmpresas is the placeholder with ids 0. Rows
        // below are added to all three in step. The lists end with the "other dealerships" entry,
        // also with ids 0. For example, two dealers give four names and four ids in each id list.
        companyIds.add(0L);
        empresaIds.add(0L);
        listEmpresas.add(getString(R.string.selecione));

        for(String p[] : cbAgendamentoEmpresas) {
            Long.parseLong(p[0]);
            companyIds.add(Long.parseLong(p[1]));
            empresaIds.add(Long.parseLong(p[2]));
            listEmpresas.add(Util.capitalizer(p[3]));
        }

        companyIds.add(0L);
        empresaIds.add(0L);
        listEmpresas.add(getString(R.string.outras_concessionarias));

        dataEmpresasAdapter = new ArrayAdapter<String>(getActivity(), R.layout.agendamento_add_spinner_item, listEmpresas);
        dataEmpresasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        agendamento_empresa_spinner.setAdapter(dataEmpresasAdapter);

        // Runs after the adapter is set, so setSelection has items to choose from.
        selecionaEmpresaArmazenada();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent turns into an empty name, so cancelling the picker leaves the spinner
        // unchanged.
        if(requestCode == SELECT_EMPRESA) {
            String empresaName = data == null ? "" : data.getStringExtra("SELECIONADO");

            if(!empresaName.equals("")) {
                // Verifica se a empresa já está na lista, caso esteja apenas seleciona o item
                boolean validaEmpresa = false;
                int posicaoEscolhida = 0;
                for(int j = 0; j < listEmpresas.size(); j++) {
                    if(listEmpresas.get(j).equals(empresaName)) {
                        validaEmpresa = true;
                        posicaoEscolhida = j;
                        break;
                    }
                }

                if(!validaEmpresa) {
                    // The new dealer goes just before the "other dealerships" entry so that entry
                    // stays last; with four items it is inserted at 3 and position 3 (size - 2) is
                    // selected.
                    listEmpresas.add(listEmpresas.size() - 1, empresaName);
                    dataEmpresasAdapter.notifyDataSetChanged();
                    agendamento_empresa_spinner.setSelection(listEmpresas.size() - 2, true);

                    Long companyId = data.getLongExtra("companyId", 0);
                    Long empresaId = data.getLongExtra("empresaId", 0);
                    // Both id lists get the same insertion index as the name, which keeps them
                    // aligned with the spinner.
                    companyIds.add(companyIds.size() - 1, companyId);
                    empresaIds.add(empresaIds.size() - 1, empresaId);
                }else{
                    // A name already in the list is only selected; no ids are added, so there are
                    // no duplicates.
                    agendamento_empresa_spinner.setSelection(posicaoEscolhida, true);
                }
            }
        }
    }

    private void selecionaEmpresaArmazenada() {
        // Matching ignores case, an empty preference skips selection, and the first matching item
        // wins.
        String selectedEmpresa = Config.getPreferencesString(Config.ULTIMA_EMPRESA_SELECIONADA, getActivity()).toLowerCase();
        if(selectedEmpresa.equals(""))
            return;

        int index = 0;
        for (String item : listEmpresas) {
            if (item.toLowerCase().equals(selectedEmpresa)) {
                agendamento_empresa_spinner.setSelection(index, true);
                return;
            }
            index++;
        }
    }

    // Carrega dados do tour no server
    private class VerificaExibeTourTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // A failed check returns null, which onPostExecute treats the same as "don't
                // show".
                return ModelClient.exibeTelaTour(serverUserId, "contato");
            } catch (Exception e) {
                Log.e("Erro", "Erro: "+e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Inicia o Tour no App
            if(result != null && result && permitido){
                iniciaTour();
            }
        }
    }

    private void iniciaTour() {
        List<String[]> arrayTexts = new ArrayList<>();
        // Two pages: the first uses the texts from contato_tour_array and the second has blank
        // texts.
        arrayTexts.add(getResources().getStringArray(R.array.contato_tour_array));
        arrayTexts.add(new String[] {"", ""});

        tourPagerAdapter = new TourPagerAdapter(getActivity(), arrayTexts);
        tourPagerAdapter.setmListener(ContatoFragment.this);

        // The pager is looked up in the activity's layout, not in this fragment's view.
        viewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(ContatoFragment.this);
        viewPager.setAdapter(tourPagerAdapter);
        currentTourIndex = 0;
    }

    // Marca que a tela mobile de tour já foi visualizada pelo usuário
    private class TourViewedTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                ModelClient.telaTourVista(serverUserId, "contato");
                return "ok";
            } catch (Exception e) {
                Log.e("Erro", "Erro: "+e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 removes any tooltip and resets the step; reaching page 1 by swipe advances
        // through onNextClick(true) only when the step differs, so a button press, which has
        // already set the step to 1, is not counted twice.
        switch (position){
            case 0:
                if(myToolTipView != null)
                    myToolTipView.remove();
                TourHelper.changeViewPagerButtonText(viewPager, 0, getString(R.string.proximo));
                currentTourIndex = 0;
                break;
            case 1:
                if(position != currentTourIndex) {
                    onNextClick(true);
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {}

    @Override
    public void onPageScrollStateChanged(int i) {}

    @Override
    public void onNextClick(Boolean viaSwipe) {
        // Each call moves one step: at 1 a tooltip points at the reason spinner, at 2 one points
        // at the send button and the button reads "ok entendi", and above 2 the tour closes.
        currentTourIndex++;

        if(currentTourIndex == 1){
            if(!viaSwipe) {
                viewPager.setCurrentItem(1, true);
            }

            if(myToolTipView != null)
                myToolTipView.remove();

            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.proximo));
            myToolTipView = TourHelper.showPopupDialogForItem(getActivity(), getString(R.string.informe_o_motivo_do_contato), contact_motivo_spinner);
        }

        if(currentTourIndex == 2){
            if(!viaSwipe) {
                // Step 2 stays on page 1; only the tooltip and button text change.
                viewPager.setCurrentItem(1, true);
            }
            if(myToolTipView != null)
                myToolTipView.remove();

            TourHelper.changeViewPagerButtonText(viewPager, 1, getString(R.string.ok_entendi));
            myToolTipView = TourHelper.showPopupDialogForItem(getActivity(), getString(R.string.envie_sua_mensagem_diretamente_a_concessionaria), contact_send_Button);
        }

        // Relies on step 2 having created a tooltip, then removes the pages and tells the server
        // the tour was seen.
        if(currentTourIndex > 2){
            myToolTipView.remove();
            viewPager.setAdapter(null);
            // The result is ignored; a failure is only logged in doInBackground.
            new TourViewedTask().execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the tour can start again until the server reports it as seen.
        new VerificaExibeTourTask().execute();
    }
}
