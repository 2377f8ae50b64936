/*
 * Inflates a screen holding a button and a layout, and a click on the button makes that layout
 * visible. Nothing here hides the layout again, so once shown it stays visible for the life of
 * this view.
 */
package com.br.belreren;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.br.belreren.main_app.R;

public class AbastecimentosFragment extends Fragment {

    Button buttonRegistrarAbastecimentoLinearLayout;
    LinearLayout registrarAbastecimentoLinearLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_abastecimentos, container, false);

        buttonRegistrarAbastecimentoLinearLayout = view.findViewById(R.id.buttonRegistrarAbastecimentoLinearLayout);
        registrarAbastecimentoLinearLayout = view.findViewById(R.id.registrarAbastecimentoLinearLayout);

        buttonRegistrarAbastecimentoLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegistrarAbastecimentoLinearLayout();
            }
        });

        return (view);
    }

    /**
     * Both views are looked up in onCreateView, so this must not be called before that method has
     * run or the field is still null.
     */
    public void showRegistrarAbastecimentoLinearLayout() {
        registrarAbastecimentoLinearLayout.setVisibility(View.VISIBLE);
    }
}
