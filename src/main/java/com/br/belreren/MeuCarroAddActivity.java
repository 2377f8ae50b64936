/*
 * Adds a new car: the form is built, the company settings are loaded in the background, and only
 * then are the plate or chassis handling and the other listeners installed. On save the fields are
 * validated and posted to the server. The optional picture is then uploaded, and the screen closes
 * with RESULT_OK. Shared state ties the steps together: groupCompany decides plate versus chassis,
 * placaUtil carries the validated plate, and mCurrentPhotoPath carries the picture from
 * onActivityResult to the upload. The order is LoadDataTask, then populateListeners, then
 * SendFieldToServer, then SendPictureToServer, then finish.
 */
package com.br.belreren;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.helper.CustomTextUtil;
import com.br.belreren.helper.NumberTextWatcher;
import com.br.belreren.main_app.R;
import com.br.belreren.util.PlacaUtil;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class MeuCarroAddActivity extends AppCompatActivity {

    /**
     * Raw text of the plate field, captured when save is pressed; it is sent as the chassis when
     * the company does not use plates.
     */
    private String placa;
    /**
     * Local file of the chosen picture, from the camera or a gallery copy; when it is null or
     * empty SendPictureToServer skips the upload.
     */
    private String mCurrentPhotoPath;
    private Spinner marcaSpinner;
    private ArrayAdapter<String> dataAdapter;
    /**
     * Brand names from ModelMarcas backing the spinner; position 0 is saved as no brand, and
     * brands returned under SELECT_MARCA are inserted just before the last entry.
     */
    private ArrayList<String> list;
    /**
     * Id the server assigns to the new car, read from the car_id field of the save response.
     */
    public Long car_server_id;
    private ImageView meu_carro_detail_ImageViewBackground;
    private EditText meu_carro_detail_modelEditText;
    private EditText meu_carro_detail_colorEditText;
    private EditText meu_carro_detail_odometerEditText;
    private EditText meu_carro_detail_licenseplateTextView;
    private EditText meu_carro_detail_anoModeloEditText;
    /**
     * Null until LoadDataTask succeeds; validateFields, populateListeners and SendFieldToServer
     * all call getUsePlate on it, so they depend on that load having finished.
     */
    private GroupCompany groupCompany;
    /**
     * Keeps the plate text set during validation; SendFieldToServer reads it back as the license
     * plate to send.
     */
    private PlacaUtil placaUtil;
    /**
     * Request codes told apart in onActivityResult; SELECT_MODEL uses 1000, distinct from the
     * other three.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int SELECT_PICTURE = 2;
    static final int SELECT_MARCA = 3;
    private final int SELECT_MODEL = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meu_carro_add);

        meu_carro_detail_ImageViewBackground = findViewById(R.id.meu_carro_detail_ImageViewBackground);
        meu_carro_detail_modelEditText = findViewById(R.id.meu_carro_detail_modelEditText);
        meu_carro_detail_colorEditText = findViewById(R.id.meu_carro_detail_colorEditText);
        meu_carro_detail_odometerEditText = findViewById(R.id.meu_carro_detail_odometerEditText);
        meu_carro_detail_licenseplateTextView = findViewById(R.id.meu_carro_detail_licenseplateTextView);
        meu_carro_detail_anoModeloEditText = findViewById(R.id.meu_carro_detail_anoModeloEditText);
        placaUtil = new PlacaUtil();

        // The odometer is shown formatted while typing; the formatted text is passed through
        // Util.limpaMascara before it is sent.
        meu_carro_detail_odometerEditText.addTextChangedListener(new NumberTextWatcher(meu_carro_detail_odometerEditText, "#,###,###.##", 0));

        Toolbar tool_bar = this.findViewById(R.id.tool_bar);
        setSupportActionBar(tool_bar);
        getSupportActionBar().setTitle(R.string.novo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        TextInputLayout odometerLayout = findViewById(R.id.til_odometer);
        odometerLayout.setHint(CustomTextUtil.getKmAtual());

        ModelMarcas marcas = new ModelMarcas();
        marcas.setContext(this);
        list = marcas.getMarcasArray();

        marcaSpinner = findViewById(R.id.marca_spinner);
        dataAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        marcaSpinner.setAdapter(dataAdapter);

        // Listeners are installed only in this task's onPostExecute, after groupCompany is known,
        // so the plate field gets the watcher or the length filter that matches the company
        // setting.
        new LoadDataTask(this).execute();

    }


    /**
     * Called once, from LoadDataTask.onPostExecute; calling it again would add a second set of
     * text watchers to the same fields.
     */
    private void populateListeners(){
        // Appends "/" after the four-digit year while the user is typing (not deleting)
        meu_carro_detail_anoModeloEditText.addTextChangedListener(new TextWatcher() {
            // False when an edit removes exactly one character and inserts none (a backspace).
            // Deleting the slash from "2019/" leaves "2019" without it being added back, while
            // typing the fourth digit after "201" gives "2019/".
            Boolean growing = true;


            public void beforeTextChanged (CharSequence s, int start, int count, int after){
                growing = true;
                if(count == 1 && after == 0){
                    growing = false;
                }
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            public void afterTextChanged(Editable s) {
                if(s.length() == 4 && growing == true){
                    s.append("/");
                }
            }
        });

        meu_carro_detail_modelEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads the brand at the current spinner position, including position 0, and
                // passes it to ModelosActivity as its title.
                String marca = list.get(marcaSpinner.getSelectedItemPosition());

                Intent intent = new Intent(MeuCarroAddActivity.this, ModelosActivity.class);
                intent.putExtra("title", marca);

                // The chosen model comes back in onActivityResult under SELECT_MODEL and is
                // written into the model field.
                startActivityForResult(intent, SELECT_MODEL);
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);

            }
        });

        // Without plates the field takes free chassis text capped at 30 characters; with plates,
        // placaUtil's watcher handles the input instead.
        if(groupCompany.getUsePlate() == false){
            meu_carro_detail_licenseplateTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        } else {
            meu_carro_detail_licenseplateTextView.addTextChangedListener(this.placaUtil.createValueTextWatcher(meu_carro_detail_licenseplateTextView));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_meu_carro_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up in the toolbar finishes through the no-argument overload, so it returns RESULT_OK,
        // while the back button returns RESULT_CANCELED.
        if (itemId == android.R.id.home) {
            finishThisActivity();
        } else if (itemId == R.id.action_save_carDetail) {
            // Clears any earlier year error; validateFields sets it again if the year is still
            // invalid.
            meu_carro_detail_anoModeloEditText.setError(null);
            if(validateFields()){
                // Captured before the task starts because SendFieldToServer reads placa in
                // onPreExecute for the chassis case.
                placa = meu_carro_detail_licenseplateTextView.getText().toString();
                // "add" is the action name that SendFieldToServer builds into the request path.
                new SendFieldToServer(this, "add").execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishThisActivity(RESULT_CANCELED);
    }

    /**
     * Offers gallery or camera; both routes come back through onActivityResult, which sets
     * mCurrentPhotoPath and shows the picture.
     */
    public void showPopup(View v) {

        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.action_open_gallery) {
                    chooseExistingImage();
                    return true;
                } else if (itemId == R.id.action_take_picture) {
                    dispatchTakePictureIntent();
                    return true;
                } else {
                    return false;
                }
            }
        });
        inflater.inflate(R.menu.menu_take_picture, popup.getMenu());
        popup.show();
    }

    private void finishThisActivity(Integer result_code){
        // The result is set before finish so the caller receives it; the transition override after
        // finish gives the slide-out animation.
        setResult(result_code);
        finish();
        overridePendingTransition( R.anim.left_slide_in, R.anim.right_slide_out);
    }

    private void finishThisActivity(){
        finishThisActivity(RESULT_OK);
    }

    /**
     * Checks every field before returning, so all errors are shown at once. The plate or chassis
     * is always required, its format is checked through placaUtil only when the company uses
     * plates, and the year may be empty or must match Util.sAnoModeloRegex.
     */
    private boolean validateFields(){
        meu_carro_detail_licenseplateTextView.setError(null);

        boolean isValid = true;
        String licenseplate = "";

        if(!meu_carro_detail_licenseplateTextView.getText().toString().isEmpty()){
            if(groupCompany.getUsePlate()){
                licenseplate = meu_carro_detail_licenseplateTextView.getText().toString();

                // Storing the text here is what later makes it the license_plate value sent to the
                // server.
                this.placaUtil.setLicencePlate(licenseplate);

                if(!this.placaUtil.isValid()){
                    meu_carro_detail_licenseplateTextView.setError(getText(R.string.placa_invalida));
                    isValid = false;
                }
            }
        } else {
            meu_carro_detail_licenseplateTextView.setError(getText(R.string.required_field));
            isValid = false;
        }

        String anoModelo = meu_carro_detail_anoModeloEditText.getText().toString();

        // An empty year passes; any other text must match the whole pattern.
        if (Util.sAnoModeloRegex.matcher(anoModelo).matches() || anoModelo.equals("")) {

        }else {
            meu_carro_detail_anoModeloEditText.setError(getString(R.string.dados_invalidos));
            isValid = false;
        }

        return isValid;
    }


    /**
     * Opens an image picker through a chooser; the result arrives under SELECT_PICTURE.
     */
    private void chooseExistingImage() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);

    }

    /**
     * The camera starts only if some app handles the intent and Config.createImageFile succeeds;
     * otherwise nothing happens and no message is shown.
     */
    private void dispatchTakePictureIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = Config.createImageFile(this);
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws IllegalArgumentException.
                String authority = getApplicationContext().getPackageName() + ".com.br.belreren.provider";
                Uri photoURI = FileProvider.getUriForFile(this, authority, photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The camera wrote to the file given as EXTRA_OUTPUT, so the path is read from preferences
        // under "cameraFileName" rather than from data.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            SharedPreferences auxiliarPreferences = getSharedPreferences(Config.appPreferences, Context.MODE_PRIVATE);
            mCurrentPhotoPath = auxiliarPreferences.getString("cameraFileName", "");
            setBackgroundPicture(mCurrentPhotoPath);
        } else if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
            // A provider may give no cursor or no path column; the picture is copied from the uri
            // all the same.
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    String fileOriginalPath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                } finally {
                    cursor.close();
                }
            }
            // The picked image is copied into a new file from Config.createImageFile; that copy's
            // path becomes mCurrentPhotoPath, which the upload and car.setCarPictureLocalPath
            // later use.
            File imageFile = null;

            try {
                imageFile = Config.createImageFile(this);
                mCurrentPhotoPath = imageFile.getAbsolutePath();
                //copia arquivo para diretorio
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(imageFile);

                try {
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } finally {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException e) {
                // Failures are only logged; if the file was created before the failure,
                // mCurrentPhotoPath already points to it, and the picture is still displayed from
                // that path.
                Log.e("FILE EXCEPTION", "Erro ao criar arquivo");
            }
            setBackgroundPicture(mCurrentPhotoPath);
        } else if(requestCode == SELECT_MARCA){
            // This branch does not check resultCode; null data or an empty extra resets the
            // spinner to position 0.
            String marca = data == null ? "" : data.getStringExtra("SELECIONADO");
            if(!marca.equals("")){
                int position = 0;
                boolean existeNaLista = false;
                for(int i = 0; i < list.size(); i++){
                    if(list.get(i).equals(marca)){
                        position = i;
                        existeNaLista = true;
                        break;
                    }
                }

                // An unknown brand goes just before the last entry. With 5 entries it is inserted
                // at index 4, the size becomes 6, and size minus 2 selects index 4, the new brand.
                if(!existeNaLista){
                    list.add((list.size()-1), marca);
                    dataAdapter.notifyDataSetChanged();
                    marcaSpinner.setSelection((list.size() - 2),true);
                } else {
                    marcaSpinner.setSelection(position,true);
                }
            } else {
                marcaSpinner.setSelection(0,true);
            }

        } else if(requestCode == SELECT_MODEL && resultCode == Activity.RESULT_OK) {
            // The model is applied only on RESULT_OK, so cancelling ModelosActivity leaves the
            // field unchanged.
            String model = data == null ? "" : data.getStringExtra("SELECIONADO");
            meu_carro_detail_modelEditText.setText(model);
        } else { Log.e("Nao entrou aqui", "nada"); }

    }

    private void setBackgroundPicture(String path) {
        Bitmap picture;
        // The bitmap comes from Config.getPic for the given path and replaces the header image.
        picture = Config.getPic(path);
        meu_carro_detail_ImageViewBackground.setImageBitmap(picture);
    }

    /**
     * Preselects the brand of the dealer for the last selected company id kept in preferences.
     * That stored id must parse as a long, and an empty or unlisted brand leaves the spinner as it
     * is.
     */
    private void selecionaMarcaArmazenada(){
        ModelDealer  dealer = new ModelDealer();
        dealer.setContext(this);
        dealer.setEmpresa_id(Long.parseLong(Config.getPreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, this)));
        dealer.readByEmpresaId();

        String marca = dealer.getMarcaBandeira();
        if(!marca.equals("")){
            for(int i = 0; i < this.list.size(); i++){
                if(this.list.get(i).equals(marca)){
                    this.marcaSpinner.setSelection(i, true);
                    break;
                }
            }

        }
    }

    /**
     * Loads the company settings off the UI thread, then finishes setting up the form or closes
     * the screen.
     */
    private class LoadDataTask extends AsyncTask<Void,Void,String> {
        private Context context;
        private ProgressDialog progressDialog;

        public LoadDataTask(Context context){ this.context = context; }

        @Override
        protected void onPreExecute() {
            // The indeterminate dialog stays up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(this.context, "", getText(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... params) {

            try{
                GroupCompanyProxy proxy = new GroupCompanyProxy(this.context);
                // Sets the outer field from the background thread; it is read on the UI thread in
                // onPostExecute.
                groupCompany = proxy.getCompany();

            }catch (Exception e){
                Log.e("CAR ADD", "Erro LoadDataTask: "+e.getMessage());
                // Null is the failure signal that onPostExecute checks.
                return null;
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            progressDialog.dismiss();

            // The form needs the company settings: without them the error is shown and the screen closes.
            if(s == null){
                Toast.makeText(this.context, getString(R.string.erro_ao_carregar_dados), Toast.LENGTH_LONG).show();
                finishThisActivity(RESULT_CANCELED);
                return;
            }

            // Brand preselection, then the chassis hint, then the listeners; all three rely on
            // groupCompany being set.
            selecionaMarcaArmazenada();

            if(groupCompany.getUsePlate() == false){
                meu_carro_detail_licenseplateTextView.setHint(R.string.chassi);
            }

            populateListeners();
        }
    }

    /**
     * Collects the form into a ModelCar on the UI thread in onPreExecute, posts it in
     * doInBackground, and on success chains to SendPictureToServer; value is the action name used
     * in the path.
     */
    private class SendFieldToServer extends AsyncTask<Void,Void,String> {
        private Context context;
        private String value;
        private ProgressDialog progressDialog;
        private ModelCar car;

        public SendFieldToServer(Context context, String value){
            this.context = context;
            this.value = value;

            this.car = new ModelCar();
            this.car.setContext(this.context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(this.context, "", getString(R.string.carregando_aguarde), true);
            // The raw year text is set first, and separaAnoModelo is called before doInBackground
            // reads getAno_modelo and getAno_fabricacao.
            this.car.setAnoModeloFabricacao(meu_carro_detail_anoModeloEditText.getText().toString());
            this.car.separaAnoModelo();

            // Only one of plate or chassis is set on the car; both keys are still sent, each with
            // whatever its getter returns.
            if(MeuCarroAddActivity.this.groupCompany.getUsePlate()) {
                this.car.setLicense_plate(MeuCarroAddActivity.this.placaUtil.getLicencePlate());
            } else {
                this.car.setChassi(placa);
            }

            this.car.setModel(meu_carro_detail_modelEditText.getText().toString());
            this.car.setColor(meu_carro_detail_colorEditText.getText().toString());

            String stringOdometer = Util.limpaMascara(meu_carro_detail_odometerEditText.getText().toString());

            this.car.setOdometer(stringOdometer);

            String marca = "";
            // Position 0 of the spinner is sent as an empty brand.
            if(marcaSpinner.getSelectedItemPosition() != 0)
                marca = list.get(marcaSpinner.getSelectedItemPosition());

            this.car.setMarca(marca);

        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";

            try{
                // Keys and values are parallel arrays matched by index; signup is always sent as
                // "false".
                String[] keys = { "data[Car][client_id]",
                        "data[Car][license_plate]",
                        "data[Car][model]",
                        "data[Car][color]",
                        "data[Car][odometer]",
                        "data[Car][ano_modelo]",
                        "data[Car][ano_fabricacao]",
                        "data[Car][signup]",
                        "data[Car][marca]",
                        "data[Car][chassi]"};

                String[] values = {Config.getServerUserId(this.context),
                        this.car.getLicense_plate(),
                        this.car.getModel(),
                        this.car.getColor(),
                        this.car.getOdometer(),
                        this.car.getAno_modelo(),
                        this.car.getAno_fabricacao(),
                        "false",
                        this.car.getMarca(),
                        this.car.getChassi()};

                // With value "add" the string concatenation gives the path "/cars/add2".
                result = Config.downloadUrl("/cars/" + this.value + 2, keys, values);

                JSONObject jsonObj = new JSONObject(result);


                // On a message of "ok", the server id is stored on the car, the local record is
                // updated, and the brand is saved as the last selection; otherwise result holds
                // the server's errors text.
                if(jsonObj.getString("message").equals("ok")){
                    result = "ok";
                    car_server_id = jsonObj.getLong("car_id");
                    this.car.setServer_id(car_server_id);
                    this.car.update();
                    Config.savePreferencesString(Config.ULTIMA_MARCA_SELECIONADA, this.car.getMarca(), this.context);
                }else{
                    result = jsonObj.getString("errors");
                }

            } catch(Exception e){
                // On an exception, result keeps what it held: "" or the raw server response.
                // onPostExecute then tries to read that as a JSON object.
                Log.e("POST DATA", "Erro ao converter retorno to JSON "+e.getMessage());
            }
            return result;
        }


        protected void onPostExecute(String result){
            super.onPostExecute(result);
            progressDialog.dismiss();

            // On success the picture task takes over and closes the screen. Otherwise each value
            // of the errors object is joined with spaces, so {"model":"a","color":"b"} shows "a b
            // ". Text that is not a JSON object, such as "", is only logged.
            if(result.equals("ok")) {
                new SendPictureToServer(MeuCarroAddActivity.this, mCurrentPhotoPath, this.car).execute();
            }else{
                Iterator<String> iter;
                try{
                    JSONObject jsonRetorno = new JSONObject(result);
                    iter = jsonRetorno.keys();
                    String mensagens = "";
                    while(iter.hasNext()){
                        String chave = iter.next();
                        mensagens += jsonRetorno.getString(chave)+" ";
                    }

                    Toast.makeText(this.context, mensagens, Toast.LENGTH_LONG).show();

                }catch(Exception e){
                    Log.e("ERRO: ", " "+e.getMessage());
                }
            }
        }

    }

    /**
     * Uploads the picture file named by value, asks the server to attach it to the car, records
     * the local path, then closes the screen.
     */
    private class SendPictureToServer extends AsyncTask<Void,Void,String> {
        private Context context;
        private String value;
        private ProgressDialog progressDialog;
        private ModelCar car;

        public SendPictureToServer(Context context, String value, ModelCar car){
            this.context = context;
            this.value = value;
            this.car = car;
        }

        @Override
        protected void onPreExecute() {
            // The image is hidden while the dialog is up and shown again in onPostExecute.
            meu_carro_detail_ImageViewBackground.setVisibility(View.GONE);
            progressDialog = ProgressDialog.show(this.context, "", getString(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "ok";

            // With no picture the result is "ok" at once, so onPostExecute shows the saved message
            // and finishes.
            if(TextUtils.isEmpty(value)){
                return result;
            }

            result = "";
            try{
                result = Config.uploadFileHandler(Config.urlUploadServer, value);

                JSONObject jsonObj = new JSONObject(result);
                // Only an "error" value of "false" counts as a good upload; the returned filename
                // and ext are then sent with the car's server id to processUploadedImage.
                if(jsonObj.getString("error").equals("false")){
                    result = "ok";
                    //requisição para processar a imagem no servidor
                    String carId = String.valueOf(car.getServer_id());

                    String[] keys = { "data[CarsPicture][car_id]",
                            "filename",
                            "ext"};

                    String[] values = {carId,
                            jsonObj.getString("filename"),
                            jsonObj.getString("ext")};

                    result = Config.downloadUrl("/cars/processUploadedImage/" + carId, keys, values);

                    // The local picture path is saved into the car record, and result ends as "ok"
                    // once the record is updated.
                    car.setCarPictureLocalPath(mCurrentPhotoPath);
                    car.update();
                    result = "ok";
                }
            } catch(Exception e){
                Log.e("POST CAR PICTURE", "Erro ao converter retorno to JSON "+e.getMessage());
                Util.showToastMessage(getString(R.string.nao_foi_possivel_processar_a_imagem), Toast.LENGTH_LONG, MeuCarroAddActivity.this);
            }
            return result;
        }


        /**
         * On failure result is "" or the raw upload response; the same key-by-key message joining
         * as in SendFieldToServer applies.
         */
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            progressDialog.dismiss();
            meu_carro_detail_ImageViewBackground.setVisibility(View.VISIBLE);
            if(result.equals("ok")) {
                // Success shows the saved message and finishes with RESULT_OK through the
                // no-argument overload.
                Toast.makeText(this.context, getString(R.string.dados_salvos), Toast.LENGTH_SHORT).show();
                finishThisActivity();
            }else{
                Iterator<String> iter;
                try{
                    JSONObject jsonRetorno = new JSONObject(result);
                    iter = jsonRetorno.keys();
                    String mensagens = "";
                    while(iter.hasNext()){
                        String chave = iter.next();
                        mensagens += jsonRetorno.getString(chave)+" ";
                    }

                    Toast.makeText(this.context, mensagens, Toast.LENGTH_LONG).show();

                }catch(Exception e){
                    Log.e("ERRO: ", " "+e.getMessage());
                }
            }
        }

    }



}
