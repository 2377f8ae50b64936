/*
 * Shows one dealer on a map. The title and a "lat,lng" string arrive as intent extras. onCreate
 * adds a MapFragment and asks for the map asynchronously. onMapReady then parses the coordinates,
 * centres the camera at zoom 15, turns on the zoom controls and adds a marker. The home button
 * finishes the activity.
 */
package com.br.belreren;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.br.belreren.main_app.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ConcessionariaShowMapActivity extends Activity implements OnMapReadyCallback {

	public String title, latlng;
	MapFragment mMapFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_concessionaria_show_map);

		// Both extras must be present, or these calls throw.
		title = getIntent().getExtras().get("title").toString();
		latlng = getIntent().getExtras().get("latlng").toString();

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mMapFragment = MapFragment.newInstance();
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.map, mMapFragment);
		fragmentTransaction.commit();

		mMapFragment.getMapAsync(this);


	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		// The string must hold two numeric parts separated by a comma. For example,
		// "-23.55,-46.63" becomes LatLng(-23.55, -46.63).
		String ll[] = this.latlng.split(",");

		LatLng loc = new LatLng(Double.parseDouble(ll[0]),Double.parseDouble(ll[1]));
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
		googleMap.animateCamera(CameraUpdateFactory.zoomIn());
		// Animates to zoom level 15 over 2000 ms, with no callback.
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);

		UiSettings mUiSettings = googleMap.getUiSettings();
		mUiSettings.setZoomControlsEnabled(true);

		googleMap.addMarker(new MarkerOptions().position(loc).title("Marker"));

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

}
