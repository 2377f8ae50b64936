/*
 * Checks both fields on the UI thread, strips the mask from a non-e-mail login, then runs
 * SignInTask off the main thread to post the credentials. On an "ok" reply the task wipes local
 * preferences and tables, stores the returned client, picture and cars, and refreshes the dealers
 * and the group company. Back on the UI thread the returned string picks the next step: tour or
 * main screen, the profile-completion screen when no CPF was stored, a toast when the reply could
 * not be read, or a dialog with the server's message. server_car_id is written by the task and
 * read by finishThisActivity, so that call must come after the task.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.main_app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs an existing client in with the CPF/CNPJ or e-mail and the password
 * (/clients/login2). The server answers as /clients/add3 does, and the session is stored the
 * way SignUpActivity stores it.
 */
public class SignInActivity extends AppCompatActivity {
    private EditText txtLogin, txtSenha;
    /**
     * Server id of the last car the task saved; stays 0 when the reply lists no cars, which sends
     * finishThisActivity to the main screen.
     */
    private long server_car_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        txtLogin = findViewById(R.id.txtLogin);
        txtSenha = findViewById(R.id.txtSenha);

        Button btnEntrar = findViewById(R.id.btnEntrar);
        btnEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signin_Action();
            }
        });

        TextView lblEsqueciSenha = findViewById(R.id.lblEsqueciSenha);
        lblEsqueciSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignInActivity.this, RecuperaSenhaActivity.class));
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
            }
        });
    }

    private void signin_Action() {
        txtLogin.setError(null);
        txtSenha.setError(null);

        boolean valid = true;
        // Both fields are checked before returning so every empty one shows its error; the login
        // check runs second, so focus ends on the login when both are empty. The password is
        // tested untrimmed, so spaces count as input.
        if (txtSenha.getText().toString().isEmpty()) {
            txtSenha.setError(getString(R.string.campo_obrigatorio));
            txtSenha.requestFocus();
            valid = false;
        }
        if (txtLogin.getText().toString().trim().isEmpty()) {
            txtLogin.setError(getString(R.string.campo_obrigatorio));
            txtLogin.requestFocus();
            valid = false;
        }
        if (!valid) {
            return;
        }

        Util.hideSoftKeyboard(this);

        // An e-mail goes as typed; a CPF/CNPJ goes as digits only.
        String login = txtLogin.getText().toString().trim();
        if (!login.contains("@")) {
            login = Util.limpaMascara(login);
        }

        // An AsyncTask instance can run only once, so each tap builds a new one; the password goes
        // exactly as typed.
        new SignInTask(this, login, txtSenha.getText().toString()).execute();
    }

    /**
     * Opens the car tour when the account has a car, else the main screen. Tasks left by the
     * password-recovery screens are cleared.
     */
    private void finishThisActivity() {
        // Finishes the screen held in WelcomeActivity.fa, when one is set, before the new task
        // starts.
        if (WelcomeActivity.fa != null) {
            WelcomeActivity.fa.finish();
        }

        Intent goHome;
        if (server_car_id == 0) {
            goHome = new Intent(this, MainActivity.class);
        } else {
            Config.savePreferencesString("car_tour_started", "1", this);
            goHome = new Intent(this, MeuVeiculoTourActivity.class);
        }
        // NEW_TASK with CLEAR_TASK drops every activity of the current task, this one included, so
        // Back cannot return to sign-in.
        goHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(goHome);
        finish();
    }

    private class SignInTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;
        private Context context;
        private String login, password;
        /**
         * Filled in doInBackground and read by onPostExecute, which AsyncTask runs only after
         * doInBackground has returned.
         */
        private ModelClient clientModel = new ModelClient();

        public SignInTask(Context c, String login, String password) {
            this.context = c;
            this.login = login;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts; onPostExecute is where it is
            // dismissed.
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
        }

        /**
         * Returns "ok", the server's message, or "" when the answer could not be read.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Any network, parse or missing-key failure from here on lands in the catch and
                // yields "".
                JSONObject json = new JSONObject(Config.downloadUrl("/clients/login2",
                        new String[]{"data[Client][login]", "data[Client][password]"},
                        new String[]{login, password}));

                // Any message other than "ok" is returned unchanged and shown in a dialog; nothing
                // stored locally is touched in that case.
                String message = json.getString("message");
                if (!message.equals("ok")) {
                    return message;
                }

                // The old session goes only once the new one is there to replace it.
                Config.clearPreferences(context);
                ModelCar car = new ModelCar();
                car.setContext(context);
                car.clear();
                clientModel.setContext(context);
                clientModel.clear();
                ModelTwitter twitter = new ModelTwitter();
                twitter.setContext(context);
                twitter.clear();
                ModelEvents events = new ModelEvents();
                events.setContext(context);
                events.clear();

                // The value of client is read as text and parsed again as an array; only the first
                // element's Client object is used.
                String clientInformation = (new JSONArray(json.getString("client"))).getJSONObject(0)
                        .getString("Client");

                JSONArray profilePictureArray = new JSONArray(json.getString("clientProfilePicture"));
                // The picture is optional: an empty array leaves no picture name on the model.
                if (profilePictureArray.length() > 0) {
                    JSONObject imageJson = profilePictureArray.getJSONObject(0).getJSONObject("ClientsProfilePicture");
                    clientModel.setProfilePictureRemoteName(imageJson.getString("imagem"));
                    clientModel.saveProfilePictureToLocalPath();
                }

                // Saved after setProfilePictureRemoteName, so that value is already on the model
                // when save runs.
                clientModel.save(new JSONObject(clientInformation));

                JSONArray cars = new JSONArray(json.getString("cars"));
                ModelCar model = new ModelCar();
                model.setContext(context);
                // Cars are saved in reply order, so server_car_id ends as the last car's server
                // id; setId(null) clears the id on the reused model before the next car is saved.
                for (int i = 0; i < cars.length(); i++) {
                    model.save(cars.getJSONObject(i));
                    server_car_id = model.getServer_id();
                    model.setId(null);
                }

                clientModel.setFacebook_id(0L);
                // Receives the last car's server id, or 0 when the reply had no cars.
                clientModel.saveUserToConfig(server_car_id);

                ModelDealer dealer = new ModelDealer();
                dealer.setContext(context);
                // The boolean result is not checked: a failed dealer download still ends sign-in
                // with "ok", and downloadList then keeps the dealers already in the table.
                dealer.downloadList();

                GroupCompanyProxy proxy = new GroupCompanyProxy(context);
                proxy.getCompany();

                return "ok";
            } catch (Exception e) {
                Log.e("SIGNIN", "Erro ao entrar: " + e.getMessage());
                // Returning "" tells onPostExecute to show the generic toast instead of a server
                // message.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before any branch, so every result leaves the dialog closed.
            progressDialog.dismiss();

            if (result.equals("ok")) {
                // A client stored without a CPF goes to the profile-completion screen in a fresh
                // task, with the same flags dropping sign-in from the back stack.
                if (!TextUtils.isEmpty(clientModel.getCpf())) {
                    finishThisActivity();
                } else {
                    Intent profileIncomplete = new Intent(SignInActivity.this, ProfileIncomplete.class);
                    profileIncomplete.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(profileIncomplete);
                    finish();
                }
            } else if (result.isEmpty()) {
                Toast.makeText(SignInActivity.this, R.string.desculpe_houve_um_problema_ao_enviar_seus_dados, Toast.LENGTH_LONG).show();
            } else {
                // Shows the server's own message, with an OK button that only closes the dialog.
                new AlertDialog.Builder(SignInActivity.this, R.style.AlertDialogTheme)
                        .setMessage(result)
                        .setPositiveButton(R.string.action_ok, null)
                        .show();
            }
        }
    }
}
