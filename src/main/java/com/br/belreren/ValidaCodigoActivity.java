/*
 * Runs the screen where the user types the password-reset code they were sent, and counts down how
 * long that code stays usable. In onCreate, a background thread ticks once a second through
 * elapsedTime, and each tick posts the progress bar update to the main thread. When the countdown
 * runs out, the button is disabled. A click validates the field and starts ValidaCodigoTask. That
 * task sends the stored CPF/CNPJ and e-mail plus the typed code to the server. On success it
 * stores the code and client id, then opens AlteraSenhaActivity.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.br.belreren.main_app.R;

import org.json.JSONObject;

public class ValidaCodigoActivity extends AppCompatActivity {

    private EditText txtCodigo;
    private Button btnValidaCodigo;
    private ProgressBar mProgress;
    /**
     * Countdown progress on a 0–100 scale. The counting thread writes it, and the posted UI
     * runnables read it. It stays 0 until the first one-second tick has run.
     */
    private long mProgressStatus = 0;
    private Handler mHandler = new Handler();

    private String LOG_TAG = "VALIDACODIGO";
    /**
     * Stored time of the reset request, read once in onCreate. When it is empty, both the counting
     * loop and elapsedTime do nothing.
     */
    private String requestedDate = "";
    /**
     * Validity window of the code. At 180 seconds elapsed, progress reaches 100.
     */
    private static int TIME_TO_WAIT = 180; // time in seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valida_codigo);

        mProgress = findViewById(R.id.progressBar);

        this.requestedDate = Config.getPreferencesString(Util.PASSWORD_REQUEST_DATE, this);

        txtCodigo = findViewById(R.id.txtCodigo);
        btnValidaCodigo = findViewById(R.id.btnValidaCodigo);
        btnValidaCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnValidaCodigoClicked(v);
            }
        });

        /*******************************************************************************************
         * Verifica o tempo restante para que o código enviado para o cliente seja válido
         ******************************************************************************************/
        new Thread(new Runnable() {
            @SuppressWarnings("all")
            public void run() {
                // Views may only be touched on the main thread, so each pass posts the UI update
                // through mHandler instead of setting it here. The loop ends once progress reaches
                // 100, or at once when no request date is stored, since there is nothing to count.
                while (mProgressStatus < 100 && !requestedDate.equals("")) {
                    elapsedTime();
                    mHandler.post(new Runnable() {
                        public void run() {
                            mProgress.setProgress((int) mProgressStatus);

                            // Quando o tempo de espera para digitar o código expira, então o botão é desabilitado
                            // e uma mensagem de erro é exibida ao usuário.
                            if (mProgressStatus >= 100) {
                                btnValidaCodigo.setEnabled(false);
                                btnValidaCodigo.setText(R.string.codigo_expirado);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The counting loop, while it still runs, overwrites this value from the stored request
        // date on its next one-second tick.
        this.mProgressStatus = 0;
    }

    /**
     * Blocks the calling thread for one second, so it must only run on the counting thread, never
     * the main thread.
     */
    private void elapsedTime() {
        try {
            if (this.requestedDate.equals("")) {
                return;
            }

            // Sleep for 1 second.
            Thread.sleep(1 * 1000);

            // Integer arithmetic on the absolute seconds between now and the request date. For
            // example, 90 s gives 90*100/180 = 50, and 180 s or more gives 100 or above, which
            // ends the loop. Any exception, such as a date Util cannot parse, is logged and leaves
            // the previous value unchanged.
            this.mProgressStatus = Math.abs(Util.howManySecondsFromToday(this.requestedDate)) * 100 / TIME_TO_WAIT;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Erro ao verificar o tempo corrente: " + e.getMessage());
        }
    }

    /******************************************************************************************************
     * Botão ValidaCodigo, ao ser clicado valida o campo e envia o código informado para verificação
     ******************************************************************************************************/
    private void btnValidaCodigoClicked(View view) {
        resetErrorFields();

        // Stops here when the code field is empty. Only emptiness is checked, so a code made only
        // of spaces still goes to the server.
        if (!validateFields()) return;

        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Each click starts a new task with its own snapshot of the field.
        new ValidaCodigoTask(this).execute();
    }

    private boolean validateFields() {
        boolean valid = true;

        String msgErro = getString(R.string.campo_obrigatorio);

        if (txtCodigo.getText().toString().isEmpty()) {
            txtCodigo.setError(msgErro);
            txtCodigo.requestFocus();
            valid = false;
        }

        return valid;
    }

    private void resetErrorFields() {
        txtCodigo.setError(null);
    }

    /**
     * Performs the check off the main thread. It reports failure only through hasError and
     * errorMessage, because doInBackground always returns an empty string.
     */
    private class ValidaCodigoTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;
        private Context context;
        private Boolean hasError = false;
        private String errorMessage = "";
        private String[] values;

        public ValidaCodigoTask(Context context) {
            this.context = context;

            // Captured on the main thread when the task is built, in the same order as the form
            // field names in doInBackground. Index 2 is the typed code, which is saved on success.
            this.values = new String[] {
                    Config.getPreferencesString(Util.PASSWORD_REQUEST_CPF, ValidaCodigoActivity.this),
                    Config.getPreferencesString(Util.PASSWORD_REQUEST_EMAIL, ValidaCodigoActivity.this),
                    txtCodigo.getText().toString()
            };
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String[] fields = new String[]{
                        "data[Client][cpf_cnpj]",
                        "data[Client][email]",
                        "data[Client][reset_code]"
                };

                String data = Config.downloadUrl("/ClientsResetPasswords/validateRecoverCode", fields, this.values);
                Log.w(LOG_TAG, "Data: " + data);

                JSONObject jsonObject = new JSONObject(data);
                // A response carrying an "error" key is treated as a rejection, and its text is
                // shown as is. Otherwise the response must contain "id", or getString throws and
                // the catch below reports a failure.
                if (jsonObject.has("error")) {
                    this.hasError = true;
                    this.errorMessage = jsonObject.getString("error");
                } else {
                    // These saved values are what the next screen, AlteraSenhaActivity, can read
                    // from preferences.
                    Config.savePreferencesString(Util.PASSWORD_REQUEST_CODE, this.values[2], ValidaCodigoActivity.this);
                    Config.savePreferencesString(Util.PASSWORD_CLIENT_ID, jsonObject.getString("id"), ValidaCodigoActivity.this);
                }
            } catch (Exception ex) {
                this.hasError = true;
                // Covers network failures, responses that are not JSON, and a missing "id". The
                // exception message is placed into the localized error text.
                this.errorMessage = getString(R.string.erro_ao_solicitar_codigo_para_alterar_senha, ex.getMessage());
                Log.e(LOG_TAG, "Erro ao solicitar código para alterar senha: " + ex.getMessage());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            progressDialog.dismiss();

            if (this.hasError) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ValidaCodigoActivity.this, R.style.AlertDialogTheme);
                dialog
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
            } else {
                final Intent it = new Intent(ValidaCodigoActivity.this, AlteraSenhaActivity.class);
                startActivity(it);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                // Finishing removes this screen, so going back from the password-change screen
                // skips the code entry.
                finish();
            }
        }
    }
}
