package com.br.belreren;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;

/**
 * Time picker dialog for the appointment screen
 */
public class AgendamentoAddTimePickerDialog extends DialogFragment {


    /**
     * Reads the initial time from the "hour" and "minute" arguments, which must be set. A missing
     * key gives 0.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Initial values for the picker come from the arguments
        int hours = getArguments().getInt("hour");
        int minutes = getArguments().getInt("minute");

        // The hosting activity must implement OnTimeSetListener, or this cast throws.
        TimePickerDialog.OnTimeSetListener timeSetListener = (TimePickerDialog.OnTimeSetListener) getActivity();

        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar, timeSetListener, hours, minutes, DateFormat.is24HourFormat(getActivity()));

        // Fundo transparente para o diálogo
        timePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return timePickerDialog;
    }

}
