/*
 * Shows one list of CarServiceDetail items in a vertical RecyclerView, or the none_message view
 * when that list is null or empty. The list and the car, company and service objects arrive as
 * Serializable arguments read in onCreate. The view and adapter are wired in onViewCreated, where
 * groupCompany is replaced by a new GroupCompany.
 */
package com.br.belreren;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.br.belreren.adapter.CarServiceDetailAdapter;
import com.br.belreren.data.carexpenses.CarService;
import com.br.belreren.data.carexpenses.CarServiceDetail;
import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.main_app.R;

import java.util.ArrayList;

public class HistoricoServicosDetailFragment extends Fragment {
    private ModelCar modelCar;
    private GroupCompany groupCompany;
    private CarService carService;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ArrayList<CarServiceDetail> list;
    private CarServiceDetailAdapter adapter;
    private LinearLayout noneMessage;

    public HistoricoServicosDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created; without them all four fields stay
        // null. The unchecked cast assumes "list" holds an ArrayList of CarServiceDetail.
        if (getArguments() != null) {
            modelCar = (ModelCar) getArguments().getSerializable("modelCar");
            groupCompany = (GroupCompany) getArguments().getSerializable("groupCompany");
            carService = (CarService) getArguments().getSerializable("carService");
            list = (ArrayList<CarServiceDetail>) getArguments().getSerializable("list");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_historico_servicos_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progress_bar);
        recyclerView = view.findViewById(R.id.recycler_view);
        noneMessage = view.findViewById(R.id.none_message);
        groupCompany = new GroupCompany();
        // The adapter is given list even when it is null; the check below then hides the
        // RecyclerView.
        adapter = new CarServiceDetailAdapter(getActivity(), list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // A null list and an empty list are treated the same: the RecyclerView is hidden and
        // none_message is shown.
        if (list == null || list.size() == 0){
            recyclerView.setVisibility(View.GONE);
            noneMessage.setVisibility(View.VISIBLE);
        }
    }


}
