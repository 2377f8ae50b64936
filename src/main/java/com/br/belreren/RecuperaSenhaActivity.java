/*
 * Password-recovery request screen. The user types a CPF, masked as it is entered, and an e-mail,
 * and the fields are checked locally. A background task then posts the unmasked CPF and the e-mail
 * to the recovery endpoint. A JSON reply with an "error" key is shown in a dialog. Otherwise the
 * CPF, the e-mail and the reply's date_created are saved in preferences, and ValidaCodigoActivity
 * opens. The task reads the text fields in its constructor, on the UI thread, so doInBackground
 * never touches views.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.br.belreren.main_app.R;

import org.json.JSONObject;

public class RecuperaSenhaActivity extends AppCompatActivity {
    EditText txtCpf, txtEmail;
    Button btnSend;
    private String LOG_TAG = "REQUESTCODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recupera_senha);

        txtCpf = (EditText) findViewById(R.id.txtCpf);
        txtEmail = (EditText) findViewById(R.id.txtEmail);

        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSendClicked(v);
            }
        });

        txtCpf.addTextChangedListener(new TextWatcher() {
            // False when the last edit removed exactly one character and inserted none, a single
            // backspace. Without it, deleting the "." from "123." leaves length 3, and the dot
            // would be added straight back.
            Boolean growing = true;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                growing = true;
                if (count == 1 && after == 0) {
                    growing = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Typing eleven digits gives "123." then "123.456." then "123.456.789-", and two
                // more digits end as "123.456.789-01".
                if ((s.length() == 3 || s.length() == 7) && growing) {
                    // Appending here fires the watcher again; the new lengths, 4 and 8, match no
                    // rule, so the recursion stops after one pass.
                    s.append(".");
                }

                if (s.length() == 11 && growing) {
                    // After the dash the length is 12, which matches nothing, so no further
                    // separators are added.
                    s.append("-");
                }
            }
        });
    }

    private void btnSendClicked(View v) {
        resetErrorFields();
        // Errors from the previous attempt are cleared first, so only current problems show.
        if (!validateFields()) return;

        // Hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        new SolicitaSenhaTask(this).execute();
    }

    private boolean validateFields() {
        Boolean valid = true;
        // Becomes 1 once an emptiness check fails; later checks request focus only while it is
        // still 0, so focus moves only when no earlier field was empty.
        int viewCode = 0;

        if (txtCpf.getText().toString().isEmpty()) {
            txtCpf.setError(getString(R.string.campo_obrigatorio));
            valid = false;
            viewCode = 1;
        }

        if (txtEmail.getText().toString().isEmpty()) {
            txtEmail.setError(getString(R.string.campo_obrigatorio));
            if (viewCode == 0) txtEmail.requestFocus();
            valid = false;
            viewCode = 1;
        }

        // The CPF check runs on the text with the mask removed, and it runs even when a field was
        // empty.
        if (!Util.isValidCPF(Util.limpaMascara(txtCpf.getText().toString()))) {
            txtCpf.setError(getString(R.string.cpf_invalido));
            if (viewCode == 0) txtCpf.requestFocus();
            valid = false;
        }

        return valid;
    }

    private void resetErrorFields() {
        txtCpf.setError(null);
        txtEmail.setError(null);
    }

    private class SolicitaSenhaTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private Boolean hasError = false;
        private String errorMessage = "";
        private ProgressDialog progressDialog;
        private String[] values;

        public SolicitaSenhaTask(Context context) {
            this.context = context;

            // Captured here on the UI thread; values[0] is the unmasked CPF and values[1] is the
            // e-mail.
            values = new String[] {
                    Util.limpaMascara(txtCpf.getText().toString()),
                    txtEmail.getText().toString()
            };
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Parameter names pair with values by index: cpf_cnpj takes values[0] and email
                // takes values[1].
                String data = Config.downloadUrl("/ClientsResetPasswords/requestRecoverCode",
                        new String[] {
                                "data[Client][cpf_cnpj]",
                                "data[Client][email]"
                        },
                        values);

                Log.w(LOG_TAG, "Data: " + data);

                // A reply that is not valid JSON throws and lands in the catch, the same as a
                // network failure.
                JSONObject jsonObject = new JSONObject(data);

                if (jsonObject.has("error")) {
                    hasError = true;
                    errorMessage = jsonObject.getString("error");
                } else {
                    // These preferences are written only on success; the date comes from the
                    // server's reply.
                    Config.savePreferencesString(Util.PASSWORD_REQUEST_CPF, values[0], RecuperaSenhaActivity.this);
                    Config.savePreferencesString(Util.PASSWORD_REQUEST_EMAIL, values[1], RecuperaSenhaActivity.this);
                    Config.savePreferencesString(Util.PASSWORD_REQUEST_DATE, jsonObject.getString("date_created"), RecuperaSenhaActivity.this);
                }

            } catch (Exception e) {
                hasError = true;
                // The shown message embeds the exception's message.
                errorMessage = getString(R.string.errp_ao_solicitar_codigo_para_alterar_senha, e.getMessage());
                Log.e(LOG_TAG, "Erro ao solicitar código para alterar senha: " + e.getMessage());
            }
            // The result is unused; the outcome travels through hasError and errorMessage, set
            // here and read in onPostExecute, which AsyncTask runs afterwards on the UI thread.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before branching, so the spinner goes away on both outcomes.
            progressDialog.dismiss();

            if (hasError) {
                new AlertDialog.Builder(RecuperaSenhaActivity.this, R.style.AlertDialogTheme)
                        .setMessage(errorMessage)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            // The button only closes the dialog, and the user stays on this screen
                            // to retry.
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        })
                        .show();
                return;
            }

            Intent intent = new Intent(RecuperaSenhaActivity.this, ValidaCodigoActivity.class);
            // This activity is not finished, so Back from the code screen returns here.
            startActivity(intent);
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        }
    }
}
