/*
 * Shows the place saved as the current location on a map with a marker; confirming saves it as the
 * selected location and starts a restaurant sync. The sync's success arrives as the
 * GET_RESTAURANTS_SUCCESS broadcast, which opens the restaurant list as a fresh task and closes
 * this screen with RESULT_OK. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.brivolio.qibilivraison.page;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;

import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.data.LocationDataHandler;
import com.brivolio.qibilivraison.data.RestaurantsApiHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class AddressMapActivity extends BaseActivity implements OnMapReadyCallback {

	private LatLng mPlace;

	private BroadcastReceiver mReceiverRestaurantsLoaded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Intent intent = new Intent(AddressMapActivity.this, RestaurantListActivity.class);
			// Together these flags clear the task, so Back from the list does not return to this
			// map or the screens before it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
			// Set before finish, since a result set after finishing is not delivered.
			AddressMapActivity.this.setResult(Activity.RESULT_OK);
			AddressMapActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_map);

		// The scan screen saved the geocoded address as the current location; an older selection
		// is dropped so that place is the one shown, and confirming makes it the selection.
		LocationDataHandler locationDataHandler = LocationDataHandler.Companion.instance(this);
		locationDataHandler.removeSelected();
		// Read once; the marker, the camera and the confirm click all use this same place.
		mPlace = locationDataHandler.getLocation();

		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_address);
		mapFragment.getMapAsync(this);

		Button buttonConfirm = findViewById(R.id.button_address_map_confirm);
		buttonConfirm.setText(mResMng.getString(R.string.screen_address_map_confirm, "screen_address_map_confirm"));
		buttonConfirm.setOnClickListener(v -> {
			// Saved before the sync starts.
			locationDataHandler.saveSelected(mPlace);
			RestaurantsApiHandler.Companion.getInstance().sync(AddressMapActivity.this);
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("GET_RESTAURANTS_SUCCESS");
		// Registered in onCreate, before the confirm button can be pressed.
		registerReceiver(mReceiverRestaurantsLoaded, filter);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		googleMap.addMarker(new MarkerOptions().position(mPlace));
		// Centres the camera on the place at zoom level 15.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPlace, 15.0F));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiverRestaurantsLoaded);
		super.onDestroy();
	}
}
