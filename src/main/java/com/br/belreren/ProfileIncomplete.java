/*
 * Reads the signed-in user's id from the app's private preferences, then shows
 * ConfiguracoesFragment in the content frame, passing that id and a profileIncomplete flag set to
 * true, and titles the bar to ask the user to finish their registration. loadPrefs must run before
 * loadFragment, because the bundle copies userId when it is built.
 */
package com.br.belreren;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.br.belreren.main_app.R;

public class ProfileIncomplete extends AppCompatActivity {
    private Toolbar toolbar;
    public long userId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_incomplete);

        // Set the actionBar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        loadPrefs();
        loadFragment();

    }

    private void loadFragment() {
        Fragment fragment = new ConfiguracoesFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("userId", userId);
        bundle.putBoolean("profileIncomplete", true);
        fragment.setArguments(bundle);

        // replace drops whatever fragment is already in content_frame; it goes through the
        // framework FragmentManager, which matches the android.app.Fragment type used here.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        getSupportActionBar().setTitle(R.string.complete_seu_cadastro);
    }

    /**
     * Any title request, including one from the fragment, goes straight to the toolbar assigned in
     * onCreate.
     */
    @Override
    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    private void loadPrefs() {
        SharedPreferences pref = getSharedPreferences(Config.appPreferences, MODE_PRIVATE);

        // The id is stored as a string; when the key is absent the default "0" gives 0L.
        userId = Long.parseLong(pref.getString("userId", "0"));
    }
}
