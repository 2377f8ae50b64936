package com.br.belreren;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.adapter.HistoryServicesAdapter;
import com.br.belreren.data.carexpenses.CarExpensesProxy;
import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's cars and opens the service history of the tapped one. The list is rebuilt from
 * scratch on every resume.
 */
public class HistoricoServicosFragment extends Fragment implements RecyclerViewOnClickListenerHack{

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout noneMessage;

    private HistoryServicesAdapter adapter;
    private List<ModelCar> list;
    private GroupCompany groupCompany;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the host is an AppCompatActivity. The action bar is shown only when one has been
        // set.
        if(((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_historico_servicos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(com.facebook.login.R.id.progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        noneMessage = (LinearLayout) view.findViewById(R.id.none_message);

        // The adapter keeps this same list instance, so filling it and calling
        // notifyDataSetChanged updates the screen without creating a new adapter.
        list = new ArrayList<>();
        groupCompany = new GroupCompany();
        adapter = new HistoryServicesAdapter(getActivity(), list);
        adapter.setRecyclerViewOnClickListenerHack(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The old cars are cleared, and the adapter told, while the list reloads. The list is still
        // null if onResume runs before onViewCreated.
        if(list != null) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        (new PopulateData(getActivity())).execute();
    }

    @Override
    public void onClickListener(View view, int position) {
        // The position indexes the same list the adapter displays.
        ModelCar modelCar = list.get(position);

        Intent intent = new Intent(getActivity(), HistoricoServicosListActivity.class);
        intent.putExtra("modelCar", modelCar);
        // This is the company loaded by the last PopulateData. Until that task finishes, it is the
        // empty instance created in onViewCreated.
        intent.putExtra("groupCompany", groupCompany);

        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }

    @Override
    public void onLongPressClickListener(View view, int position) {

    }

    /**
     * Classe para realizar Asyn Task
     */
    private class PopulateData extends AsyncTask<Void, Void, String>{

        private Context context;
        private List<ModelCar> novaLista = new ArrayList<>();

        public PopulateData(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            // "ok" marks success. Any exception leaves the empty string, which onPostExecute
            // handles the same way as an empty list.
            String resultado = "";

            try {
                GroupCompanyProxy groupCompanyProxy = new GroupCompanyProxy(context);
                groupCompany = groupCompanyProxy.getCompany();

                // The adapter receives the company before the cars are added to the list.
                adapter.setGroupCompany(groupCompany);

                ModelClient modelClient = new ModelClient();
                modelClient.setContext(context);
                modelClient.getDefaultClient();
                String server_id = modelClient.getServer_id().toString();

                CarExpensesProxy proxy = new CarExpensesProxy(context, server_id);

                List<ModelCar> carList = proxy.getList();

                novaLista.addAll(carList);
                resultado = "ok";

            } catch (Exception e) {
                Log.e("Erro Servicos", "Erro: " + e.getMessage());

                String texto = getText(R.string.erro_ao_carregar_dados).toString();
                Util.showToastMessage(texto, Toast.LENGTH_SHORT, getActivity());
                resultado = "";
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(String v) {
            super.onPostExecute(v);
            progressBar.setVisibility(View.GONE);

           // Both an empty result and a failed load end with noneMessage shown instead of the
           // list.
           // The rows are put into list here, on the main thread, as the list reads it.
           list.clear();
           list.addAll(novaLista);
           if(v.equals("ok") && list.size() != 0) {
               adapter.notifyDataSetChanged();
               recyclerView.setVisibility(View.VISIBLE);
           }else {
               recyclerView.setVisibility(View.GONE);
               noneMessage.setVisibility(View.VISIBLE);
           }
        }
    }
}
