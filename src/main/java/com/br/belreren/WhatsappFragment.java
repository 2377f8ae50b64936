/*
 * Lists WhatsApp contacts grouped under company headings and opens a chat with a tapped contact.
 * The PopulateData task fetches contacts through WhatsappContactProxy in the background and
 * inserts a title entry whenever the company name changes. On the main thread it then copies the
 * result into the list the adapter shows. A tap on a row looks up the contact at the same position
 * and launches WhatsApp with a prefilled greeting.
 */
package com.br.belreren;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.adapter.WhatsappContactAdapter;
import com.br.belreren.data.whatsappContact.WhatsappContact;
import com.br.belreren.data.whatsappContact.WhatsappContactProxy;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WhatsappFragment extends Fragment implements RecyclerViewOnClickListenerHack {

    private RecyclerView recyclerView;
    private WhatsappContactAdapter adapter;
    private List<WhatsappContact> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casting requires the host activity to be an AppCompatActivity. When it has a support
        // action bar, the bar is shown on this screen.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_whatsapp, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_view);

        // This same list instance is given to the adapter and later refilled in place, so the
        // adapter must keep this reference.
        list = new ArrayList<WhatsappContact>();

        populateRecyclerView();
    }

    private void populateRecyclerView() {

        adapter = new WhatsappContactAdapter(getActivity(), list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false));

        adapter.setRecyclerViewOnClickListenerHack(this);
        recyclerView.setAdapter(adapter);

        new PopulateData(getActivity()).execute();
    }

    @Override
    public void onClickListener(View view, int position) {
        // Positions count title entries as well, because list holds headings and contacts mixed
        // together.
        WhatsappContact wa = this.list.get(position);
        intentToWhatsApp(wa.getNumber(), "Olá!");
    }

    @Override
    public void onLongPressClickListener(View view, int position) {

    }

    public void intentToWhatsApp(String phone, String message) {
        try {
            // Abre o Whatsapp com mensagem pronta para o usuário enviar ao contato
            String telefoneFormatado = "55" + Util.limpaMascara(phone);

            Intent sendIntent = new Intent("android.intent.action.VIEW");
            // Restricting the intent to the WhatsApp package means startActivity throws when that
            // app is missing. The catch below turns that, or an encoding failure, into a toast.
            sendIntent.setPackage("com.whatsapp");
            // The message is URL-encoded as UTF-8, so accented text and "!" survive in the query
            // string.
            sendIntent.setData(Uri.parse("https://wa.me/" + telefoneFormatado + "?text=" + URLEncoder.encode(message, "UTF-8")));
            startActivity(sendIntent);
            getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), getText(R.string.erro_ao_abrir_whatsapp), Toast.LENGTH_SHORT).show();
        }
    }

    private class PopulateData extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;
        private List<WhatsappContact> novaLista = new ArrayList<WhatsappContact>();

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
        }

        public PopulateData(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            String ret = "";
            try {
                List<WhatsappContact> whatsappContactList = new WhatsappContactProxy().getList();
                // Monta a lista agrupada por empresa, com um item de título antes de cada grupo
                if (whatsappContactList.size() != 0) {
                    String lastCompany = "";
                    for (int i = 0; i < whatsappContactList.size(); i++) {
                        WhatsappContact w = whatsappContactList.get(i);

                        if (i == 0) {
                            lastCompany = w.getCompanyName();

                            WhatsappContact whatsappContact = new WhatsappContact();
                            whatsappContact.setCompanyName(w.getCompanyName());
                            whatsappContact.setTitle(true);

                            novaLista.add(whatsappContact);
                        }

                        if (!lastCompany.equals(w.getCompanyName())) {
                            lastCompany = w.getCompanyName();

                            WhatsappContact whatsappContact = new WhatsappContact();
                            whatsappContact.setCompanyName(w.getCompanyName());
                            whatsappContact.setTitle(true);

                            novaLista.add(whatsappContact);
                        }

                        novaLista.add(w);
                    }
                }
                ret = "ok";
            } catch (Exception ex) {
                Log.e("Erro Agendamento", "Erro: " + ex.getMessage());
                // An empty contact list still counts as "ok" and clears the list shown. Only an
                // exception leads to the error toast.
                ret = "Erro: " + ex.getMessage();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            progressDialog.dismiss();

            if (data.equals("ok")) {
                // The grouped list is built in the background and put into the adapter's list
                // here on the main thread, just before the adapter is told.
                list.clear();
                list.addAll(novaLista);
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this.context, getText(R.string.erro_ao_carregar_dados),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
