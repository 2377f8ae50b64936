/*
 * Runs the sign-up screen, where a user either fills in a form or logs in through Facebook, and
 * the server's reply is stored locally before the next screen opens. A form submit passes through
 * validateFields, wipes local preferences and tables, splits the name, then starts
 * SaveUserAndCarToDBTask, which posts through postUserData to "/clients/add3". A Facebook login
 * goes through getUserData and starts the same task with the Facebook email and id. The task saves
 * the client, cars, dealers and company group in the background. On the UI thread it then picks
 * the next screen, or shows the server's errors. server_car_id is written by the task and read by
 * finishThisActivity, so it only holds a meaningful value after the task has finished.
 */
package com.br.belreren;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.helper.DownloadHandler;
import com.br.belreren.helper.EditTextMask;
import com.br.belreren.main_app.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignUpActivity extends Activity {
    /**
     * txtCpf holds either a CPF or a CNPJ, depending on which radio button is checked, and the
     * mask applied to it follows that choice.
     */
    private EditText signup_name_EditText, signup_email_EditText, txtCpf, signup_password_EditText, signup_confirm_password_EditText,
    signup_phone;
    /**
     * Filled by signup_send_Action before the task starts and read by postUserData on the
     * background thread.
     */
    private String first_name, last_name;
    private TextInputLayout ilCpf;

    private RadioButton radioCpf, radioCnpj;

    private CallbackManager callbackManager;
    private AccessToken accessToken;

    private ImageView logo;
    private LoginButton loginButton;
    private Button signup_send_Button;

    /**
     * The CPF and CNPJ watchers both target txtCpf; onRadioButtonClicked keeps at most one of them
     * attached at a time.
     */
    private TextWatcher textWatcherCpf, textWatcherCnpj, textWacherPhone;
    /**
     * Server id of the last car saved from the sign-up reply; 0 means no car came back, and
     * finishThisActivity then skips the car tour.
     */
    private long server_car_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        // Facebook integration
        callbackManager = CallbackManager.Factory.create();

        loginButton = (LoginButton) findViewById(R.id.login_button);

        // The callback only fires if onActivityResult forwards results to callbackManager.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            private ProfileTracker mProfileTracker;

            @Override
            public void onSuccess(LoginResult loginResult) {
                accessToken = loginResult.getAccessToken();
                // When the profile has not loaded yet, a tracker waits for it, because
                // postUserData reads names and the picture from Profile.getCurrentProfile().
                if (Profile.getCurrentProfile() == null) {
                    mProfileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile profile, Profile profile2) {
                            // Stop tracking first, so that any later profile change does not start
                            // a second sign-up task.
                            mProfileTracker.stopTracking();
                            getUserData(accessToken);
                        }
                    };
                    mProfileTracker.startTracking();
                } else {
                    Profile.getCurrentProfile();
                    getUserData(accessToken);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

        // findViews
        signup_name_EditText = findViewById(R.id.signup_name_EditText);
        signup_email_EditText = findViewById(R.id.signup_email_EditText);
        txtCpf = findViewById(R.id.txtCpf);
        signup_password_EditText = findViewById(R.id.signup_password_EditText);
        signup_confirm_password_EditText = findViewById(R.id.signup_confirm_password_EditText);
        signup_send_Button = findViewById(R.id.signup_send_Button);
        logo = findViewById(R.id.logo);
        ilCpf = findViewById(R.id.il_cpf);
        radioCpf = findViewById(R.id.radio_cpf);
        radioCnpj = findViewById(R.id.radio_cnpj);
        signup_phone = findViewById(R.id.txtPhone);

        // setOnClickListeners
        signup_send_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup_send_Action();
            }
        });

        // setMasks
        textWatcherCpf = EditTextMask.buildWatcher("###.###.###-##", txtCpf);
        textWatcherCnpj = EditTextMask.buildWatcher("##.###.###/####-##", txtCpf);
        // The phone mask allows up to 11 digits; for example, 11987654321 is shown as (11) 9876
        // 54321.
        textWacherPhone = EditTextMask.buildWatcher("(##) #### #####", signup_phone);

        // The CPF mask is attached at start, so the CPF radio option is assumed to be the default.
        txtCpf.addTextChangedListener(textWatcherCpf);
        signup_phone.addTextChangedListener(textWacherPhone);

        // load preferences
        loadPreferences();

        // Logs out any earlier Facebook session, so the login button always starts a fresh login.
        LoginManager.getInstance().logOut(); // logoff from facebook
    }



    private void loadPreferences()
    {
        // A stored email means an earlier sign-up exists, so the user is asked to register again
        // and the form is prefilled from the saved values.
        if (!Config.getPreferencesString("userEmail", this).equals("")) {

            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setMessage(R.string.por_favor_efetue_seu_cadastro_novamente)
                    .setCancelable(false)
                    .setPositiveButton("Ok", null)
                    .show();

            SharedPreferences prefs = getSharedPreferences(
                    Config.appPreferences, Context.MODE_PRIVATE);

            signup_name_EditText.setText(Config.getUserName(this));
            signup_email_EditText.setText(Config.getUserEmail(this));

            txtCpf.setText(prefs.getString("userCPF", ""));
        }
    }

    /**
     * method to save user and car and continue the app
     */
    private void signup_send_Action()
    {
        resetErrorFields();

        // Nothing is cleared or sent unless every field passes.
        if (!validateFields()) {
            return;
        }

        // Local preferences and tables are wiped before the request is sent, so the new reply
        // becomes the only local account data.
        Config.clearPreferences(this);

        deleteCarsFromDb();
        deleteUsersFromDb();
        deleteOthersFromDb();

        first_name = "";
        last_name = "";
        // The name is split on single spaces: the first word becomes first_name and the remaining
        // words are joined back with one space; for example, "Ana Maria Souza" gives "Ana" and
        // "Maria Souza".
        String[] names = signup_name_EditText.getText().toString().split(" ");
        first_name = names[0];
        if (names.length > 1) {
            for (int i = 1; i < names.length; i++) {
                if (!last_name.isEmpty()) {
                    last_name += " ";
                }
                last_name += names[i];
            }
        }

        // Hides the keyboard before the progress dialog appears.
        Util.hideSoftKeyboard(this);

        new SaveUserAndCarToDBTask(this).execute();
    }

    /**
     * validate fields
     */
    private boolean validateFields()
    {
        // validate is the result; error records whether a field has already taken focus. Every
        // check runs, so every bad field shows its message, but only the first one is focused. For
        // example, an empty name plus a password mismatch marks both fields and focuses the name.
        boolean validate = true, error = false;

        if (signup_name_EditText.getText().toString().isEmpty()) {
            signup_name_EditText.setError(getText(R.string.signup_name_EditTextError));
            signup_name_EditText.requestFocus();
            error = true;
            validate = false;
        }


        if (signup_email_EditText.getText().toString().isEmpty()) {
            signup_email_EditText.setError(getText(R.string.signup_email_EditTextError));
            if (!error) { // focus only if it's the first error
                signup_email_EditText.requestFocus();
                error = true;
            }
            validate = false;
        }

        if (txtCpf.getText().toString().isEmpty()) {
            txtCpf.setError(getString(R.string.campo_obrigatorio));
            if (!error) {
                txtCpf.requestFocus();
                error = true;
            }
            validate = false;
        }

        if (signup_phone.getText().toString().isEmpty()) {
            signup_phone.setError(getString(R.string.campo_obrigatorio));
            if (!error) {
                signup_phone.requestFocus();
                error = true;
            }
            validate = false;
        } else {
            if (!Util.isValidPhone(signup_phone.getText().toString())) {
                signup_phone.setError(getString(R.string.telefone_invalido));
                if (!error) {
                    signup_phone.requestFocus();
                    error = true;
                }
                validate = false;
            }
        }

        // Both checks use the document with its mask characters removed, and only the check for
        // the checked radio button applies. An error here replaces any earlier error text on
        // txtCpf.
        if (radioCpf.isChecked() && !Util.isValidCPF(Util.limpaMascara(txtCpf.getText().toString()))) {
            txtCpf.setError(getString(R.string.cpf_invalido));
            if (!error) {
                txtCpf.requestFocus();
                error = true;
            }
            validate = false;
        }

        if (radioCnpj.isChecked() && !Util.isValidCNPJ(Util.limpaMascara(txtCpf.getText().toString()))) {
            txtCpf.setError(getString(R.string.cnpj_invalido));
            if (!error) {
                txtCpf.requestFocus();
                error = true;
            }
            validate = false;
        }

        if (signup_password_EditText.getText().toString().isEmpty()) {
            signup_password_EditText.setError(getString(R.string.signup_password_EditTextError));
            if (!error) {
                signup_password_EditText.requestFocus();
                error = true;
            }
            validate = false;
        }

        // Compares the two fields exactly; two empty fields match here, but the empty password is
        // already caught above.
        if (!signup_password_EditText.getText().toString().equals(signup_confirm_password_EditText.getText().toString())) {
            signup_confirm_password_EditText.setError(getString(R.string.password_dont_matchError));
            if (!error) {
                signup_confirm_password_EditText.requestFocus();
                error = true;
            }
            validate = false;
        }

        return validate;
    }

    /**
     * method to call WelcomeActivity to close
     * it and finish this Activity
     */
    private void finishThisActivity(Boolean facebookLogin)
    {
        // Closes WelcomeActivity through its static reference, if one exists, so that Back does
        // not return to it.
        if(WelcomeActivity.fa != null) {
            WelcomeActivity.fa.finish();
        }

        if (facebookLogin) {
            Intent goHome = new Intent(this, MainActivity.class);
            startActivity(goHome);
        }
        else {
            // A form sign-up that returned at least one car sets the car_tour_started flag and
            // opens MeuVeiculoTourActivity. A Facebook login, or a reply with no cars, goes
            // straight to MainActivity.
            if (server_car_id == 0) {
                Intent goHome = new Intent(this, MainActivity.class);
                startActivity(goHome);
            } else {
                Config.savePreferencesString("car_tour_started", "1", this);
                Intent goHome = new Intent(this, MeuVeiculoTourActivity.class);
                startActivity(goHome);
            }
        }

        finish();
    }

    private void resetErrorFields()
    {
        signup_name_EditText.setError(null);
        txtCpf.setError(null);
        signup_email_EditText.setError(null);
        signup_password_EditText.setError(null);
        signup_confirm_password_EditText.setError(null);
    }

    /**
     * delete all cars from app
     */
    private void deleteCarsFromDb()
    {
        ModelCar car = new ModelCar();
        car.setContext(this);
        car.clear();
    }

    /**
     * delete all users from app
     */
    private void deleteUsersFromDb()
    {
        ModelClient client = new ModelClient();
        client.setContext(this);
        client.clear();
    }

    /**
     * delete all twitters and events from app
     */
    private void deleteOthersFromDb()
    {
        ModelTwitter twitter = new ModelTwitter();
        twitter.setContext(this);
        twitter.clear();

        ModelEvents events = new ModelEvents();
        events.setContext(this);
        events.clear();
    }

    /**
     * start profileIncomplete Activity
     */
    private void profileIncomplete()
    {
        // Opened when the saved client has no CPF; this activity closes and the new one slides in
        // from the right.
        Intent profileIncomplete = new Intent(this, ProfileIncomplete.class);
        startActivity(profileIncomplete);
        finish();
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }

    /**
     * custom class to save the user and car
     */
    private class SaveUserAndCarToDBTask extends AsyncTask<Void, Void, String>
    {

        private ProgressDialog progressDialog;
        private Context context;
        private ModelClient clientModel;
        private Boolean facebookLogin;
        private String facebookEmail;
        private Long facebookId;
        /**
         * facebookEmail and facebookId are only used when facebookLogin is true; the one-argument
         * constructor passes "" and 0 for a form sign-up.
         */
        public SaveUserAndCarToDBTask(Context c, boolean facebookLogin, String facebookEmail, Long facebookId) {
            this.context = c;
            this.facebookLogin = facebookLogin;
            this.facebookEmail = facebookEmail;
            this.facebookId = facebookId;
            this.clientModel = new ModelClient();
        }
        public SaveUserAndCarToDBTask(Context c)
        {
            this(c, false, "", 0L);
        }

        @Override
        protected void onPreExecute()
        {
            // The dialog cannot be cancelled and stays open until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context, "", getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns "ok" on success, the server's "errors" value when the message is not "ok",
            // or "" when any step throws.
            String retorno = "ok";
            JSONObject json = null;
            try {
                // If postUserData fails it returns "", which makes this constructor throw and
                // sends control to the catch below.
                json = new JSONObject(postUserData(facebookLogin, facebookEmail, facebookId));
                String message = json.getString("message");
                if (message.equals("ok")) {
                    clientModel.setContext(this.context);

                    // The "client" and "clientProfilePicture" values come as strings that hold
                    // JSON arrays, so each is parsed a second time; only the first element is
                    // used.
                    String clientInformation = (new JSONArray(json.getString("client"))).getJSONObject(0)
                            .getString("Client");

                    JSONArray profilePictureArray = new JSONArray(json.getString("clientProfilePicture"));

                    if (profilePictureArray.length() > 0) {
                        JSONObject imageJson = profilePictureArray.getJSONObject(0).getJSONObject("ClientsProfilePicture");
                        clientModel.setProfilePictureRemoteName(imageJson.getString("imagem"));
                        clientModel.saveProfilePictureToLocalPath();

                    }

                    clientModel.save(new JSONObject(clientInformation));

                    JSONArray cars = new JSONArray(json.getString("cars"));
                    ModelCar model = new ModelCar();
                    model.setContext(this.context);

                    for (int i = 0; i < cars.length(); i++) {
                        // After each car is saved, server_car_id is updated and the id on the
                        // reused model is cleared, so the next car starts without the previous id.
                        // With two cars, server_car_id ends as the second car's server id.
                        model.save(cars.getJSONObject(i));
                        server_car_id = model.getServer_id();
                        model.setId(null);
                    }

                    clientModel.setFacebook_id(facebookId);
                    // Stores the client in the config along with the last car id, after the cars
                    // loop has finished.
                    clientModel.saveUserToConfig(server_car_id);

                    ModelDealer dealer = new ModelDealer();
                    dealer.setContext(this.context);
                    // The dealer list and the company group are fetched on this same background
                    // thread, before onPostExecute runs.
                    dealer.downloadList();

                    // company group
                    GroupCompanyProxy proxy = new GroupCompanyProxy(this.context);
                    proxy.getCompany();

                } else {
                    retorno = json.getString("errors");
                }

            } catch (Exception e) {
                Log.e("POST USER DATA", "Erro ao converter retorno to JSON " + e.getMessage());
                Util.showToastMessage(getString(R.string.desculpe_houve_um_problema_ao_enviar_seus_dados), Toast.LENGTH_SHORT, SignUpActivity.this, logo);
                retorno = "";
            }
            return retorno;
        }

        @Override
        protected  void onPostExecute(String result)
        {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // On success, the CPF saved on clientModel decides the next screen: with a CPF,
            // finishThisActivity runs; without one, the profile-completion screen opens.
            if (result.equals("ok")) {
                if (!TextUtils.isEmpty(this.clientModel.getCpf())) {
                    finishThisActivity(facebookLogin);
                }
                else {
                    profileIncomplete();
                }
            } else {
                try
                {
                    // The errors value is read as an object whose keys each map to an array; the
                    // first entry of each array is joined with a trailing space. For example,
                    // {"email":["taken"],"cpf_cnpj":["invalid"]} gives "taken invalid ". A ""
                    // result fails to parse here and is only logged.
                    JSONObject json = new JSONObject(result);
                    Iterator<String> iter = json.keys();
                    String error = "";
                    while (iter.hasNext()) {
                        String key = iter.next();
                        error += json.getJSONArray(key).get(0).toString() + " ";
                    }

                    Util.showToastMessage(error, Toast.LENGTH_LONG, SignUpActivity.this, logo);
                }
                catch (Exception e)
                {
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }
        }
    }

    /**
     * send user data to server
     */
    private String postUserData(Boolean facebookLogin, String facebookEmail, Long facebookId)
    {

        String[] valuesToSend;
        String[] keysToSend;

        txtCpf.getText().toString();
        String subdealer = "";

        // The "newInstallation" id from DownloadHandler is sent as the installation id when it is
        // set; otherwise an empty string is sent.
        if (!TextUtils.isEmpty(DownloadHandler.getPreferencesString("newInstallation", this))) {
            subdealer = DownloadHandler.getPreferencesString("newInstallation", this);
        }

        // keysToSend and valuesToSend are parallel arrays matched by index. The username slot gets
        // the unmasked document, the same value sent as cpf_cnpj.
        keysToSend = new String[] {"data[Client][username]", "data[Client][email]", "data[Client][password]",
                "data[Client][cpf_cnpj]", "data[Client][phone]", "data[Client][first_name]", "data[Client][last_name]",
                "data[Client][app_os]", "data[Car][signup]", "data[ClientsInstallation][id]"};

        valuesToSend = new String[] {Util.limpaMascara(txtCpf.getText().toString()), signup_email_EditText.getText().toString(),
                signup_password_EditText.getText().toString(), Util.limpaMascara(txtCpf.getText().toString()),
                Util.limpaMascara(signup_phone.getText().toString()), first_name, last_name, "ANDROID", "true",
                subdealer};

        String response = "";

        // A Facebook login replaces both arrays with the Facebook fields. The profile is read
        // here, so it must be loaded before the task runs; the ProfileTracker in onCreate waits
        // for this.
        if (facebookLogin) {
            valuesToSend = new String[] {"true", Profile.getCurrentProfile().getFirstName(),
                    Profile.getCurrentProfile().getLastName(), facebookEmail, Profile.getCurrentProfile().getProfilePictureUri(100, 100).toString(),
                    facebookId.toString(), subdealer};

            keysToSend = new String[] {"data[Client][facebookLogin]", "data[Client][first_name]",
                    "data[Client][last_name]", "data[Client][email]", "data[Client][profile_picture]",
                    "data[Client][facebook_id]", "data[ClientsInstallation][id]"};
        }

        try {
            // Any exception is logged and "" is returned, which doInBackground then treats as a
            // failure.
            response = Config.downloadUrl("/clients/add3", keysToSend, valuesToSend, 100000, 100000);
        } catch (Exception e) {
            Log.w("ERRO", "..." + e.getMessage());
        }

        return response;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result of the Facebook login activity to callbackManager, which calls the
        // FacebookCallback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * get user data from facebook
     */
    private void getUserData(AccessToken token)
    {
        GraphRequest req = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    String email = "";

                    // Preferences are cleared before the Facebook sign-up task starts, as on the
                    // form path.
                    Config.clearPreferences(SignUpActivity.this);

                    // The email is optional, because the account may not share it; the id is read
                    // with getLong and throws if it is missing, so no task starts in that case.
                    if (object.has("email")) {
                        email = object.getString("email");
                    }

                    Long facebookId = object.getLong("id");

                    new SaveUserAndCarToDBTask(SignUpActivity.this, true, email, facebookId).execute();

                } catch (Exception e) {
                    Log.e("Erro", "Erro: " + e.getMessage());
                }
            }
        });

        Bundle params = new Bundle();
        // Only the email field is requested explicitly; the id is part of every /me reply.
        params.putString("fields", "email");
        req.setParameters(params);
        req.executeAsync();
    }

    /**
     * radio buttons: switch the document mask between CPF and CNPJ
     */
    public void onRadioButtonClicked(View view)
    {
        boolean checked = ((RadioButton)view).isChecked();

        // Both watchers are removed first, so that repeated clicks never leave two masks stacked
        // on the field.
        txtCpf.removeTextChangedListener(textWatcherCnpj);
        txtCpf.removeTextChangedListener(textWatcherCpf);

        switch (view.getId()) {
            case R.id.radio_cpf:
                if (checked) {
                    txtCpf.addTextChangedListener(textWatcherCpf);
                    // The length limit matches the mask length, including punctuation:
                    // "###.###.###-##" is 14 characters and "##.###.###/####-##" is 18.
                    txtCpf.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(14)
                    });
                    ilCpf.setHint(getText(R.string.cpf));
                }
                break;
            case R.id.radio_cnpj:
                if (checked) {
                    txtCpf.removeTextChangedListener(textWatcherCpf);
                    txtCpf.addTextChangedListener(textWatcherCnpj);
                    txtCpf.setFilters(new InputFilter[] {
                            new InputFilter.LengthFilter(18)
                    });
                    ilCpf.setHint(getText(R.string.cnpj));
                }
                break;
        }

        // The field is cleared because text formatted by the old mask would not fit the new one.
        txtCpf.setText("");
    }
}
