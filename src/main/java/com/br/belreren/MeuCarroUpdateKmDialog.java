/*
 * Shows a dialog that asks for a car's current mileage and formats the entry as it is typed. The
 * car id comes from the "carId" argument. Pressing the positive button passes the text through
 * Util.limpaMascara, keeps it in carKM, and calls the target fragment's onActivityResult directly
 * with RESULT_OK and the value under "km". The cancel button does nothing beyond closing the
 * dialog.
 */
package com.br.belreren;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.br.belreren.helper.NumberTextWatcher;
import com.br.belreren.main_app.R;

public class MeuCarroUpdateKmDialog extends DialogFragment {

    private Long carId;
    String carKM;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.meu_carro_updatekm_dialog, null);

        // Requires arguments to be set; Bundle.getLong returns 0 when "carId" is absent.
        setCarId(getArguments().getLong("carId"));

        EditText txtKM = (EditText) view.findViewById(R.id.meucarro_updatekm_currentkm_EditText);
        // Uses the same number pattern as the list's odometer display, with 0 as the watcher's
        // extra argument.
        txtKM.addTextChangedListener(new NumberTextWatcher(txtKM, "#,###,###.##", 0));
        txtKM.setHint(CRMApp.getContext().getText(R.string.quilometragem_atual).toString());

        builder
                .setTitle(CRMApp.getContext().getText(R.string.meucarro_updatekm_message_dialog).toString())
                .setView(view)
                .setPositiveButton(R.string.meucarro_updatekm_positivebutton_dialog, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        EditText txtKM = (EditText)getDialog().findViewById(R.id.meucarro_updatekm_currentkm_EditText);
                        // carKM must be set before notifyToTarget, which reads the field rather
                        // than taking a parameter.
                        carKM = Util.limpaMascara(txtKM.getText().toString());//Obtem o valor do kmEditText e envia para o fragmento

                        notifyToTarget(Activity.RESULT_OK);
                    }

                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }

    private void notifyToTarget(int resultCode){

        // With no target fragment nothing is sent, though the value can still be read through
        // getCarKM.
        Fragment target = getTargetFragment();

        if (target != null){
            Intent intent =  new Intent();
            intent.putExtra("km", carKM);

            // A direct call, not one routed through the framework; the target receives the request
            // code it registered with setTargetFragment.
            target.onActivityResult(getTargetRequestCode(), resultCode, intent);
        }
    }

    public Long getCarId(){
        return carId;
    }

    public void setCarId(Long carId){
        this.carId = carId;
    }

    public void setCarKM(String carKM){
        this.carKM = carKM;
    }

    public String getCarKM(){
        return carKM;
    }
}
