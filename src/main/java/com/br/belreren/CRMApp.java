/*
 * Application class that runs before any activity. It passes the server and post URLs from string
 * resources to Config, starts Firebase and the Facebook SDK, and keeps the application context and
 * two system services in static fields. Code without its own Context reaches them through the
 * static getters, which return null until onCreate has run.
 */
package com.br.belreren;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.inputmethod.InputMethodManager;

import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

public class CRMApp extends MultiDexApplication {

	public static final String RELEASE_DATE = "31/03/2017";
	private static Context ctx;
	private static ConnectivityManager connectivityManager;
	private static InputMethodManager inputMethodManager;

	@Override
	public void onCreate() {
		super.onCreate();
		ctx = this;
		// Set first, so that any later use of Config already has its server URLs.
		Config.setUrlServidor(getString(com.br.belreren.main_app.R.string.url_servidor));
		Config.urlPostsToken = getString(com.br.belreren.main_app.R.string.url_posts_token);
		Config.urlPostsTimeline = getString(com.br.belreren.main_app.R.string.url_posts_timeline);
		// as a merged manifest's init provider would, with the google-services options in base.xml
		FirebaseApp.initializeApp(this);
		// with the application id from the manifest; LoginManager and LoginButton need it
		FacebookSdk.sdkInitialize(this);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static Context getContext() {
		return ctx;
	}
	
	public static ConnectivityManager getConnectivityManager() {
		return connectivityManager;
	}

    public static InputMethodManager getInputMethodManager() {
        return inputMethodManager;
    }
}
