/*
 * Opens the CRM's online scheduling page for one vehicle in a WebView. onCreate loads the user and
 * the preferred dealer first, and only then builds the URL. The URL carries the CPF/CNPJ, the
 * plate or chassis, the origin, the brand and one parameter per company. A one-shot timer fires
 * after LOAD_URL_TIMEOUT and shows the error screen unless onLoadResource has already set
 * isPageLoadedComplete. A failed main-frame request or a page titled with "error" leads to the
 * same screen. That screen hides the WebView, shows the offline image and, when the dealer has a
 * phone, a dial button.
 */
package com.br.belreren;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.main_app.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AgendamentoOnlineActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private WebView webView;
    private Long serverUserId;
    private ModelClient client;
    private String placaVeiculo;
    private ImageView imgInternetOffline;
    private TextView lblErrorMessage,lblErrorMessage2;
    private Button btnDial;
    /**
     * Delay in milliseconds before loaderTask runs: 15000 means 15 seconds.
     */
    private int LOAD_URL_TIMEOUT = 15000;

    /**
     * Written by onLoadResource and read by loaderTask; both run on the UI thread.
     */
    private Boolean isPageLoadedComplete = false;

    private ModelDealer dealer;
    /**
     * True sends the vehicle as &placa=, false as &chassi=; the value comes from the previous
     * screen's intent.
     */
    private Boolean usePlate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agendamento_online);

        //ToolBar
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Agendamento"); //set no título no toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //exibir botão na toolbar
        getSupportActionBar().setHomeButtonEnabled(true); //habilitar a ação de click no botão

        //ProgressDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);

        // Long.parseLong throws NumberFormatException if the stored server user id is not a
        // number.
        serverUserId = Long.parseLong(Config.getServerUserId(this));
        client = new ModelClient();
        client.setContext(this);
        // Must run before populateWebview, which reads client.getCpf() into the URL.
        client.getUserByServerId(serverUserId);

        // Both extras are put by AgendamentoSelecionaVeiculoActivity when a car is tapped.
        placaVeiculo = getIntent().getExtras().getString("placaVeiculo");
        usePlate = getIntent().getExtras().getBoolean("usePlate");

        webView = findViewById(R.id.webview);
        imgInternetOffline = findViewById(R.id.imgInternetOffline);
        lblErrorMessage = findViewById(R.id.lblErrorMessage);
        lblErrorMessage2 = findViewById(R.id.lblErrorMessage2);
        btnDial = findViewById(R.id.btnDial);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());



        // Must come before populateWebview, because both the brand parameter and
        // handleErrorActivity read dealer.
        getDefaultDealer();


        populateWebview();



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finishThisActivity();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishThisActivity();
    }

    private void finishThisActivity() {
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    private void populateWebview() {
        //Exibe a tela de erro se a página não carregar dentro de LOAD_URL_TIMEOUT
        Timer loaderTimer = new Timer();
        // The timer is never cancelled; when it fires after a finished load, the
        // isPageLoadedComplete check turns it into a no-op.
        loaderTimer.schedule(new loaderTask(), LOAD_URL_TIMEOUT);

        String crmBaseUrl = Config.getPreferencesString(Util.URL_CRM_PREFERENCE, this);

        String urlMarcaParam = "";

        //Caso a loja configurada do usuário possua agendamento online
        if(dealer != null && dealer.getAgendaonlineMarca() != null && dealer.getAgendaonlineMarca().equals("1"))
            urlMarcaParam = "&marca=" + Util.urlRemoveSpace(dealer.getMarcaBandeira());

        // Company parameters always follow the brand parameter, if any. Example:
        // "&marca=X&empresa=3".
        urlMarcaParam = urlMarcaParam + getCompanyListParameters();

        String urlVeiculoParam = "&placa=" + placaVeiculo;


        if(!usePlate)
            urlVeiculoParam = "&chassi=" + placaVeiculo;

            // The regex removes "/api" and everything after it, so "host/crm/api/v2" becomes
            // "host/crm", the base that "/moduloAgenda" is appended to.
            crmBaseUrl = crmBaseUrl.replaceFirst("\\/api.*", "");

        // For example, base +
        // "/moduloAgenda?login=true&cpfCnpj=<cpf>&placa=ABC1234&origem=ANDROID&marca=X&empresa=3".
        String mUrl =  crmBaseUrl + "/moduloAgenda?login=true&cpfCnpj=" + client.getCpf() + urlVeiculoParam + "&origem=ANDROID" + urlMarcaParam;

        // Both overloads load any followed link in this same WebView and return true, so
        // navigation never leaves the app; the String overload serves older API levels.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.w("URL", "url: " + url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.w("URL", "url: " + url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Only the page itself failing shows the error screen, not one of its images or scripts.
                if(!request.isForMainFrame()) return;

                progressDialog.dismiss();
                handleErrorActivity();

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page hides the WebView behind the dialog until onLoadResource sees
                // progress reach 100.
                super.onPageStarted(view, url, favicon);

                progressDialog.setMessage("Aguarde...");
                progressDialog.show();

                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // onLoadResource fires once per resource, so progress 100 is what marks the page
                // as fully loaded.
                if(webView.getProgress() == 100) {

                    // loaderTask may already have dismissed the dialog.
                    if(progressDialog != null)
                        progressDialog.dismiss();

                    webView.setVisibility(View.VISIBLE);

                    isPageLoadedComplete = true;

                    if(view.getTitle() == null) {
                        return;
                    }

                    // A server error page is detected by its title; the test is case-insensitive,
                    // so "Error 500" matches.
                    if(view.getTitle().toLowerCase().contains("error")) {
                        handleErrorActivity();
                    }
                }
            }
        });
        webView.loadUrl(mUrl);
    }

    /**
     * Reached from onReceivedError, onLoadResource and loaderTask, so it can run more than once
     * for one load. It needs dealer to be set already.
     */
    private void handleErrorActivity() {
        Toast.makeText(AgendamentoOnlineActivity.this, getResources().getString(R.string.agenda_online_indisponivel)
                , Toast.LENGTH_LONG).show();

        webView.setVisibility(View.GONE);
        webView.stopLoading();

        imgInternetOffline.setVisibility(View.VISIBLE);
        lblErrorMessage.setVisibility(View.VISIBLE);

        // The phone line and dial button appear only when the dealer has a non-empty phone.
        if(!TextUtils.isEmpty(dealer.getPhone())) {
            lblErrorMessage2.setVisibility(View.VISIBLE);
            btnDial.setVisibility(View.VISIBLE);

            lblErrorMessage2.setText(dealer.getPhone());

            btnDial.setVisibility(View.VISIBLE);

            populateDialIntentWithPhoneNumber(dealer.getPhone());
        }
    }

    private void populateDialIntentWithPhoneNumber(final String phone) {
        btnDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strips the punctuation before a "0" is prefixed, so "(11) 2345-6789" becomes
                // "tel:011234567890".
                String telPhone = phone.replace("(", "").replace(")", "")
                        .replace(" ", "").replace("-", "");

                try {
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:0" + telPhone));

                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e("Calling a Phone Number", "Call failed", ex);
                }
            }
        });
    }

    private void getDefaultDealer() {
        // The stored dealer id, which is the empty string when none has been selected.
        String dealerId = Config.getPreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, AgendamentoOnlineActivity.this);

        dealer = new ModelDealer();
        dealer.setContext(AgendamentoOnlineActivity.this);
        // With no preferred dealer saved the page opens without the brand parameter.
        if (!dealerId.equals(""))
            dealer.setEmpresa_id(Long.parseLong(dealerId));
        dealer.readByEmpresaId();
    }

    /**
     * Adds one &empresa= parameter for each dealer whose agendaonlineEmpresa is "1". Dealers 3 and
     * 7 give "&empresa=3&empresa=7", and no flagged dealers give "".
     */
    private String getCompanyListParameters() {
        String companyParams = "";
        ModelDealer modelDealer = new ModelDealer();
        modelDealer.setContext(AgendamentoOnlineActivity.this);

        List<ModelDealer> companyList = modelDealer.getList();
        for(ModelDealer company: companyList) {
            if(company.getAgendaonlineEmpresa() != null && company.getAgendaonlineEmpresa().equals("1")) {
                companyParams = companyParams + "&empresa=" + Util.urlRemoveSpace(company.getEmpresa_id().toString());
            }
        }

        return companyParams;
    }

    /**
     * Runs on the Timer's background thread, so the check, the dialog and the error screen are
     * posted with runOnUiThread, where the WebView callbacks also use them.
     */
    class loaderTask extends TimerTask
    {
        public void run()
        {
            System.out.println("Times Up");
            AgendamentoOnlineActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // The check runs on the UI thread, after the callbacks that set the flag.
                    if(!isPageLoadedComplete)
                    {
                        if(progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                            webView.setEnabled(true);
                        }
                        handleErrorActivity();
                    }
                }
            });
        }
    }
}
