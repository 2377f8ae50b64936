/*
 * Lets the user set a new password after a reset request, by typing it twice. A click clears old
 * errors, checks both fields and, only if they pass, hides the keyboard and starts
 * AlteraSenhaTask. The task posts the CPF/CNPJ, e-mail and reset code saved in preferences,
 * together with the new password, to a path built from the saved client id. A JSON "error" key or
 * any exception ends in an alert dialog and the user stays on this screen to try again. Any other
 * outcome shows a toast, opens SignInActivity and finishes this activity.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.br.belreren.main_app.R;

import org.json.JSONObject;

public class AlteraSenhaActivity extends AppCompatActivity {

    private static String LOG_TAG = "ALTERASENHA";
    EditText txtSenha, txtConfirmaSenha;
    Button btnAlteraSenha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_altera_senha);

        txtSenha = (EditText) findViewById(R.id.txtSenha);
        txtConfirmaSenha = (EditText) findViewById(R.id.txtConfirmaSenha);

        btnAlteraSenha = (Button) findViewById(R.id.btnAlteraSenha);

        btnAlteraSenha.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnAlteraSenhaClicked(v);
            }
        });

    }

    /**
     * Returns false if either field is empty or the two differ, and sets an error message on each
     * field that fails. checkNeeded becomes false once a field has failed, so focus is moved to
     * the confirmation field only when it is the first to fail. Example: an empty password with a
     * confirmation of "x" flags the password field, then replaces the confirmation's error with
     * the mismatch text, and moves no focus. Two empty fields each get the required-field error
     * but no mismatch error, because "" equals "".
     */
    private boolean validateFields() {
        String requiredFieldMessage = getResources().getString(R.string.campo_obrigatorio);

        boolean valid = true;
        boolean checkNeeded = true;

        if (txtSenha.getText().toString().isEmpty()) {
            txtSenha.setError(requiredFieldMessage);
            valid = false;
            checkNeeded = false;
        }
        if (txtConfirmaSenha.getText().toString().isEmpty()) {
            txtConfirmaSenha.setError(requiredFieldMessage);
            valid = false;
            if (checkNeeded) {
                txtConfirmaSenha.requestFocus();
                checkNeeded = false;
            }
        }

        if (!txtSenha.getText().toString().equals(txtConfirmaSenha.getText().toString())) {
            valid = false;
            txtConfirmaSenha.setError(getResources().getString(R.string.as_senhas_nao_sao_iguais));
            if (checkNeeded) {
                txtConfirmaSenha.requestFocus();
            }
        }

        return valid;
    }

    /**
     * Run before each validation so errors from an earlier click do not stay on fields that are
     * now valid.
     */
    private void resetErrorFields() {
        txtSenha.setError(null);
        txtConfirmaSenha.setError(null);
    }

    private void btnAlteraSenhaClicked(View v) {

        resetErrorFields();

        if (!validateFields()) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) this.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // The task reads the password when it is built, which happens here on the UI thread.
        new AlteraSenhaTask(this).execute();
    }

    /**
     * Reports its outcome only through hasError and errorMessage, which doInBackground writes and
     * onPostExecute reads after it. The String it returns is not used.
     */
    private class AlteraSenhaTask extends AsyncTask<Void, Void, String> {

        private Boolean hasError = false;
        private String errorMessage = "";
        private ProgressDialog dialog;
        private Context context;
        private String client_id = "";
        /**
         * Field initializers run before the constructor body, so these preference values and the
         * password text are read when the task is created. The order must match the fields array
         * in doInBackground, because the two arrays are paired by index.
         */
        private String[] values = {
                Config.getPreferencesString(Util.PASSWORD_REQUEST_CPF, AlteraSenhaActivity.this),
                Config.getPreferencesString(Util.PASSWORD_REQUEST_EMAIL, AlteraSenhaActivity.this),
                Config.getPreferencesString(Util.PASSWORD_REQUEST_CODE, AlteraSenhaActivity.this),
                txtSenha.getText().toString()
        };

        public AlteraSenhaTask(Context context) {
            this.context = context;
            this.client_id = Config.getPreferencesString(Util.PASSWORD_CLIENT_ID, AlteraSenhaActivity.this);

        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(context, "",
                    getResources().getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {

                String fields[] = {
                        "data[Client][cpf_cnpj]",
                        "data[Client][email]",
                        "data[Client][reset_code]",
                        "data[Client][password]"
                };

                String url = "/ClientsResetPasswords/changePassword/" + this.client_id;

                // The parameter names and values are paired by position, so index 0 sends the
                // CPF/CNPJ under data[Client][cpf_cnpj], and so on.
                String content = Config.downloadUrl(url, fields, this.values);

                JSONObject jsonObject = new JSONObject(content);

                // A reply without an "error" key is taken as success, whatever else it holds.
                if (jsonObject.has("error")){
                    hasError = true;
                    errorMessage = jsonObject.getString("error");
                }

            } catch (Exception e) {
                hasError = true;
                // The exception message is placed into the formatted error string that the alert
                // will show.
                errorMessage = getResources().getString(R.string.erro_ao_solicitar_codigo_para_alterar_senha, e.getMessage());
                Log.e(LOG_TAG, errorMessage);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress dialog is dismissed first so that it does not stay over the alert or
            // the next screen.
            dialog.dismiss();

            if (hasError) {
                new AlertDialog.Builder(AlteraSenhaActivity.this, R.style.AlertDialogTheme)
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            // No action: the dialog simply closes, leaving the fields in place for
                            // a new attempt.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

            } else {
                Toast.makeText(AlteraSenhaActivity.this, R.string.senha_alterada, Toast.LENGTH_SHORT).show();
                Intent intent=new Intent(AlteraSenhaActivity.this, SignInActivity.class);
                startActivity(intent);
                AlteraSenhaActivity.this.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                AlteraSenhaActivity.this.finish();
            }
        }
    }
}
