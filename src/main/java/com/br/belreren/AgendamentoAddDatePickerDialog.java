/*
 * Builds the booking screen's date picker from the "year", "month" and "day" arguments, month
 * zero-based as the activity puts them, on a transparent window background.
 */
package com.br.belreren;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

public class AgendamentoAddDatePickerDialog extends DialogFragment {

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        int pYear = getArguments().getInt("year");
        int pMonth = getArguments().getInt("month");
        int pDay = getArguments().getInt("day");

        // The chosen date is reported to the host activity, which must implement OnDateSetListener
        // or this cast throws.
        DatePickerDialog.OnDateSetListener listener = (DatePickerDialog.OnDateSetListener) getActivity();

        DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar, listener, pYear, pMonth, pDay);

        dateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dateDialog;
    }
}
