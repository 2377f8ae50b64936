/*
 * Shows the client's fidelity point entries, received as JSON objects, in a vertical RecyclerView
 * and opens a detail screen on tap with the tapped object passed as a JSON string. Views and the
 * adapter over an empty list are set up in onViewCreated. Each onResume runs PopulateData, which
 * downloads the entries for the default client's server id, then swaps them into the adapter's
 * list or shows the empty message.
 */
package com.br.belreren;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.adapter.FidelityPointsAdapter;
import com.br.belreren.data.fidelitypoint.FidelityPointsWeb;
import com.br.belreren.interfaces.RecyclerViewOnClickListenerHack;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PontosFidelidadeFragment extends Fragment implements RecyclerViewOnClickListenerHack{
    private RecyclerView recyclerView;
    private FidelityPointsAdapter adapter;
    private List<JSONObject> list;
    private LinearLayout noneMessage;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must be an AppCompatActivity for the cast; the action bar is shown only if
        // it exists.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pontos_fidelidade, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        noneMessage = (LinearLayout) view.findViewById(R.id.none_message);

        // The adapter holds this same list, which PopulateData refills.
        list = new ArrayList<JSONObject>();

        adapter = new FidelityPointsAdapter(getActivity(), list);

        adapter.setRecyclerViewOnClickListenerHack(this);

        //responsavel por organizar a listagem dos items da lista
        LinearLayoutManager layout = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layout);

        //seta o adaptador
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each reload replaces the entries in onPostExecute, so resuming does not append them again.
        PopulateData p = new PopulateData(getActivity());
        p.execute();
    }

    @Override
    public void onClickListener(View view, int position) {
        JSONObject arg = list.get(position);
        Intent intent = new Intent(getActivity(), FidelityPointsDetailsActivity.class);
        // The tapped entry is sent as its toString text under "objectArg".
        intent.putExtra("objectArg", arg.toString());
        startActivity(intent);
        // The slide animation applies to the transition of the activity just started.
        getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }

    @Override
    public void onLongPressClickListener(View view, int position) {

    }

    private class PopulateData extends AsyncTask<Void, Void, String> {
        private Context context;
        private List<JSONObject> novaLista = new ArrayList<JSONObject>();

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        public PopulateData(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            // Any exception, such as a failed download or a missing server id, leaves result
            // empty, which onPostExecute treats like an empty list.
            try {
                ModelClient client = new ModelClient();
                client.setContext(context);
               client.getDefaultClient();
                JSONArray jsonArray = FidelityPointsWeb.getList(client.getServer_id().toString());
                for(int x=0; x<jsonArray.length(); x++){
                    novaLista.add(jsonArray.getJSONObject(x));
                }
                result = "ok";
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            // The entries are read in the background and put into list here on the main thread,
            // because the adapter holds this same list. A failed load and an empty load look the
            // same: both hide the list and show noneMessage.
            if(result.equals("ok") && novaLista.size() != 0) {
                list.clear();
                list.addAll(novaLista);
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                noneMessage.setVisibility(View.GONE);
            } else {
                // Earlier entries stay in list while hidden; the next successful load replaces
                // them.
                recyclerView.setVisibility(View.GONE);
                noneMessage.setVisibility(View.VISIBLE);
            }

        }
    }
}
