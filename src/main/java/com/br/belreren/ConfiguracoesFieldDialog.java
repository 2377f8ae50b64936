/*
 * Shows an edit dialog for one profile field, prefilled with its current value and titled with the
 * field's hint, then stores the confirmed value and reports it back. onCreateDialog reads the
 * arguments "field", "hint", "position" and "userId", which the caller must set before the dialog
 * is shown. onStart replaces the positive button's handler so that an invalid CPF keeps the dialog
 * open. On a confirmed value, saveFieldToDb writes the value into the users table, notifyToTarget
 * hands it to the target fragment, and then the dialog is dismissed.
 */
package com.br.belreren;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.br.belreren.main_app.R;

public class ConfiguracoesFieldDialog extends DialogFragment {

    /**
     * field is only the initial text of the box, while hint is both the dialog title and the key
     * that picks the input rules and the database column.
     */
    String field, hint;
    EditText fieldEditText;
    int position;
    long userId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A null arguments Bundle would throw here, so instances must always be created with
        // setArguments.
        field = getArguments().getString("field");
        hint = getArguments().getString("hint");
        position = getArguments().getInt("position");
        userId = getArguments().getLong("userId");

        // Pass null as the parent view because its going in the dialog layout
        View rootView = inflater.inflate(R.layout.configuracoes_update_field_dialog, null);
        fieldEditText = (EditText)rootView.findViewById(R.id.configuracoes_field_EditTextDialog);
        fieldEditText.setText(field);

        // For the CPF hint the box accepts digits only and a LengthFilter caps input at 11
        // characters; other hints keep the layout's default input type.
        if(getText(R.string.configuracoes_text_hint_cpf).toString().equals(hint)){
            fieldEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            InputFilter[] FilterArrayCpf = new InputFilter[1];
            FilterArrayCpf[0] = new InputFilter.LengthFilter(11);
            fieldEditText.setFilters(FilterArrayCpf);
        }

        builder.setTitle(hint).setView(rootView)
                // Add action buttons
                .setPositiveButton(R.string.configuracoes_update_positivebutton_dialog, new DialogInterface.OnClickListener() {
                    // Left empty because onStart installs the real handler; the button still has
                    // to be registered here so getButton can find it later.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setCancelable(false);
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so
        // only the two buttons end it.
        return builder.create();
    }

    // Override the Fragment.onStart() method to wire up our custom validation behavior
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after the dialog is shown, so getButton returns the created button here
        // rather than null.
        final AlertDialog dialog = (AlertDialog)getDialog();
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if inserted value is CPF and if it's valid
                String fieldValue = fieldEditText.getText().toString();

                // Validation runs only when hint is exactly "CPF"; on failure the error is shown
                // and the early return keeps the dialog open with nothing saved.
                if(hint.equals("CPF")) {
                    if(!Util.isValidCPF(fieldValue)) {
                        fieldEditText.setError(getString(R.string.cpf_invalido));
                        return;
                    }
                }

                // Saving happens before the target is notified, so the target sees a value that is
                // already stored.
                saveFieldToDb(fieldValue);
                notifyToTarget(Activity.RESULT_OK, fieldValue);
                dialog.dismiss();
            }
        });
    }

    /**
     * Calls the target fragment's onActivityResult directly, using the request code from
     * setTargetFragment, and passes "position" so the target can update that row; without a target
     * nothing is sent.
     */
    private void notifyToTarget(int responseCode, String fieldValue) {
        Fragment fragment = getTargetFragment();
        if(fragment != null){
            Intent intent = new Intent();
            intent.putExtra("position", position);
            intent.putExtra("value", fieldValue);
            fragment.onActivityResult(getTargetRequestCode(), responseCode, intent);
        }
    }

    /**
     * The column starts as first_name and each matching hint overrides it, so an email hint writes
     * "email" and a hint matching none of the four still writes first_name. Only first and last
     * names are also copied into Config.
     */
    private void saveFieldToDb(String fieldValue) {
        String column = "first_name";
        SQLiteDatabase db;
        MyAppDbHelper mDbHelper = new MyAppDbHelper(getActivity());
        db = mDbHelper.getReadableDatabase();

        ContentValues values = new ContentValues();
        if(hint.equals(getText(R.string.configuracoes_text_hint_first_name))) {
            Config.setFirstName(getActivity(), fieldValue);
        }

        if(hint.equals(getText(R.string.configuracoes_text_hint_last_name))) {
            column = "last_name";
            Config.setLastName(getActivity(), fieldValue);
        }

        if(hint.equals(getText(R.string.configuracoes_text_hint_email)))
            column = "email";

        if(hint.equals(getText(R.string.configuracoes_text_hint_cpf)))
            column = "cpf_cnpj";

        values.put(column, fieldValue);
        // Only the row whose _id equals userId is changed; the database is closed right after.
        db.update("users", values, "_id = ?", new String[]{String.valueOf(userId)});
        db.close();
    }

}
