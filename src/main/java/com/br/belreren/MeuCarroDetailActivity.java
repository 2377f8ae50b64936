/*
 * Screen that shows one stored car, lets the user edit or delete it on the server, and lets them
 * set its picture from the camera or the gallery. onCreate builds the views and the brand spinner,
 * then starts LoadDataTask, which reads the company settings and the car off the main thread; only
 * its onPostExecute fills the form, selects the brand, sets up the review-price button and
 * attaches the input listeners. Saving validates the form and runs SendFieldToServer in "edit"
 * mode, and deleting asks whether the user still owns the vehicle before running it in "delete"
 * mode. Both copy the form into the shared car object, post it, and update or delete the local
 * record once the server answers "ok". Picture results go through SendPictureToServer, which
 * uploads the file, asks the server to process it and then stores the local path on the car.
 */
package com.br.belreren;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.helper.CustomTextUtil;
import com.br.belreren.helper.NumberTextWatcher;
import com.br.belreren.main_app.R;
import com.br.belreren.util.PlacaUtil;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class MeuCarroDetailActivity extends AppCompatActivity {

    private static String LOG_TAG = "CARDETAIL";

    private ImageView meu_carro_detail_ImageViewBackground;

    /**
     * Single record for this screen: read in LoadDataTask, overwritten from the form in
     * SendFieldToServer.onPreExecute, and updated or deleted locally only after the server
     * confirms.
     */
    private ModelCar car;
    private Button btn_valor_revisao;
    private EditText meu_carro_detail_modelEditText;
    private EditText meu_carro_detail_colorEditText;
    private EditText meu_carro_detail_odometerEditText;
    /**
     * Holds either the masked licence plate or the chassi, depending on
     * groupCompany.getUsePlate().
     */
    private EditText meu_carro_detail_licenseplateTextView;
    private EditText meu_carro_detail_anoModeloEditText;

    /**
     * Null until LoadDataTask.doInBackground assigns it. populateCar, populateListeners,
     * validateFields and SendFieldToServer all read it, so they may run only after a successful
     * load.
     */
    private GroupCompany groupCompany;

    private ModelDealer modelDealer;

    /**
     * Copied from the car in populateCar and used as the last path segment of every server
     * request.
     */
    private Long server_id;
    private Long carId;


    /**
     * Shared between validation and saving: validateFields stores the typed plate with
     * setLicencePlate, and SendFieldToServer later sends getLicencePlate, so the plate sent is the
     * one last validated.
     */
    private PlacaUtil placaUtil;

    /**
     * Request codes told apart in onActivityResult; SELECT_MODEL uses 1000 so it cannot collide
     * with the small codes above.
     */
    static final int REQUEST_TAKE_PHOTO    = 1;
    static final int SELECT_PICTURE        = 2;
    static final int SELECT_MARCA          = 3;
    private final int SELECT_MODEL         = 1000;

    /**
     * Request code matched in onRequestPermissionsResult to resume the gallery pick after the user
     * answers.
     */
    private static final int REQUEST_WRITE_PERMISSION = 30;

    /**
     * Path of the image being uploaded; after a successful upload it becomes the car's local
     * picture path.
     */
    private String mCurrentPhotoPath;

    private ProgressBar progress;

    private ModelMarcas modelMarcas;

    /**
     * Brand names backing the spinner through dataAdapter, which wraps this same list, so inserts
     * show after notifyDataSetChanged. Position 0 is saved as no brand, and new brands are
     * inserted just before the last entry so that entry stays last.
     */
    private ArrayList<String> list;
    private ArrayAdapter<String> dataAdapter;
    private Spinner marcaSpinner;

    /**
     * Sent with every request, edit included; it stays "SIM" unless the delete dialog's choice is
     * moved off the first option.
     */
    private String possuiVeiculo = "SIM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meu_carro_detail);

        // getExtras() must be non-null; if the "carId" key is absent, getLong yields 0.
        carId = getIntent().getExtras().getLong("carId");

        meu_carro_detail_ImageViewBackground  = (ImageView)findViewById(R.id.meu_carro_detail_ImageViewBackground);

        meu_carro_detail_modelEditText        = (EditText)findViewById(R.id.meu_carro_detail_modelEditText);
        meu_carro_detail_colorEditText        = (EditText)findViewById(R.id.meu_carro_detail_colorEditText);
        meu_carro_detail_odometerEditText     = (EditText)findViewById(R.id.meu_carro_detail_odometerEditText);
        meu_carro_detail_licenseplateTextView = (EditText)findViewById(R.id.meu_carro_detail_licenseplateTextView);
        meu_carro_detail_anoModeloEditText    = (EditText)findViewById(R.id.meu_carro_detail_anoModeloEditText);
        btn_valor_revisao                     = (Button)findViewById(R.id.btn_valor_revisao);
        progress                              = (ProgressBar) findViewById(R.id.progress);

        placaUtil = new PlacaUtil();

        Toolbar myToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setTitle(R.string.details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        car = new ModelCar();
        car.setContext(this);

        TextInputLayout til_odometer = (TextInputLayout) findViewById(R.id.til_odometer);
        til_odometer.setHint(CustomTextUtil.getKmAtual());

        modelMarcas = new ModelMarcas();
        modelMarcas.setContext(this);

        // Adapter and list are built before any data loads; LoadDataTask later selects or inserts
        // the car's brand in this list.
        this.list = modelMarcas.getMarcasArray();

        marcaSpinner = (Spinner) findViewById(R.id. marca_spinner);

        dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.list);

        dataAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);

        marcaSpinner.setAdapter(dataAdapter);

        // The form stays empty until this task's onPostExecute runs.
        new LoadDataTask(this).execute();
    }

    /**
     * Selects the car's stored brand in the spinner, or inserts it before the last entry when
     * unknown. Example: with 5 entries and an unknown brand, it is added at index 4, the old last
     * entry moves to 5, and index size-2 = 4 is selected. An empty brand leaves the default
     * selection. The list must have at least one entry, since insertion is at size()-1.
     */
    private void atribuiMarcaAoSpinner() {
        if(car.getMarca().equals("")) {
            return;
        }

        boolean marcaJaExiste = false;

        for (int i = 0; i < this.list.size(); i ++) {
            String marca = this.list.get(i);

            if (marca.equals(car.getMarca())) {
                marcaSpinner.setSelection(i, true);

                marcaJaExiste = true;
                break;
            }
        }

        if (!marcaJaExiste){
            this.list.add(this.list.size()-1, car.getMarca());
            dataAdapter.notifyDataSetChanged();
            marcaSpinner.setSelection(list.size() - 2 , true);
        }

    }

    /**
     * Shows the review-price button only when the dealer for the last selected company has a brand
     * and a non-empty review URL. The stored company id must parse as a long, or Long.parseLong
     * throws on the UI thread inside LoadDataTask.onPostExecute.
     */
    private void configuraButtonRevisoes() {
        long ultimaEmpresaIdSelecionada = Long.parseLong(Config.getPreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, this));

        modelDealer = new ModelDealer();
        modelDealer.setContext(this);
        modelDealer.setEmpresa_id(ultimaEmpresaIdSelecionada);
        modelDealer.readByEmpresaId();

        if (modelDealer.getMarcaBandeira() == null || modelDealer.getUrlRevisoes().equals("")){
            btn_valor_revisao.setVisibility(View.GONE);
            return;
        }

        btn_valor_revisao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // car.getMarca() is the brand loaded or last saved, not the spinner's current
                    // unsaved choice, so changing the spinner alone does not unlock the link.
                    if (!car.getMarca().equals(modelDealer.getMarcaBandeira())){
                        Toast.makeText(MeuCarroDetailActivity.this, getString(R.string.seu_veiculo_deve_ser_da_marca_atendida_pela_concessionaria), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // ACTION_VIEW hands the review URL to whatever app handles it, usually a
                    // browser.
                    intent.setData(Uri.parse(modelDealer.getUrlRevisoes()));
                    startActivity(intent);
                }
        });
    }

    /**
     * Attaches listeners that depend on groupCompany, so it runs from LoadDataTask.onPostExecute
     * after populateCar has prefilled the fields.
     */
    private void populateListeners(){
        meu_carro_detail_anoModeloEditText.addTextChangedListener(new TextWatcher(){

            // False only when the last edit removed exactly one character, so afterTextChanged
            // knows not to add the slash back.
            Boolean growing = true;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                growing = true;
                // One character replaced by none means a deletion. Example: typing "2020" reaches
                // length 4 while growing and becomes "2020/"; pressing backspace on "2020/" leaves
                // "2020" with growing false, so no slash is re-added.
                if (count == 1 && after == 0){
                    growing = false; // It's getting shorter
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}


            @Override
            public void afterTextChanged(Editable editable) {
                // The appended slash fires the watcher again, but the text is then length 5, so
                // nothing more is added.
                if (editable.length() == 4 && growing){
                    editable.append("/");
                }
            }
        });

        /**
         * Seleciona modelo do carro
         */
        meu_carro_detail_modelEditText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The title passed on is the spinner's current item, whatever position is
                        // selected, including position 0.
                        String marcaSelecionada = list.get(marcaSpinner.getSelectedItemPosition());

                        Intent myIntent = new Intent(MeuCarroDetailActivity.this, ModelosActivity.class);
                        myIntent.putExtra("title", marcaSelecionada);
                        startActivityForResult(myIntent, SELECT_MODEL);

                        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                    }
                }
        );

        // Without plates the field takes a free-form chassi capped at 30 characters; with plates,
        // placaUtil's watcher formats the input. setFilters replaces any filters already on the
        // field.
        if (!groupCompany.getUsePlate()) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(30);
            meu_carro_detail_licenseplateTextView.setFilters(filterArray);
        } else{
            meu_carro_detail_licenseplateTextView.addTextChangedListener(placaUtil.createValueTextWatcher(meu_carro_detail_licenseplateTextView));
        }
    }

    /**
     * Opens the picture menu; each entry leads to a request whose result comes back in
     * onActivityResult.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);

        MenuInflater inflater = popup.getMenuInflater();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_take_picture:
                        dispatchTakePictureIntent();
                        return true;

                    case R.id.action_open_gallery:
                        chooseExistingImage();
                        return true;

                    default:
                        return false;
                }
            }
        });

        inflater.inflate(R.menu.menu_take_picture, popup.getMenu());
        popup.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_meu_carro_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to super.onOptionsItemSelected, so the method returns what
        // the superclass returns.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finishThisActivity();
                break;

            case R.id.action_delete_carDetail:

                // The dialog preselects index 0, which matches the "SIM" default; any other choice
                // sets "NAO", which is sent with the delete request.
                final String[] items = getResources().getStringArray(R.array.car_delete_options_array);
                new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle(R.string.realmente_excluir_este_veiculo)
                        .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {

                                possuiVeiculo = "SIM";
                                if (item != 0) {
                                    possuiVeiculo = "NAO";
                                }
                            }
                        })
                        .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Delete skips validateFields, but SendFieldToServer.onPreExecute
                                // still copies every form field into the car before posting.
                                new SendFieldToServer(MeuCarroDetailActivity.this, "delete").execute();
                            }
                        })
                        .show();

                break;

            case R.id.action_save_carDetail:
                // Invalid fields get their error messages and no request is sent.
                if (validateFields()) {
                    new SendFieldToServer(this, "edit").execute();
                }
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Goes through finishThisActivity so the back key also returns RESULT_OK and plays the reverse
     * slide animation.
     */
    public void onBackPressed() {
        finishThisActivity();
    }

    private void finishThisActivity(){
        // RESULT_OK is set on every exit: back, home, a failed load, a save and a delete.
        setResult(Activity.RESULT_OK);

        finish();

        // Called after finish() so the exit uses the custom animation instead of the default one.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    /**
     * Runs both checks even after the first fails, so the plate and the year field can show errors
     * at the same time; returns true only if neither failed.
     */
    private boolean validateFields() {
        boolean ret = true;

        // Reset errors.
        meu_carro_detail_licenseplateTextView.setError(null);
        if(TextUtils.isEmpty(meu_carro_detail_licenseplateTextView.getText().toString())){
            meu_carro_detail_licenseplateTextView.setError(getText(R.string.required_field));
            ret = false;
        }else{
            if(this.groupCompany.getUsePlate()){
                String plate = meu_carro_detail_licenseplateTextView.getText().toString();

                // Besides validating, this stores the plate that SendFieldToServer will send.
                placaUtil.setLicencePlate(plate);

                if (!placaUtil.isValid()) {
                    meu_carro_detail_licenseplateTextView.setError(getText(R.string.placa_invalida));
                    ret = false;
                }
            }
        }

        meu_carro_detail_anoModeloEditText.setError(null);
        String anomodelo = meu_carro_detail_anoModeloEditText.getText().toString();

        // An empty year field is allowed; only non-empty text must match Util.sAnoModeloRegex.
        Matcher m = Util.sAnoModeloRegex.matcher(anomodelo);

        if(!m.matches() && !anomodelo.equals("") ){
            meu_carro_detail_anoModeloEditText.setError(getString(R.string.dados_invalidos));
            ret = false;
        }

        return ret;
    }

    private void populateCar() {
        if (groupCompany.getUsePlate()) {
            // With plates, the stored plate is shown through placaUtil.mask; otherwise the same
            // field shows the chassi.
            String maskedPlate = placaUtil.mask(car.getLicense_plate());
            meu_carro_detail_licenseplateTextView.setText(maskedPlate);
        }else{
            meu_carro_detail_licenseplateTextView.setText(car.getChassi());
        }

        // The watcher is added before setText, so the formatted odometer value also passes through
        // it.
        meu_carro_detail_odometerEditText.addTextChangedListener(new NumberTextWatcher(meu_carro_detail_odometerEditText, "#,###,###.##", 0));

        meu_carro_detail_modelEditText.setText(car.getModel());
        meu_carro_detail_colorEditText.setText(car.getColor());

        String odometer = Util.numberFormat(car.getOdometer(), "#,###,###.##", 0, false);

        meu_carro_detail_odometerEditText.setText(odometer);

        // Shown as "manufacture/model" only when both parts are non-empty, e.g. "2019" and "2020"
        // give "2019/2020". The slash watcher is attached later in populateListeners, so this
        // setText adds no extra slash.
        if (!car.getAno_fabricacao().equals("") && !car.getAno_modelo().equals("")) {
            meu_carro_detail_anoModeloEditText.setText(car.getAno_fabricacao() + "/" + car.getAno_modelo());
        }

        // The server id is read here, so requests made before a successful load would send the
        // string "null".
        this.server_id = car.getServer_id();

        if(!car.getCarPictureLocalPath().equals("")){
            setBackgroundPicture(car.getCarPictureLocalPath());
        }
    }

    /**
     * On Android M and later, a missing storage permission triggers a request and returns;
     * onRequestPermissionsResult calls this method again once it is granted.
     */
    private void chooseExistingImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_PERMISSION);
                return;
            }
        }

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION:
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chooseExistingImage();
                } else {
                    Toast.makeText(this, getString(R.string.precisamos_de_permissao_para_acessar_as_fotos), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Does nothing if no camera app resolves the intent or the image file cannot be created; the
     * IOException is only printed.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // The path of this file is not kept in a field; onActivityResult reads it back
                // from the app preferences under "cameraFileName".
                photoFile = Config.createImageFile(this);
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for this package with the
                // ".com.br.belreren.provider" suffix, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".com.br.belreren.provider",
                        photoFile);
                // The camera writes the full image to this content URI, so the result branch does
                // not read the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {

            // The camera branch uses the path from preferences, which is empty if the key is
            // missing, rather than the result intent.
            SharedPreferences settings = getSharedPreferences(Config.appPreferences, Context.MODE_PRIVATE);
            this.mCurrentPhotoPath = settings.getString("cameraFileName", "");

            // Enviando Foto de camera para o servidor
            new SendPictureToServer(this, mCurrentPhotoPath).execute();

        } else if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
            // A RESULT_OK from the picker is expected to carry the chosen Uri.
            Uri selectedImageUri = data.getData();

            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
            String imagePath = null;
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // Null when the cursor has no rows or the provider has no DATA column; the
                    // check below then stops with a toast.
                    imagePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                } finally {
                    cursor.close();
                }
            }
            // A provider that gives no cursor or no path leaves no file to send.
            if (imagePath == null) {
                Util.showToastMessage(getString(R.string.nao_foi_possivel_processar_a_imagem), Toast.LENGTH_LONG, this);
                return;
            }

            mCurrentPhotoPath = imagePath;

            // Enviando Foto da Galeria para o servidor
            new SendPictureToServer(this, mCurrentPhotoPath, true, selectedImageUri).execute();

        } else if(requestCode == SELECT_MARCA) {
            // Handled whatever the resultCode; missing data or an empty selection selects position
            // 0.
            String textoSelecionado = data == null? "" : data.getStringExtra("SELECIONADO");

            if(!textoSelecionado.equals("")) {
                boolean marcaJaExiste = false;

                int i = 0;
                int posicao = 0;

                for (i = 0; i < this.list.size(); i ++) {
                    String marca = this.list.get(i);

                    if (marca.equals(textoSelecionado)) {
                        marcaJaExiste = true;
                        posicao = i;
                        break;
                    }
                }

                if (!marcaJaExiste){
                    // Same insertion rule as atribuiMarcaAoSpinner: the new brand goes just before
                    // the last entry and is selected at size-2.
                    this.list.add(this.list.size()-1, textoSelecionado);
                    dataAdapter.notifyDataSetChanged();
                    marcaSpinner.setSelection(list.size() - 2 , true);
                }else{
                    marcaSpinner.setSelection(posicao, true);
                }
            }else{
                marcaSpinner.setSelection(0, true);
            }

        } else if(requestCode == SELECT_MODEL && resultCode == Activity.RESULT_OK) {
            // Missing result data clears the model field.
            String resultado = data != null ? data.getStringExtra("SELECIONADO") : "";
            meu_carro_detail_modelEditText.setText( resultado );
        }
    }

    /**
     * value is the mode, "edit" or "delete"; it picks the server path and whether the local record
     * is updated or deleted after confirmation.
     */
    private class SendFieldToServer extends AsyncTask<Void, Void, String> {
        private Context context;
        private ProgressDialog progressDialog;

        private String value;

        public SendFieldToServer(Context context, String value){
            this.context = context;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so the form is copied into the car here, before
            // doInBackground reads it.
            progressDialog = ProgressDialog.show(this.context, "", getString(R.string.carregando_aguarde), true);
            car.setAnoModeloFabricacao(meu_carro_detail_anoModeloEditText.getText().toString());

            // separaAnoModelo runs after the combined text is stored and before getAno_modelo and
            // getAno_fabricacao are read for the request.
            car.separaAnoModelo();

            car.setModel(meu_carro_detail_modelEditText.getText().toString());
            car.setColor(meu_carro_detail_colorEditText.getText().toString());
            // The field shows NumberTextWatcher formatting, so the text goes through
            // Util.limpaMascara before it is stored.
            String kmOdometer = Util.limpaMascara(meu_carro_detail_odometerEditText.getText().toString());
            car.setOdometer(kmOdometer);

            // Position 0 is saved as an empty brand.
            String marcaSelecionada = (marcaSpinner.getSelectedItemPosition() == 0)? "" : list.get(marcaSpinner.getSelectedItemPosition());
            car.setMarca(marcaSelecionada);

            // The local picture path is cleared on the car before the request; it is not sent to
            // the server.
            car.setCarPictureLocalPath(null);

            if(groupCompany.getUsePlate()) {
                // Only one of plate or chassi is refreshed from the form; the other keeps its
                // loaded value and both are sent.
                car.setLicense_plate(placaUtil.getLicencePlate());
            }else{
                car.setChassi(meu_carro_detail_licenseplateTextView.getText().toString());
            }

            Util.hideSoftKeyboard(MeuCarroDetailActivity.this);
        }

        @Override
        protected String doInBackground(Void... urls) {
            String resposta = "ok";
            String json = "";
            boolean respostaConfirmada = false;

            try {
                // Field names are paired with the values array by index, so both arrays must keep
                // the same order.
                String[] titles = {
                    "data[Car][model]",
                    "data[Car][color]",
                    "data[Car][odometer]",
                    "data[Car][ano_modelo]",
                    "data[Car][ano_fabricacao]",
                    "data[Car][possui_veiculo]",
                    "data[Car][marca]",
                    "data[Car][license_plate]",
                    "data[Car][chassi]"
                };

                String[] values = {
                    car.getModel(),
                    car.getColor(),
                    car.getOdometer(),
                    car.getAno_modelo(),
                    car.getAno_fabricacao(),
                    possuiVeiculo,
                    car.getMarca(),
                    car.getLicense_plate(),
                    car.getChassi()
                };

                String server_id = String.valueOf(MeuCarroDetailActivity.this.server_id);

                // The path is built from the mode and the id, e.g. value "edit" and server id 42
                // give "/cars/edit2/42".
                json = Config.downloadUrl("/cars/" + value + "2/" + server_id, titles, values);

                JSONObject jObject = new JSONObject(json);

                String message = jObject.getString("message");

                // A message other than "ok" returns the server's "errors" object text, which
                // onPostExecute turns into a toast.
                if(!message.equals("ok")) {
                    return jObject.getString("errors");
                }

                respostaConfirmada = true;

                // Local changes, and the last-brand preference, happen only after the server reply
                // says "ok".
                if (value.equals("edit")){
                    car.update();

                    Config.savePreferencesString(Config.ULTIMA_MARCA_SELECIONADA, car.getMarca(), context);
                }
                if (value.equals("delete")){
                    car.delete();
                }

            } catch (Exception e) {
                // After the server confirmed, local failures still report "ok"
                if (!respostaConfirmada) {
                    // Before confirmation the raw response is returned; if it is not a JSON
                    // object, onPostExecute's parse fails and only logs.
                    resposta = json;
                }

                Log.e("POST DATA", "Erro ao converter retorno to JSON " + e.getMessage());

                String metodo = value.equals("delete")? "excluir" : "salvar";
                // Delete and save share one message resource, filled with "excluir" or "salvar".
                String msg = getString(R.string.nao_foi_possivel_excluir_este_veiculo, metodo);

                Util.showToastMessage(msg, Toast.LENGTH_LONG, MeuCarroDetailActivity.this);
            }

            return resposta;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // On "ok" the screen closes, with a "saved" toast only in edit mode.
            if(result.equals("ok")) {
                if (value.equals("edit")) {
                    Toast.makeText(context, getString(R.string.dados_salvos), Toast.LENGTH_SHORT).show();
                }
                finishThisActivity();

            }else{
                try {
                    // Joins every value of the error object, each followed by a space, in key
                    // iteration order; e.g. {"a":"x","b":"y"} gives "x y ".
                    JSONObject jObject = new JSONObject(result);
                    Iterator<String> keys = jObject.keys();
                    String errors = "";

                    while( keys.hasNext() ) {
                        String key = keys.next();
                        errors += jObject.getString(key) + " ";
                    }
                    Toast.makeText(context, errors, Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }
        }
    }

    /**
     * Uploads in two requests: the file itself, then a processing call that links the uploaded
     * filename and extension to the car's server id.
     */
    private class SendPictureToServer extends AsyncTask<Void, Void, String> {
        private Context context;
        private String value;
        private boolean mediaLocal;
        private Uri data;

        public SendPictureToServer(Context context, String value){
            // Camera photos have no gallery Uri and are not copied locally.
            this(context, value, false, null);
        }

        public SendPictureToServer(Context context, String value, Boolean mediaLocal, Uri data){
            this.context = context;
            this.value = value;
            this.mediaLocal = mediaLocal;
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            // The picture is hidden behind the progress bar while the upload runs; onPostExecute
            // restores both.
            meu_carro_detail_ImageViewBackground.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... urls) {
            String resposta = "ok";
            String json = "";
            String result = null;
            boolean uploadConcluido = false;
            boolean imagemProcessada = false;

            try {
                json = Config.uploadFileHandler(Config.urlUploadServer, value);

                JSONObject jObject = new JSONObject(json);

                // Only the string "false" in "error" counts as success; otherwise the raw upload
                // response is returned as the error.
                boolean semErro = jObject.getString("error").equals("false");

                uploadConcluido = true;

                if(semErro) {

                    String server_id = String.valueOf(MeuCarroDetailActivity.this.server_id);

                    String[] titles = {
                        "data[CarsPicture][car_id]",
                        "filename",
                        "ext"
                    };

                    String[] values = {
                        server_id,
                        jObject.getString("filename"),
                        jObject.getString("ext")
                    };

                    // The processing response is not parsed; reaching the next step only means the
                    // call did not throw.
                    result = Config.downloadUrl("/cars/processUploadedImage/" + server_id, titles, values);

                    imagemProcessada = true;

                    if (mediaLocal){
                        // Copia a imagem da galeria para a pasta local do app
                        Config.saveCameraFileToLocalPath(context, value, data, "carPicture");
                    }

                    // mCurrentPhotoPath equals value for both callers, so the stored path is the
                    // uploaded file.
                    car.setCarPictureLocalPath(mCurrentPhotoPath);

                    car.update();

                }else{
                    resposta = json;
                }

            } catch (Exception e) {
                // Upload failures return the upload response, local failures the processing response,
                // and a failed processing request no response, so none is shown as saved
                if (!uploadConcluido) {
                    resposta = json;
                } else if (imagemProcessada) {
                    resposta = result;
                } else {
                    // An empty string fails JSON parsing in onPostExecute, so only the toast shows
                    // and the picture is not replaced.
                    resposta = "";
                }

                Log.e("POST CAR PICTURE", "Erro ao converter retorno to JSON " + e.getMessage());

                Util.showToastMessage(getString(R.string.nao_foi_possivel_processar_a_imagem), Toast.LENGTH_LONG, MeuCarroDetailActivity.this);
            }

            return resposta;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progress.setVisibility(View.GONE);
            meu_carro_detail_ImageViewBackground.setVisibility(View.VISIBLE);

            if(result.equals("ok")) {
                // The new picture is shown only when the whole chain succeeded.
                setBackgroundPicture(value);

            }else{
                try {
                    JSONObject jObject = new JSONObject(result);
                    Iterator<String> keys = jObject.keys();
                    String errors = "";

                    while( keys.hasNext() ) {
                        String key = keys.next();
                        errors += jObject.getString(key) + " ";
                    }
                    Toast.makeText(context, errors, Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }
        }
    }

    /**
     * Loads the company and the car off the main thread; everything that needs them runs in
     * onPostExecute.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;
        private Context context;

        public LoadDataTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(this.context, "", getText(R.string.carregando_aguarde), true);
        }

        @Override
        protected String doInBackground(Void... urls) {
            try {
                GroupCompanyProxy companyProxy = new GroupCompanyProxy(this.context);

                // The outer groupCompany field is written on the background thread and read on the
                // UI thread only after onPostExecute starts.
                groupCompany = companyProxy.getCompany();

                // carId is 0 when the launching intent had no "carId" extra.
                car.setId(carId);
                car.read();

            } catch (Exception e) {
                Log.e("CAR DET", "Erro LoadDataTask: " + e.getMessage());
                return null;
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // The form needs the company and the car: without them the error is shown and the screen closes.
            if(result == null){
                Toast.makeText(context, getString(R.string.erro_ao_carregar_dados), Toast.LENGTH_LONG).show();
                finishThisActivity();
                return;
            }

            // Order matters: populateCar fills the fields before populateListeners attaches the
            // year watcher, and the brand is selected only after the car has been read.
            populateCar();
            atribuiMarcaAoSpinner();
            configuraButtonRevisoes();
            populateListeners();
        }
    }

    /**
     * Decodes the image through Config.getPic on the UI thread.
     */
    private void setBackgroundPicture(String path) {
        meu_carro_detail_ImageViewBackground.setImageBitmap(Config.getPic(path));
    }
}
