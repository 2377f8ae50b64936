/*
 * Shows a web page inside the fragment. The address comes from the "url" key of the fragment
 * arguments. JavaScript is enabled, and any link the user follows is loaded in the same WebView
 * instead of being handed to another app.
 */
package com.br.belreren;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.br.belreren.main_app.R;

public class WebviewFragment extends Fragment {

    private String url;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().getIntent().getExtras();

        // Arguments must be set with a "url" entry before the fragment is shown. getArguments is
        // dereferenced directly.
        url = getArguments().getString("url");

        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient());
        populateWebview();
    }

    private void populateWebview() {
        Log.w("URL", "Url: " + url );

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView.
                view.loadUrl(url);

                return true;
            }
        });
        webView.loadUrl(url);
    }
}
