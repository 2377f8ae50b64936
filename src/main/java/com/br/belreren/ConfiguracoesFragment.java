/*
 * Runs the account settings screen: it fills editable profile fields from the locally stored
 * client, lets the user pick a birth date, a profile photo and a company, and offers save,
 * tour-reset and logout actions. Each network action runs in its own AsyncTask; the constructor or
 * onPreExecute reads views on the UI thread, doInBackground posts form fields, and onPostExecute
 * either acts on an "ok" result or parses the result as a JSON object of error messages for a
 * toast. Three parallel lists back the company spinner, with index 0 a placeholder. Logout clears
 * local data only after the server accepts active=0.
 */
package com.br.belreren;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.br.belreren.data.groupcompany.GroupCompanyProxy;
import com.br.belreren.data.routine.RoutineProxy;
import com.br.belreren.helper.EditTextMask;
import com.br.belreren.main_app.R;
import com.facebook.login.LoginManager;
import com.google.android.material.textfield.TextInputLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfiguracoesFragment extends Fragment {

    private ProgressBar progress;
    private CircleImageView configuracoes_profile_picture;
    private Button configuracoes_logoutButton;
	private Button btnTour;
    /**
     * Server-side id of the client, read from the fragment arguments in onCreateView; it is passed
     * to the date picker and used when clearing the stored CPF after a failed field update.
     */
    long userId = 0;
    private EditText txtEmail, txtDataNascimento, txtNome, txtCpf, txtSobrenome, txtPhone;
    private TextInputLayout ilCpf;
    private TextView txtVersao;
    private ModelClient modelClient;
    private ModelDealer modelDealer;
    /**
     * Parallel to listEmpresas: position i in all three lists describes the same spinner entry,
     * and position 0 holds 0L placeholders that pair with the "select" label.
     */
    private List<Long> companyIds, empresaIds;
    private List<String> listEmpresas;
    private Spinner agendamento_empresa_spinner;
    private ArrayAdapter<String> dataEmpresasAdapter;
    /**
     * Request codes handled by onActivityResult, together with code 2, which the date picker uses
     * as its target request code.
     */
    static final int SELECT_PICTURE = 3;
    static final int REQUEST_TAKE_PHOTO = 4;
    /**
     * localizouEmpresa is set to true just before selecionaEmpresaArmazenada selects a stored
     * company in code, so the spinner listener skips persisting and posting that one selection.
     * profileIncomplete comes from the arguments and decides whether the completion section is
     * hidden and whether a successful save moves on to MainActivity.
     */
    private Boolean localizouEmpresa, profileIncomplete;
    private LinearLayout profileComplete;

	private static final int REQUEST_WRITE_PERMISSION = 30;

    /**
     * Birth date parts. defineBirthDate stores the month zero-based (the text value minus one, or
     * Calendar.MONTH), while the date picker result in onActivityResult overwrites all three with
     * the values the dialog returns.
     */
    private int pYear, pMonth, pDay;

    private static String LOG_TAG = "CONFIG_FRAGMENT";

    int selectedPosition = 0;

    /**
     * Casts the host to AppCompatActivity, so the fragment must be hosted by one; showing the
     * support action bar makes the save menu item reachable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(((AppCompatActivity) getActivity()).getSupportActionBar() != null){
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }

        // Without this call onCreateOptionsMenu is never invoked and the save action does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

     	View view = inflater.inflate(R.layout.fragment_configuracoes, container, false);

        // getArguments() must be non-null here; a missing "userId" or "profileIncomplete" key
        // yields 0 or false.
        userId = getArguments().getLong("userId");
        profileIncomplete = getArguments().getBoolean("profileIncomplete");
        localizouEmpresa = false;
	    // Tapping the profile picture opens the popup that offers the gallery or the camera.
	    configuracoes_profile_picture = (CircleImageView) view.findViewById(R.id.configuracoes_profile_picture);
        configuracoes_profile_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });
        progress = (ProgressBar) view.findViewById(R.id.progress);
	    btnTour = (Button) view.findViewById(R.id.btnTour);

        configuracoes_logoutButton = (Button) view.findViewById(R.id.configuracoes_logoutButton);
        configuracoes_logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	                      // painel de confirmação
		                  new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme).setMessage(R.string.deseja_realmente_sair)
		                         .setPositiveButton(R.string.action_logout, new DialogInterface.OnClickListener() {
		                               public void onClick(DialogInterface dialog, int id) {
                                           // Logout starts by telling the server the client is
                                           // inactive; local data is cleared only in
                                           // SendFieldToServer.onPostExecute, and only when the
                                           // server answers "ok".
                                           new SendFieldToServer(getActivity(), "active", "0").execute();
		                        }
		                      }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                              public void onClick(DialogInterface dialog, int id) {
		                                  // do nothing
		                              }
                      }).show();
            }
        });

        txtNome = (EditText) view.findViewById(R.id.txtNome);
        txtSobrenome = (EditText) view.findViewById(R.id.txtSobrenome);
        txtDataNascimento = (EditText) view.findViewById(R.id.txtDataNascimento);
        txtEmail = (EditText) view.findViewById(R.id.txtEmail);
        txtCpf = (EditText) view.findViewById(R.id.txtCpf);
	    txtVersao = (TextView) view.findViewById(R.id.txtVersao);
        txtPhone = (EditText) view.findViewById(R.id.txtPhone);
        ilCpf = (TextInputLayout) view.findViewById(R.id.il_cpf);

        // Opening the picker on focus gain, not on click, is why updateDisplay moves focus to the
        // email field afterwards: the birth-date field loses focus, so focusing it again reopens
        // the picker.
        txtDataNascimento.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(v.getId()==R.id.txtDataNascimento && hasFocus){
                    showDialog(0);
                }
            }
        });

        // Runs after every EditText and ilCpf is bound above, because it writes into all of them.
        populateList();

        modelDealer = new ModelDealer();
        modelDealer.setContext(getActivity());

	    agendamento_empresa_spinner = (Spinner) view.findViewById(R.id.agendamento_empresa_spinner);
	    // These lists must exist before the listener below can fire and before populateEmpresas
	    // appends to them.
	    companyIds = new ArrayList<>();
	    empresaIds = new ArrayList<>();
	    listEmpresas = new ArrayList<>();
	    agendamento_empresa_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    // A user-made selection stores the label, the empresa id and the company id of
			    // that index in preferences and posts the choice. Note the server's
			    // chosen_company_id receives the empresaIds value (row column 2), not the
			    // companyIds value.
			    if(!localizouEmpresa){


					Config.savePreferencesString(Config.ULTIMA_EMPRESA_SELECIONADA, listEmpresas.get(position).toString(), getActivity());

					Config.savePreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, empresaIds.get(position).toString(), getActivity());
					Config.savePreferencesString(Config.ULTIMA_COMPANYID_SELECIONADA, companyIds.get(position).toString(), getActivity());

                    String[] field = {"data[Client][chosen_company_id]", "data[Client][chosen_company_name]"};
                    String[] value = {empresaIds.get(position).toString(), listEmpresas.get(position).toString()};

                    new SendUserFieldToServer(getActivity(), field, value).execute();
			    }
			    // Reset after every event, so only the single selection made by
			    // selecionaEmpresaArmazenada is skipped and later user choices are posted.
			    localizouEmpresa = false;
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }

	    });
        // Filling the spinner after the listener is attached means the stored-company restore goes
        // through the localizouEmpresa check above.
        populateEmpresas();
	    showVersao();

	    btnTourAction();

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up here rather than in onCreateView; it relies on profileIncomplete having
        // already been read from the arguments there.
        profileComplete = (LinearLayout) view.findViewById(R.id.viewProfileComplete);
        hideViewProfileComplete();
    }

    private void hideViewProfileComplete(){
        // profileIncomplete comes from getBoolean, so it is never null and the unboxing cannot
        // throw.
        if(profileIncomplete == true){
            profileComplete.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_configuracoes_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Saving starts only when every validation passes; the keyboard is hidden first so the
            // progress dialog and toasts are not covered.
            case R.id.action_save:

                // valida registros
                if(validateFields()){
                    Util.hideSoftKeyboard(getActivity());
                    new UpdateFieldsInServer(getActivity()).execute();
                }

                return true;
            default:
                return true;
        }
    }

    /**
     * Runs every check, not stopping at the first failure, so all invalid fields show their error
     * at once. Name must be non-empty, phone must be non-empty once the mask is removed and then
     * pass Util.isValidPhone, and birth date must be non-empty once unmasked. Surname, email and
     * CPF are not checked.
     */
    private boolean validateFields()
    {
        boolean valid = true;

        resetErrorFields();

        // valida nome
        if (txtNome.getText().toString().equals("")) {
            txtNome.setError(getString(R.string.campo_obrigatorio));
            valid = false;
        }

        // valida telefone
        if(EditTextMask.unmask(txtPhone.getText().toString()).isEmpty() || txtPhone.getText() == null){
            txtPhone.setError(getString(R.string.campo_obrigatorio));
            valid = false;
        } else if (!Util.isValidPhone(txtPhone.getText().toString())) {
            txtPhone.setError(getString(R.string.telefone_invalido));
            valid = false;
        }

        // valida data nascimento
        if(EditTextMask.unmask(txtDataNascimento.getText().toString()).isEmpty()){
            txtDataNascimento.setError(getString(R.string.campo_obrigatorio));
            valid = false;
        }

        return valid;
    }

    /**
     * Clears errors left by the previous validateFields call; txtCpf is not listed because it is
     * never given an error.
     */
    private void resetErrorFields(){
        txtEmail.setError(null);
        txtPhone.setError(null);
        txtNome.setError(null);
        txtSobrenome.setError(null);
        txtDataNascimento.setError(null);
    }

	/**
	 * The tour is reset on the server only after the user confirms in the dialog; cancelling does
	 * nothing.
	 */
	private void btnTourAction() {
		btnTour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// painel de confirmação
				new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme).setMessage(R.string.exibir_novamente_o_tour).setTitle(R.string.tour)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new TourAgainTask().execute();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// do nothing
					}
				}).show();

			}
		});
	}

    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();

        // Gallery and camera items start their flows and return true; any other item returns false
        // so the menu can handle it.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_open_gallery:
                       chooseExistingImage();
                        return true;
                    case R.id.action_take_picture:
                        dispatchTakePictureIntent();
                        return true;
                    default:
                        return false;
                }
            }
        });

        inflater.inflate(R.menu.menu_take_picture, popup.getMenu());
        popup.show();
    }

    /**
     * Seeds the picker from the current field text through defineBirthDate, then passes day,
     * month, year and userId as arguments. The target fragment with request code 2 routes the
     * chosen date back to onActivityResult case 2, which rewrites the field.
     */
    private void showDialog(int id) {

        Bundle dateBundle = new Bundle();

        defineBirthDate(txtDataNascimento.getText().toString());

        dateBundle.putInt("month", pMonth);
        dateBundle.putInt("day", pDay);
        dateBundle.putInt("year", pYear);
        dateBundle.putLong("userId", userId);

        DialogFragment datePickerFragment = new ConfiguracoesDatePickerDialog();

        FragmentManager m = getActivity().getFragmentManager();

        datePickerFragment.setArguments(dateBundle);
        datePickerFragment.setTargetFragment(ConfiguracoesFragment.this, 2);
        // Uses the host's framework FragmentManager, matching this android.app.Fragment and
        // DialogFragment rather than the support classes.
        datePickerFragment.show(m, "datePicker");


    }

    // updates the date in the TextView
    private void updateDisplay() {
        // Example: pDay 5, pMonth 3, pYear 1990 become "05/03/1990"; the year is not padded and
        // the month is written exactly as held in pMonth.
        String birth_date = String.format("%02d", pDay) + "/" + String.format("%02d", pMonth) + "/" + String.valueOf(pYear);
        txtDataNascimento.setText(birth_date);
        txtEmail.requestFocus();
    }

    /**
     * Empty text seeds the picker at today's day and month, eighteen years back. Otherwise the
     * text must have at least three slash-separated integer parts (day/month/year); fewer parts or
     * non-numeric parts throw. A month part of 11 is stored as 10.
     */
    private void defineBirthDate(String birthDate)
    {
        if(birthDate.isEmpty()){
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -18);
            pDay = cal.get(Calendar.DAY_OF_MONTH);
            pMonth = cal.get(Calendar.MONTH);
            pYear = cal.get(Calendar.YEAR);
        }
        else{
            String[] dataNasc = birthDate.split("/");
            pDay = Integer.parseInt(dataNasc[0].trim());
            pMonth = Integer.parseInt(dataNasc[1].trim())-1;
            pYear = Integer.parseInt(dataNasc[2].trim());
        }
    }

    /**
     * Chamado após o retorno do provider quando uma ação é chamada
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 1:
                if (resultCode == Activity.RESULT_OK) {
		             	Bundle extras = data.getExtras();
		             	int position = extras.getInt("position");
		             	String locationName = extras.getString("value");
             }
             break;
	         case 2:
		         // Date picker result: the dialog returns day, month and year extras, which
		         // replace the fields before updateDisplay formats them.
		         if (resultCode == Activity.RESULT_OK) {
                     Bundle extras = data.getExtras();
                     pDay = extras.getInt("day");
                     pMonth = extras.getInt("month");
                     pYear = extras.getInt("year");

                     updateDisplay();
		         }
		         break;
	         case SELECT_PICTURE:
                 if (resultCode == Activity.RESULT_OK) {
                     // Resolves the picked content URI to a file path through the MediaStore DATA
                     // column of the first row. That path is stored as the profile path and
                     // uploaded with the URI, so the upload can also copy the file locally.
                     Uri uri = data.getData();
                     String[] projection = {MediaStore.Images.Media.DATA};
                     Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                     cursor.moveToFirst();

                     int columnIndex = cursor.getColumnIndex(projection[0]);
                     String picturePath = cursor.getString(columnIndex);
                     cursor.close();


	                 Config.setProfileString(getActivity(), picturePath);
	                 new SendPictureToServer(getActivity(), picturePath, true, uri).execute();
                 }
	             break;
             case REQUEST_TAKE_PHOTO:
                 // The capture intent returns no path, so the upload takes whatever path
                 // Config.getProfileString holds.
                 if (resultCode == Activity.RESULT_OK) {
	                 new SendPictureToServer(getActivity(), Config.getProfileString(getActivity())).execute();
                 }
             break;
         }
     }


    private void chooseExistingImage() {
	    // On API 23 and later, a missing write permission triggers a request and stops here;
	    // onRequestPermissionsResult calls this method again once the permission is granted, and
	    // the picker opens then.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    if (ContextCompat.checkSelfPermission(getActivity(),
				    Manifest.permission.WRITE_EXTERNAL_STORAGE)
				    != PackageManager.PERMISSION_GRANTED) {
			    // asks for the permission; the result arrives in onRequestPermissionsResult
			    requestPermissions(
					    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    REQUEST_WRITE_PERMISSION);
			    return;
		    }
	    }

	    // existing image
	    Intent intent = new Intent();
	    intent.setType("image/*");
	    intent.setAction(Intent.ACTION_PICK);
	    // The chooser result comes back as SELECT_PICTURE, where the picked URI is resolved to a
	    // path.
	    startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
    }

	 @Override
	 public void onRequestPermissionsResult(int requestCode,
	                                        String permissions[], int[] grantResults) {
		 super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		 switch (requestCode) {
			 // An empty grantResults array (a cancelled request) counts as denied: the result is
			 // logged and a toast explains why photo access is needed. Other request codes are
			 // ignored.
			 case REQUEST_WRITE_PERMISSION: {
				 // If request is cancelled, the result arrays are empty.
				 if (grantResults.length > 0
						 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					 chooseExistingImage();
				 } else {
					 // permission denied
					 Log.w(LOG_TAG, "DENIED: " + Arrays.toString(grantResults));
					 Toast.makeText(getActivity(), getString(R.string.precisamos_de_permissao_para_acessar_as_fotos), Toast.LENGTH_LONG).show();
				 }
				 return;
			 }
		 }
	 }


    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
	        File photoFile = null;
	        try {
		        // An IOException is only logged and leaves photoFile null, so the camera is not
		        // launched.
		        photoFile = Config.createImageFile(getActivity(), "profileString");
	        } catch (IOException ex) {
		        ex.printStackTrace();
	        }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider authority declared for this
                // app, or getUriForFile throws; the camera writes the photo into the URI passed as
                // EXTRA_OUTPUT.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".com.br.belreren.provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

	            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

	 /**
	  *
	  * Coleta informacoes do usuario
	  *
	  */
	 private void populateList() {

		 // Loads the default local client and copies its data into the fields; getBirth_date() and
		 // getCpf() must be non-null, since their length() is called.
		 modelClient = new ModelClient();
		 modelClient.setContext(getActivity());
		 modelClient.getDefaultClient();

		 txtNome.setText(modelClient.getFirst_name());
		 txtSobrenome.setText(modelClient.getLast_name());

         String dataNasc = modelClient.getBirth_date();
         // Values longer than ten characters keep only the text before the first space, so a date
         // followed by a time keeps just the date part.
         if(dataNasc.length() > 10){
             String[] dataTime = dataNasc.split(" ");
             dataNasc = dataTime[0];
         }
         txtDataNascimento.setText(dataNasc);

		 txtEmail.setText(modelClient.getEmail());

		 String cpfCnpj = modelClient.getCpf();
         // A 14-character value switches the field hint to the CNPJ label; any other length keeps
         // the CPF hint.
         if(cpfCnpj.length() == 14){
             ilCpf.setHint(getText(R.string.cnpj));
         }
		 txtCpf.setText(cpfCnpj);


        // The mask watcher is attached before the stored phone is set, so setText passes the
        // stored number through the "(##) #### #####" mask.
        txtPhone.addTextChangedListener(EditTextMask.buildWatcher("(##) #### #####", txtPhone));

        if(!TextUtils.isEmpty(modelClient.getPhone())){
            txtPhone.setText(modelClient.getPhone());
        }

		 // desabilita cpf/cnpj
         if(!cpfCnpj.equals("")){
            txtCpf.setEnabled(false);
         }

		 String localPath = Config.getProfileString(getActivity());
		 // verifica se tem foto do perfil no seu local path
         if(!localPath.isEmpty()){
             Bitmap profilePicture = Config.getPic(localPath);
             configuracoes_profile_picture.setImageBitmap(profilePicture);
             modelClient.setProfilePictureLocalPath(localPath);
         }else{
	         configuracoes_profile_picture.setImageResource(R.drawable.profile_icon);
         }
    }

	 /**
	  * Each row from comboEmpresas holds the dealer id at [0], the company id at [1], the empresa
	  * id at [2] and the name at [3]; the id columns must parse as longs or this throws.
	  */
	 private void populateEmpresas() {

		 ModelDealer dao = new ModelDealer();
		 dao.setContext(getActivity());

		 ArrayList<String[]> empresas = dao.comboEmpresas();

		 // The placeholder added first shifts every row by one: row k of the query ends up at
		 // spinner position k+1 in all three lists.
		 companyIds.add(0L);
		 empresaIds.add(0L);
		 listEmpresas.add(getString(R.string.selecione));

		 // Exibe na lista do combo  Json na lista da data
		 for (String[] empresa : empresas) {

			 Long dealerId = Long.parseLong(empresa[0]);
			 Long companyId = Long.parseLong(empresa[1]);

			 companyIds.add(companyId);
			 empresaIds.add(Long.parseLong(empresa[2]));
			 // Names are capitalized here and the stored name is capitalized in
			 // selecionaEmpresaArmazenada, so both sides of that comparison have the same form.
			 listEmpresas.add(Util.capitalizer(empresa[3]));
		 }

		 dataEmpresasAdapter = new ArrayAdapter<String>(getActivity(), R.layout.agendamento_add_spinner_item, listEmpresas);
		 dataEmpresasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 agendamento_empresa_spinner.setAdapter(dataEmpresasAdapter);

		 // Runs after the adapter is set, because setSelection needs the entries to be present.
		 selecionaEmpresaArmazenada();
	 }

	 /**
	  * Salva o path da foto do perfil
	  *
	  */
	 private void saveProfilePictureToDb()
	 {
		 modelClient.setProfilePictureLocalPath(Config.getProfileString(getActivity()));
		 modelClient.update();
	 }


	 /**
	  * Decodes the file at the given path with Config.getPic and shows it in the round profile
	  * view.
	  */
	 private void setBackgroundPicture(String profilePhotoPath) {
		 // seta a imagem de background
		 Bitmap bitmapProfile = Config.getPic(profilePhotoPath);
		 configuracoes_profile_picture.setImageBitmap(bitmapProfile);
	 }


	 /**
	  * Reached only after the server accepts active=0. It signs out of Facebook, clears each local
	  * model store, the menu data and the preferences, then deletes the top-level files of the
	  * app's external files directory. Finally it opens WelcomeActivity and finishes the host so
	  * the settings screen cannot be returned to.
	  */
	 private void logout_FromHere()
	 {
		 LoginManager.getInstance().logOut();

		 ModelCar modelCar = new ModelCar();
		 modelCar.setContext(getActivity());
		 modelCar.clear();

         ModelClient modelClient = new ModelClient();
         modelClient.setContext(getActivity());
         modelClient.clear();

		 ModelTwitter modelTwitter = new ModelTwitter();
		 modelTwitter.setContext(getActivity());
		 modelTwitter.clear();

         ModelEvents modelEvents = new ModelEvents();
         modelEvents.setContext(getActivity());
         modelEvents.clear();

         ModelDealer modelDealer = new ModelDealer();
         modelDealer.setContext(getActivity());
         modelDealer.clear();

         ModelPurchaseProposal modelPurchaseProposal = new ModelPurchaseProposal();
         modelPurchaseProposal.setContext(getActivity());
         modelPurchaseProposal.clear();

         ModelAbastecimento modelAbastecimento = new ModelAbastecimento();
         modelAbastecimento.setContext(getActivity());
         modelAbastecimento.clear();

         RoutineProxy routineProxy = new RoutineProxy(getActivity());
         routineProxy.clear();

         GroupCompanyProxy groupCompanyProxy = new GroupCompanyProxy(getActivity());
         groupCompanyProxy.clear();

		 com.br.belreren.model.Menu.clear(getActivity());

		 // limpa as preferencias e a caixa de mensagens
		 Config.clearPreferences(getActivity());

		 // apaga as imagens do diretorio local
		 File directory = getActivity().getExternalFilesDir(null);

		 // Any exception from listing or deleting is swallowed, so a failure here never blocks the
		 // move to the welcome screen.
		 try {
			 for (File file : directory.listFiles()) {
				 file.delete();
			 }
		 } catch(Exception e) {

		 }

		 Intent welcome = new Intent(getActivity(), WelcomeActivity.class);
		 startActivity(welcome);
		 getActivity().finish();
     }

    /**
     * Posts parallel field/value arrays to the client edit endpoint for the stored server user id.
     * Any exception is logged and "" is returned, which makes the caller's JSON parsing fail and
     * puts it on its error path.
     */
    private String postUserData(String[] field, String[] value) {

        try {
            String mBelreRenId = Config.getServerUserId(getActivity());
            return Config.downloadUrl("/clients/edit2/" + mBelreRenId, field, value);
        }catch(Exception e){
            Log.w("ERRO", "..." + e.getMessage());
        }

        return "";
    }


	 /**
	  * An empty stored name selects nothing. On the first label equal to the capitalized stored
	  * name, the flag is raised before setSelection so the spinner listener does not save or post
	  * it again.
	  */
	 private void selecionaEmpresaArmazenada(){
		 String ultimaEmpresaArmazenada = Config.getPreferencesString(Config.ULTIMA_EMPRESA_SELECIONADA, getActivity());
		 ultimaEmpresaArmazenada = Util.capitalizer(ultimaEmpresaArmazenada);
		 if(!ultimaEmpresaArmazenada.equals("")){
			 for(int i = 0; i < listEmpresas.size(); i++){
				 if(listEmpresas.get(i).equals(ultimaEmpresaArmazenada)){
					 localizouEmpresa = true;
					 agendamento_empresa_spinner.setSelection(i, true);
					 break;
				 }
			 }
		 }
	 }


	 /**
	  * Resets the tour for the server user id on a background thread, returning "ok" on success or
	  * null if parsing the id or the call throws; the success toast is shown once the task
	  * finishes.
	  */
	 private class TourAgainTask extends AsyncTask<Void, Void, String>
	 {

		 @Override
		 protected String doInBackground(Void... params) {

			 try {

				 ModelClient.clearTour(Long.parseLong(Config.getServerUserId(getActivity())));
				 return "ok";

			 } catch (Exception e) {
				 Log.e("Erro", "Erro: "+e.getMessage());
				 return null;
			 }
		 }

		 protected void onPostExecute(String result) {
			 super.onPostExecute(result);
			 Toast.makeText(getActivity(), getString(R.string.tour_reiniciado_com_sucesso), Toast.LENGTH_SHORT).show();
		 }
	 }

     /**
      * Sends one named client field to the server. The name "active" is mapped to the form key
      * "data[Client][active]"; on an "ok" reply to that field the fragment logs out.
      */
     private class SendFieldToServer extends AsyncTask<Void, Void, String>
     {
         private String field;
         private String value;
         private Context context;
         private ProgressDialog progressDialog;

         public SendFieldToServer(Context context, String field, String value)
         {
             this.context = context;
             this.field = field;
             this.value = value;
         }

         protected void onPreExecute()
         {
             // Indeterminate dialog shown on the UI thread before the request; onPostExecute
             // dismisses it.
             progressDialog = ProgressDialog.show(
                     context, "", getString(R.string.carregando_aguarde), true);
         }

         @Override
         protected String doInBackground(Void... params) {
             // The result is "ok", the server's "errors" string when its "message" is not "ok", or
             // "" when the request or JSON parsing throws.
             String resultado = "ok";
             JSONObject jsonResult = null;
             String response = "";

             String[] field = {""};
             String[] value = {""};

             try {
                 if(this.field.equals("active")){
                     field = new String[]{"data[Client][active]"};
                 }
                 value = new String[]{this.value};

                 // executa no servidor
                 response = postUserData(field, value);
                 // converte para json
                 jsonResult = new JSONObject(response);

                 // verifica resposta
                 if (!jsonResult.getString("message").equals("ok")) {
                     resultado = jsonResult.getString("errors");
                 }

             } catch (Exception jse) {
                 resultado = "";
                 Log.e("POST USER DATA", "Erro ao converter retorno to JSON " + jse.getMessage());
             }

             return resultado;
         }

         protected void onPostExecute(String result) {
             super.onPostExecute(result);
             progressDialog.dismiss();

             // Only an accepted "active" update leads to logout; other accepted fields are silent.
             if (result.equals("ok")) {
                if(this.field.equals("active")){
                    logout_FromHere();
                }
             } else {
                 try {
                     // Error results are expected to be a JSON object whose values are joined with
                     // spaces for the toast, for example {"a":"x","b":"y"} shows "x y ". An empty
                     // result fails to parse and is only logged.
                     JSONObject json = new JSONObject(result);

                     Iterator<String> iter = json.keys();

                     String showError = "";
                     while (iter.hasNext()) {
                         String key = iter.next();
                         String stringBody = json.getString(key);
                         showError += stringBody + " ";
                     }

                     Toast.makeText(context, showError, Toast.LENGTH_LONG).show();

                     // Clears the stored CPF for userId only when the field name equals the CPF
                     // hint text.
                     if(field.equals(getText(R.string.configuracoes_text_hint_cpf).toString())){
                         ModelClient modelClient = new ModelClient();
                         modelClient.setContext(context);
                         modelClient.setId(userId);
                         modelClient.setCpf("");
                         modelClient.update();
                     }

                 } catch (Exception e) {
                     Log.e("ERRO: ", " " + e.getMessage());
                 }
             }
         }
     }

	 /**
	  * Updates profile fields to server
	  *
	  */
	 private class UpdateFieldsInServer extends AsyncTask<Void, Void, String>
	 {
		 /**
		  * Saves the whole profile form. The constructor copies the seven values on the UI thread,
		  * the background step posts them, then stores the returned client and cars locally, and
		  * onPostExecute decides which screen follows.
		  */
		 private Context context;
		 private ProgressDialog progressDialog;
		 private String[] value;
		 private ModelClient modelClient;
		 private Boolean exibeConfirmaVeiculos;

		 public UpdateFieldsInServer(Context context)
		 {
			 this.context = context;
			 // The order here must match the field keys in doInBackground: index i of this array
			 // is posted under key i, so adding a field means adding it to both arrays in the same
			 // place.
			 this.value = new String[] {
					 txtNome.getText().toString(),
					 txtSobrenome.getText().toString(),
					 txtEmail.getText().toString(),
                     txtCpf.getText().toString(),
					 txtDataNascimento.getText().toString(),
					 Config.getPreferencesString("facebook_id", context),
                     txtPhone.getText().toString(),
             };
			 this.exibeConfirmaVeiculos = false;
		 }

		 protected void onPreExecute()
		 {
			 progressDialog = ProgressDialog.show(
					 context, "", getString(R.string.carregando_aguarde), true);
		 }

		 @Override
		 protected String doInBackground(Void... params) {
			 String resultado = "ok";
             JSONObject jsonResult = null;
             String[] field = {"data[Client][first_name]",
                     "data[Client][last_name]",
                     "data[Client][email]",
                     "data[Client][cpf_cnpj]",
                     "data[Client][birth_date]",
                     "data[Client][facebook_id]",
                     "data[Client][phone]",
             };

             String response = "";
             try {

				 // executa no servidor
				 response = Config.downloadUrl("/clients/edit2/" + Config.getServerUserId(getActivity()), field, this.value, 30000, 35000);
				 // converte para json
				 jsonResult = new JSONObject(response);

				 // verifica resposta
				 if (!jsonResult.getString("message").equals("ok")) {
                     // A server-side rejection returns the "errors" string untouched, so
                     // onPostExecute can parse it and list the messages.
                     return jsonResult.getString("errors");
                 }

			 } catch (Exception jse) {
				 Log.e("POST USER DATA", "Erro ao converter retorno to JSON " + jse.getMessage());
				 Util.showToastMessage(getString(R.string.nao_foi_possivel_salvar_seus_dados), Toast.LENGTH_LONG, getActivity());
                 // On a failed request or unparsable reply the raw response is returned;
                 // onPostExecute then tries to read it as an error object.
                 return response;
			 }

			 // atualiza as informacoes no banco de dados interno
			 try {

                 // pega os dados atuais no banco interno
                 modelClient = new ModelClient();
                 modelClient.setContext(context);
                 // Loads the local client row for the server user id so that save below writes
                 // into it.
                 modelClient.getUserByServerId(Long.parseLong(Config.getServerUserId(context)));

				 // salva as informacoes recebidas no banco interno
                 JSONArray jsonClientArray = new JSONArray(jsonResult.getString("client"));
                 JSONObject jsonClient = jsonClientArray.getJSONObject(0);
                 JSONObject jsonObject = new JSONObject(jsonClient.getString("Client"));

				 modelClient.save(jsonObject);

                 // cars
                 JSONArray jsonCars = new JSONArray(jsonResult.getString("cars"));
                 final List<ModelCar> currentCars = ModelCar.getAllCars(context);
                 // Cars are stored only when the server list is non-empty and its size differs
                 // from the local count; this also raises exibeConfirmaVeiculos, which later sends
                 // the user to the vehicle tour.
                 if(currentCars.size() != jsonCars.length() && jsonCars.length() != 0){

                     ModelCar modelCar = new ModelCar();
                     modelCar.setContext(context);

                     // car
                     JSONObject jsonCar;

                     for (int j = 0; j < jsonCars.length(); j++) {

                         jsonCar = jsonCars.getJSONObject(j);
                         // The car's fields sit under "Car", as ModelCar.save reads them.
                         JSONObject carFields = new JSONObject(jsonCar.getString("Car"));

                         // A local car with the same license plate lends its id, so save updates
                         // that row instead of adding a duplicate.
                         for(ModelCar currentCar : currentCars){
                             if(carFields.has("license_plate") && currentCar.getLicense_plate().equals(carFields.getString("license_plate"))){
                                 modelCar.setId(currentCar.getId());
                             }
                         }

                         modelCar.save(jsonCar);
                         // Clearing the id after each save keeps a matched id from leaking to the
                         // next car: with one local car and two from the server, the car whose
                         // plate matches reuses the local id and the other is saved as new.
                         modelCar.setId(null);
                     }
                     exibeConfirmaVeiculos = true;
                 }

                 // cria registro crm
                 if(jsonClient.has("crm_id") && !jsonClient.getString("crm_id").equals("null")){
                     Long idCrm = jsonClient.getLong("crm_id");
                     modelClient.setCrmId(idCrm);
                 }

                 modelClient.update();
                 modelClient.saveUserToConfig(null);

                 // Marks the profile as changed; SendPictureToServer sets the same flag after a
                 // photo update.
                 Config.setProfileChanged(context, "1");

			 } catch (Exception jse) {
				 Log.e("POST USER DATA", "Erro ao converter retorno to JSON " + jse.getMessage());
				 Util.showToastMessage(getString(R.string.nao_foi_possivel_salvar_seus_dados), Toast.LENGTH_LONG, getActivity());
                 // A failure while storing the reply locally still returns resultado, which is
                 // "ok", because the server has already accepted the data.
                 return resultado;
			 }

			 return resultado;
		 }

		 protected void onPostExecute(String result) {
			 super.onPostExecute(result);
			 progressDialog.dismiss();

			 if (result.equals("ok")) {

                 Toast.makeText(context, getString(R.string.dados_salvos), Toast.LENGTH_LONG).show();

                 // Updated cars take priority: the user goes to the vehicle tour. Otherwise an
                 // incomplete profile goes on to MainActivity, and a complete one stays on this
                 // screen.
                 if(exibeConfirmaVeiculos){
                     Intent goToMeuVeiculoTour = new Intent(context, MeuVeiculoTourActivity.class);
                     startActivity(goToMeuVeiculoTour);
                     getActivity().finish();
                 }
                 else if(profileIncomplete){
                     Intent main = new Intent(context, MainActivity.class);
                     startActivity(main);
                     getActivity().finish();
                 }

			 } else{

				 try {
					 // Server errors arrive as a JSON object, and its values are joined into one
					 // toast; a result that is not a JSON object is only logged.
					 JSONObject json = new JSONObject(result);

					 Iterator<String> iter = json.keys();

					 String showError = "";
					 while (iter.hasNext()) {
						 String key = iter.next();
						 String stringBody = json.getString(key);
						 showError += stringBody + " ";
					 }

					 Toast.makeText(context, showError, Toast.LENGTH_LONG).show();

				 } catch (Exception e) {
					 Log.e("ERRO: ", " " + e.getMessage());
				 }
			 }
		 }
	 }


     /**
      * Posts arbitrary field/value pairs through ModelClient.updateFieldsOnServer; the spinner
      * uses it for the chosen company. Success is silent, and only errors produce a toast.
      */
     private class SendUserFieldToServer extends AsyncTask<Void, Void, String>
     {
         private String[] field;
         private String[] value;
         private Context context;
         private ProgressDialog progressDialog;

         public SendUserFieldToServer(Context context, String[] field, String[] value)
         {
             this.context = context;
             this.field = field;
             this.value = value;
         }

         protected void onPreExecute()
         {
             progressDialog = ProgressDialog.show(
                     context, "", getString(R.string.carregando_aguarde), true);
         }

         @Override
         protected String doInBackground(Void... params) {
             // Yields "ok", the server's "errors" text, or "" when the call or parsing throws, the
             // same contract as SendFieldToServer.
             String resultado = "ok";
             JSONObject jsonResult = null;
             String response = "";

             String[] field = {""};
             String[] value = {""};

             try {

                 ModelClient modelClient = new ModelClient();
                 modelClient.setContext(context);

                 response = modelClient.updateFieldsOnServer(this.field, this.value);
                 jsonResult = new JSONObject(response);

                 if (!jsonResult.getString("message").equals("ok")) {
                     resultado = jsonResult.getString("errors");
                 }

             } catch (Exception jse) {
                 resultado = "";
                 Log.e("POST USER DATA", "Erro ao converter retorno to JSON " + jse.getMessage());
             }

             return resultado;
         }

         protected void onPostExecute(String result) {
             super.onPostExecute(result);
             progressDialog.dismiss();

             // Only a failure is reported: an error object's values are joined into one toast, and
             // anything unparsable, such as "", is only logged.
             if (!result.equals("ok")) {
                 try {
                     JSONObject json = new JSONObject(result);

                     Iterator<String> iter = json.keys();

                     String showError = "";
                     while (iter.hasNext()) {
                         String key = iter.next();
                         String stringBody = json.getString(key);
                         showError += stringBody + " ";
                     }

                     Toast.makeText(context, showError, Toast.LENGTH_LONG).show();

                 } catch (Exception e) {
                     Log.e("ERRO: ", " " + e.getMessage());
                 }
             }
         }
     }


    /**
     * Uploads the profile photo in two server steps: the file is uploaded, then the server is
     * asked to attach it to the client. Only after that is the path stored locally. The picture
     * view is hidden behind the progress bar for the whole task.
     */
    private class SendPictureToServer extends AsyncTask<Void, Void, String> {

        private Context context;
        private String value;
        private Uri data;
        private boolean mediaLocal;

        /**
         * local marks a gallery pick: after the server steps, the picked file is also copied
         * through Config.saveCameraFileToLocalPath using the data URI.
         */
        public SendPictureToServer(Context context, String value, Boolean local, Uri data)
        {
            this.context = context;
            this.value = value;
            this.mediaLocal = local;
            this.data = data;
        }

        /**
         * Camera variant: no URI and no local copy, because the capture already wrote into the
         * app's own file.
         */
        public SendPictureToServer(Context context, String value)
        {
            this(context, value, false, null);
        }

        protected void onPreExecute()
        {
            configuracoes_profile_picture.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String resultado = "ok";
            String response = "";

            String[] field = {""};
            JSONObject jsonResult;
            try {
                response = Config.uploadFileHandler(Config.urlUploadServer, this.value);
                jsonResult = new JSONObject(response);

                // The upload reply's "error" must be the text "false"; any other value returns the
                // whole reply, whose values onPostExecute shows as errors.
                if (jsonResult.getString("error").equals("false"))
                {
                    try{

                        // publish in server  - process upload image
                        // create profile picture
                        String belrerenId = Config.getServerUserId(getActivity());
                        // The filename and extension from the upload reply tell the processing
                        // endpoint which stored file becomes this client's profile picture.
                        field = new String[]{"data[ClientsProfilePicture][client_id]", "filename", "ext"};
                        String[] valueField = new String[]{belrerenId, jsonResult.getString("filename"), jsonResult.getString("ext")};
                        response = Config.downloadUrl("/clients/processUploadedImage/" + belrerenId, field, valueField);

                        try{
                            if(mediaLocal)
                            {
                                // salva o arquivo na camera do android
                                Config.saveCameraFileToLocalPath(getActivity(), this.value, data, "profileString");
                            }

                            // salva o path do profile picture no dataStore
                            saveProfilePictureToDb();

                            // informa que houve alterações no perfile do cliente
                            Config.setProfileChanged(getActivity(), "1");

                        }catch(Exception e){
                            // A failure while copying or saving locally returns the processing
                            // endpoint's reply, so onPostExecute tries to show it as errors.
                            resultado = response;
                            Util.showToastMessage(getString(R.string.nao_foi_possivel_processar_a_imagem), Toast.LENGTH_LONG, getActivity());
                        }

                    }catch(Exception e){
                        // A failure in the processing request leaves resultado at "ok", so
                        // onPostExecute still shows the photo from the stored profile path.
                        Util.showToastMessage(getString(R.string.nao_foi_possivel_processar_a_imagem), Toast.LENGTH_LONG, getActivity());
                    }

                } else {
                    // falhou no server
                    resultado = response;
                }

            } catch (Exception e) {
                // An upload failure or an unparsable reply returns whatever response text was
                // received, possibly "".
                resultado = response;
                Util.showToastMessage(getString(R.string.nao_foi_possivel_processar_a_imagem), Toast.LENGTH_LONG, getActivity());
            }

            return resultado;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress.setVisibility(View.GONE);
            configuracoes_profile_picture.setVisibility(View.VISIBLE);

            // On success the picture is reloaded from Config's profile path, which both the
            // gallery and camera flows set before the upload starts.
            if (result.equals("ok")) {

	            // seta a imagem de background
	            setBackgroundPicture(Config.getProfileString(getActivity()));

            } else {
                try {
                    JSONObject json = new JSONObject(result);

                    Iterator<String> iter = json.keys();

                    String showError = "";
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String stringBody = json.getString(key);
                        showError += stringBody + " ";
                    }

                    Toast.makeText(context, showError, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("ERRO: ", " " + e.getMessage());
                }
            }
        }
    }

    /**
     * Puts the installed package's version name into the version string resource; lookup failures
     * are only logged and leave the label unchanged.
     */
    private void showVersao() {
	    try {
		    String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			txtVersao.setText(getString(R.string.version, versionName));
	    } catch (Exception e) {
		    Log.e("ERRO", "Erro showVersao: "+e.getMessage());
	    }
    }
 }
