package com.br.belreren;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.DatePicker;

/**
 * Birth-date picker opened by ConfiguracoesFragment. It expects "year", "month" (zero-based) and
 * "day" arguments and returns day, month (one-based, as updateDisplay prints it) and year to the
 * target fragment.
 */
public class ConfiguracoesDatePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        int pYear = getArguments().getInt("year");
        int pMonth = getArguments().getInt("month");
        int pDay = getArguments().getInt("day");

        DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar, this, pYear, pMonth, pDay);

        dateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dateDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Intent data = new Intent();
        data.putExtra("day", dayOfMonth);
        data.putExtra("month", monthOfYear + 1);
        data.putExtra("year", year);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }
}
