/*
 * Launch screen that gets a location fix and then either saves it and syncs restaurants, or asks
 * the user for an address. onCreate sets the slogan text, starts a language-pack download and
 * calls initScreen, which checks location services availability and the location permission before
 * startScanning connects the location client and arms a decision timer. The location callbacks,
 * the timer and the settings-check result all lead to getRestaurantsOrShowDialog, which a flag
 * keeps to one run. The sync outcome comes back through three registered broadcast receivers:
 * success moves to the restaurant list (after an optional favorite picker), error offers retry or
 * exit, and an update notice opens the update dialog. onStart also reads a deep link that can
 * preset a favorite restaurant.
 */
package com.brivolio.qibilivraison.page;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.brivolio.qibilivraison.ClientLocalDatabaseMng;
import com.brivolio.qibilivraison.MyDelegate;
import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.ResourceMng;
import com.brivolio.qibilivraison.Utils;
import com.brivolio.qibilivraison.data.ApiHandler;
import com.brivolio.qibilivraison.data.LanguageApiHandler;
import com.brivolio.qibilivraison.data.LocationApiHandler;
import com.brivolio.qibilivraison.data.LocationDataHandler;
import com.brivolio.qibilivraison.data.RestaurantsApiHandler;
import com.brivolio.qibilivraison.data.models.LanguageModel;
import com.brivolio.qibilivraison.dialogs.AddressDialog;
import com.brivolio.qibilivraison.dialogs.MyDialog;
import com.brivolio.qibilivraison.dialogs.UpdateDialog;
import com.brivolio.qibilivraison.page.choosefavorites.ChooseFavoriteDialog;
import com.brivolio.qibilivraison.restaurant.RestaurantDB;
import com.brivolio.qibilivraison.services.CheckRestaurantsStatusService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

import io.branch.referral.Branch;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * The activity serves as its own callback for the location client's connection events, fused
 * location updates and the location settings check result.
 */
public class ScanActivity extends BaseActivity   implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,
		ResultCallback<LocationSettingsResult> {

	/**
	 * Null until configureAndStartLocation builds it, which is why onStop, onPause and the
	 * settings result check or rely on it being set.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Replaced on each startTimeoutToDecision call; only the latest timer is kept, so that is the
	 * only one onActivityResult and onDestroy can cancel.
	 */
	private Timer timerToDecision;

	/**
	 * Handles the "GET_RESTAURANTS_SUCCESS" broadcast registered in onCreate.
	 */
	private BroadcastReceiver mReceiverRestaurantsLoaded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			goToRestaurantList();
		}
	};

	private BroadcastReceiver mReceiverConnectionError = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Retry only repeats the sync; the decision flag stays set, so location is not checked
			// again.
			MyDelegate retryDelegate = new MyDelegate() {
				@Override
				public void execute(Object... params) {
					syncRestaurants();
				}
			};

			// Through showDialog the cancel button becomes Retry (this delegate) and the OK button
			// becomes Exit.
			showDialog(mResMng.getString(R.string.dialog_connection_title,"dialog_connection_title"),
					mResMng.getString(R.string.dialog_connection_no_internet,"dialog_connection_no_internet"),retryDelegate);
		}
	};

	private BroadcastReceiver mReceiverAppNeedsUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final UpdateDialog updateDialog = new UpdateDialog(context);

			updateDialog.SetTitleText(mResMng.getString(R.string.screen_scan_app_update,"screen_scan_app_update"));
			updateDialog.SetContentText(mResMng.getString(R.string.screen_scan_app_update_content,"screen_scan_app_update_content"));

			MyDelegate updateDelegate = new MyDelegate() {
				@Override
				public void execute(Object... params) {
					try {
						// Tries the store app URI first; if no activity can handle it, the web
						// page for the same app id is opened instead.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brivolio.qibilivraison")));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brivolio.qibilivraison")));
					}
				}
			};
			updateDialog.SetButtonOkText("Update");
			updateDialog.SetOkDelegate(updateDelegate);

			updateDialog.show();
		}
	};

	/**
	 * Filled by the cached last location or by location updates; if still null when the decision
	 * runs, the address dialog is shown instead of a sync.
	 */
	private Location mCurrentLocation = null;
	private LocationRequest mLocationRequest = null;

	/**
	 * False when both the GPS and network providers are off; while false the decision timer does
	 * nothing, and onActivityResult sets it back to true after the settings dialog.
	 */
	boolean mLocationEnabled=true;
	/**
	 * Set once a settings resolution dialog is started; after that the cached-location path in
	 * onConnected no longer triggers the decision, leaving it to updates, the timer or the
	 * settings result.
	 */
	private boolean mUserEnablesLocationSettings=false;
	/**
	 * Keeps the sync-or-address decision to one run; only a cancelled map screen clears it so the
	 * flow can start over.
	 */
	private boolean mGetRestaurantsOrShowDialogDone=false;
	/**
	 * Holds the language and geocoding subscriptions so onDestroy can dispose them all together.
	 */
	CompositeDisposable compositeDisposable = new CompositeDisposable();
	private AddressDialog addressDialog=null;
	/**
	 * Request code for AddressMapActivity, checked in onActivityResult.
	 */
	public static final int CHOOSE_LOCATION_MAP_REQUEST =1001;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		// The strings are set before the language pack download starts, so they come from whatever
		// mResMng already holds.
		setInitialStrings();
		downloadSelectedLanguage();
		initScreen();
		// The three receivers below are registered for their action strings here and unregistered
		// in onDestroy.
		Intent intent = new Intent(this, CheckRestaurantsStatusService.class);
		startService(intent);
		IntentFilter filter = new IntentFilter();
		filter.addAction("GET_RESTAURANTS_SUCCESS");
		registerReceiver(mReceiverRestaurantsLoaded, filter);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("GET_RESTAURANTS_ERROR");
		registerReceiver(mReceiverConnectionError, filter2);
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction("APP_NEEDS_UPDATE");
		registerReceiver(mReceiverAppNeedsUpdate, filter3);
	}

	private void initScreen()
	{
		// If location services are missing and the error is not user-resolvable, neither scanning
		// nor the decision timer starts.
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (code == ConnectionResult.SUCCESS) {
			// Runtime permission checks apply only from API 23; on older versions the permission
			// is granted at install and scanning starts directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					startScanning();
				}else{
					requestLocationPermission();
				}
			}else {
				startScanning();
			}
		}else if(GoogleApiAvailability.getInstance().isUserResolvableError(code)) {
			GoogleApiAvailability.getInstance().getErrorDialog(this,code,9000).show();
		}
	}

	private void startScanning()
	{
		configureAndStartLocation();
		// Gives the location client 2 s; if no fix has triggered the decision by then, the timer
		// runs it with whatever mCurrentLocation holds, and null leads to the address dialog.
		startTimeoutToDecision(2000);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Keeps the latest intent so onStart passes the newest deep link data to the session.
		this.setIntent(intent);
	}
	@Override
	protected void onStart() {
		super.onStart();
		Branch branch = Branch.getInstance();
		// On a successful session the deep link path is read, and a valid restaurant id is stored
		// as the favorite.
		branch.initSession((referringParams, error) -> {
			if (error == null) {
				try {
					String deepLinkPath = referringParams.getString("$deeplink_path");
					// Assumes a deep link path such as "x/42" whose second segment is the numeric
					// restaurant id. A path without a second segment or with a non-numeric id is
					// ignored, like a link without a path.
					String restaurantId = deepLinkPath.split("/")[1];
					// Marking the choice makes goToRestaurantList skip the favorite picker later.
					ClientLocalDatabaseMng.getInstance(ScanActivity.this,false).setFavoriteRestaurant(Long.parseLong(restaurantId));
					Utils.SetUserChoseFavorite(ScanActivity.this);

				} catch (JSONException | ArrayIndexOutOfBoundsException | NumberFormatException e) {
					e.printStackTrace();
				}
			}

		}, this.getIntent().getData(), this);

	}
	@Override
	protected void onStop() {
		// Disconnecting also ends the location updates requested through this client.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		super.onPause();
	}

	public void startTimeoutToDecision(long timeInMillis)
	{
		// Timer tasks run on a background thread, so the decision is moved to the UI thread.
		timerToDecision = new Timer();
		timerToDecision.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(() -> {
					// When location was off at startup the timer does nothing; the decision then
					// comes from onResult or onActivityResult.
					if (mLocationEnabled) {
						getRestaurantsOrShowDialog();
					}
				});
			}
		}, timeInMillis);
	}

	private void configureAndStartLocation()
	{
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Location counts as enabled if either provider is on: GPS off with network on still gives
		// true.
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLocationEnabled=false;
		}else{
			mLocationEnabled=true;
		}

		ImageView imageView = findViewById(R.id.image_view_scan_progress_circle);

		Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_indeterminate_anim);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		imageView.startAnimation(rotateAnimation);
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Requests high-accuracy updates every 1000 ms; each update reaches onLocationChanged.
		mLocationRequest.setInterval(1000);
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		mGoogleApiClient.connect();
		// The settings check runs only when both providers are off; its answer arrives in
		// onResult.
		if (mGoogleApiClient != null && !mLocationEnabled)
		{
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
			PendingResult<LocationSettingsResult> result =	LocationServices.SettingsApi.checkLocationSettings(
					mGoogleApiClient, builder.build());
			result.setResultCallback(this);
		}
	}

	/**
	 * Every path into the decision comes here, but only the first call acts. A fix from
	 * onLocationChanged, for example, makes later timer or update calls return without effect.
	 */
	private void getRestaurantsOrShowDialog(){
		if(!mGetRestaurantsOrShowDialogDone) {
			mGetRestaurantsOrShowDialogDone =true;
			if (mCurrentLocation != null) {
				saveCurrentLocation();
				syncRestaurants();
			} else {
				showAddressChooseDialog();
			}
		}
	}


	private void syncRestaurants()
	{
		// The outcome is not returned here; it arrives as one of the broadcasts registered in
		// onCreate.
		RestaurantsApiHandler.Companion.getInstance().sync(this);
	}

	private void showAddressChooseDialog() {
		this.runOnUiThread(()-> {
					// Skipped while the activity is finishing, so no dialog is attached to a
					// closing window.
					if (!ScanActivity.this.isFinishing())
					{
						// The dialog is built once and reused, so its listener and the pending
						// geocoding subscriptions belong to one instance.
						if (addressDialog == null)
						{
							addressDialog = new AddressDialog(this);
							addressDialog.setOkClickListener(new MyDelegate() {
								@Override
								public void execute(Object... params) {
									if(params!=null )
									{
										LocationDataHandler locationService = LocationDataHandler.Companion.instance(ScanActivity.this);
										// The first parameter is taken as the address text typed
										// by the user.
										String location =(String) params[0];
										 // Geocodes the address; on success the coordinates are
										 // saved as the current location and the map screen is
										 // opened for confirmation, and on error the shared error
										 // handler is called.
										 compositeDisposable.add(new LocationApiHandler().getLocationInfo(location)
												 .observeOn(AndroidSchedulers.mainThread()).subscribe(latLng -> {
													locationService.saveCurrent(latLng);
													Intent intent = new Intent(ScanActivity.this, AddressMapActivity.class);
													ScanActivity.this.startActivityForResult(intent,CHOOSE_LOCATION_MAP_REQUEST);
												}, error -> {
											ApiHandler.Companion.getApiHandlerInstance().handleCommonError(ScanActivity.this, error,"AddressDialog", "error", true);
										}));
									}
								}
							});
						}
						// Guards against showing the same dialog twice when the flow is restarted.
						if (!addressDialog.isShowing())
						{
							addressDialog.show();
						}
					}
			});
	}

	/**
	 * Builds a two-button dialog where OK finishes the activity and cancel runs the given
	 * delegate.
	 */
	private void showDialog(String title, String text, MyDelegate cancelDelegate)
	{
		runOnUiThread(() -> {
			final MyDialog myDialog = new MyDialog(ScanActivity.this, true);
			myDialog.SetTitleText(title);
			myDialog.SetContentText(text);

			MyDelegate delegateExit = new MyDelegate() {
				@Override
				public void execute(Object... params) {
					ScanActivity.this.finish();
				}
			};
			myDialog.SetButtonOkText(mResMng.getString(R.string.dialog_exit,"dialog_exit"));
			myDialog.SetButtonCancelText(mResMng.getString(R.string.dialog_retry,"dialog_retry"));
			myDialog.SetCancelDelegate(cancelDelegate);
			myDialog.SetOkDelegate(delegateExit);

			myDialog.show();
		});
	}

	@Override
	public void onLocationChanged(Location location) {
		// The location keeps updating on each call, but only the first call gets past the decision
		// flag.
		mCurrentLocation = location;
		getRestaurantsOrShowDialog();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Without either location permission no fix is read or requested, so the timer later
		// decides with a null location and the address dialog appears.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=PackageManager.PERMISSION_GRANTED)
		{
			return;
		}

		FusedLocationProviderClient providerClient = LocationServices.getFusedLocationProviderClient(this);
		// getResult() may be null when the device has no cached fix.
		providerClient.getLastLocation().addOnCompleteListener(task->{
			// getResult() may be null when the device has no cached fix; the decision then waits
			// for the updates from requestLocationUpdates or for the timer.
			mCurrentLocation=task.getResult();
			// The client may have been disconnected (for example in onPause) before this task
			// completes, so updates are requested only while it is connected.
			if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
			}
			// Only a non-null cached fix with location enabled, and no settings dialog in
			// progress, triggers the decision here.
			if(mLocationEnabled && !mUserEnablesLocationSettings && mCurrentLocation != null)
			{
				getRestaurantsOrShowDialog();
			}
		});
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}
	public void requestLocationPermission(){
		// The answer arrives in onRequestPermissionsResult under REQUEST_CODE_ASK_PERMISSIONS.
		requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_CODE_ASK_PERMISSIONS);
	}
	private final static int REQUEST_CODE_ASK_PERMISSIONS = 123;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				// Both outcomes start scanning; when permission is denied, onConnected returns
				// early, so the timer decides with no fix and the address dialog is shown.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission Granted
					startScanning();
				} else {
					startScanning();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final static int REQUEST_CHECK_SETTINGS = 1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Any answer to the settings dialog marks location as enabled so the timer may decide
		// again.
		if(requestCode == REQUEST_CHECK_SETTINGS){
			mLocationEnabled=true;
			if (resultCode == Activity.RESULT_OK) {
				if(timerToDecision != null) {
					timerToDecision.cancel();
				}
				// When the user turns location on, a 5 s timer replaces the 2 s one to give the
				// providers time to get a fix.
				startTimeoutToDecision(5000);

				// Reconnects only if the client is neither connecting nor connected, so no second
				// connection is started.
				if ((!mGoogleApiClient.isConnecting()) && (!mGoogleApiClient.isConnected())) {
					mGoogleApiClient.connect();
				}
			}
			else
			{
				// If the user declines, the decision runs at once, typically with no fix, which
				// leads to the address dialog.
				getRestaurantsOrShowDialog();
			}
		}else if(requestCode==CHOOSE_LOCATION_MAP_REQUEST){
			// A confirmed map location ends this screen; a cancelled map clears the decision flag
			// and restarts the whole location flow.
			if(resultCode==Activity.RESULT_OK){
				finish();
			}
			else if(resultCode==Activity.RESULT_CANCELED){
				mGetRestaurantsOrShowDialogDone =false;
				initScreen();
			}
		}
	}

	@Override
	public void onResult(LocationSettingsResult locationSettings) {
		final Status status = locationSettings.getStatus();
		// RESOLUTION_REQUIRED opens the system dialog whose answer returns through
		// onActivityResult; any other status decides immediately.
		switch (status.getStatusCode()) {
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				try {
					mUserEnablesLocationSettings=true;
					status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
				} catch (IntentSender.SendIntentException e) {
				}
				break;
			default:
				getRestaurantsOrShowDialog();
				break;
		}
	}

	private void goToRestaurantList()
	{
		final ClientLocalDatabaseMng localDB = ClientLocalDatabaseMng.getInstance(this, false);

		// The favorite picker appears only if the user has not chosen a favorite, at least one
		// restaurant is stored locally, and Utils.isWLA returns false.
		if(!Utils.GetUserChoseFavorite(this) && localDB.getRestaurantList().size() > 0 && !Utils.isWLA(this))
		{
			MyDelegate favoriteChosenDelegate = new MyDelegate() {
				@Override
				public void execute(Object... params) {
					RestaurantDB favorite = null;
					// The picker may return no params or a null entry; navigation then continues
					// without setting a favorite.
					if(params != null)
						favorite = (RestaurantDB)params[0];
					if(favorite != null)
					{
						localDB.setFavoriteRestaurant(favorite);
						Utils.SetUserChoseFavorite(ScanActivity.this);
					}
					Intent intent = new Intent(ScanActivity.this, RestaurantListActivity.class);
					// NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to
					// this screen.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
					finish();
				}
			};

			ChooseFavoriteDialog favoriteDialog = new ChooseFavoriteDialog(this, true);
			favoriteDialog.setCancelable(false);
			favoriteDialog.setChooseDelegate(favoriteChosenDelegate);
			favoriteDialog.show();
		}
		else
		{
			Intent intent = new Intent(this, RestaurantListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.screen_next_to_left, R.anim.screen_current_to_left);
			finish();
		}
	}

	private void saveCurrentLocation()
	{
		// The zero defaults apply only for a null location; the only caller runs this after a
		// non-null check.
		double latitude =0;
		double  longitude=0;
		if(mCurrentLocation!=null) {
			latitude = mCurrentLocation.getLatitude();
			longitude = mCurrentLocation.getLongitude();
		}
		LatLng latLng = new LatLng(latitude,longitude);
		LocationDataHandler.Companion.instance(this).saveCurrent(latLng);

	}
	private void setInitialStrings()
	{
		TextView time = findViewById(R.id.text_view_enjoy);
		TextView place = findViewById(R.id.text_view_rest_you_love);

		// When Utils.isWLA is true, one slogan comes straight from app resources and the second
		// line is hidden; otherwise both lines come from mResMng.
		if(Utils.isWLA(this)){
			time.setText(getResources().getString(R.string.launch_screen_first_slogan).toUpperCase());
			place.setVisibility(View.GONE);
		}else {
			time.setText(mResMng.getString(R.string.launch_screen_first_line,"launch_screen_first_line").toUpperCase());
			place.setText(mResMng.getString(R.string.launch_screen_second_line,"launch_screen_second_line"));
		}
	}

	private void downloadSelectedLanguage()
	{
		// Only the pack list is fetched here; getLanguagePackSuccess picks one pack and downloads
		// it.
		compositeDisposable.add(new LanguageApiHandler().getLanguagePack()
				.subscribe(this::getLanguagePackSuccess, this::getLanguagePackError));
	}
	private void getLanguagePackError(Throwable error)
	{
		ApiHandler.Companion.getApiHandlerInstance().handleCommonError(this, error, "ScanActivity", "DownloadSelectedLanguage", false);
	}
	private void getLanguagePackSuccess(List<LanguageModel> languages)
	{
		ResourceMng resMng = ResourceMng.getInstance(this);
		String languageCode = resMng.getSelectedLanguageCode();
		// "NO_L" means no language has been saved, so the device locale is used. For example pt_BR
		// gives "pt-br" and fr_FR gives "fr"; only three regional variants keep the country part.
		if (languageCode.contentEquals("NO_L")) {
			Locale current = Locale.getDefault();
			languageCode = current.getLanguage().toLowerCase();
			String country = current.getCountry().toLowerCase();

			if ((languageCode.contentEquals("pt") && country.contentEquals("br")) ||
				(languageCode.contentEquals("zh") && country.contentEquals("tw")) ||
				(languageCode.contentEquals("es") && country.contentEquals("mx"))) {
				languageCode = languageCode + "-" + country;
			}
		}
		// The first pack whose code matches exactly is downloaded; if none match, nothing is
		// fetched or saved.
		for (int i = 0; i < languages.size(); i++) {
			LanguageModel language = languages.get(i);
			if (language.getLanguageCode().contentEquals(languageCode)) {
				compositeDisposable.add(new LanguageApiHandler().getSpecificLanguage(language.getLanguageUrl())
												.map(responseBodyResponse -> {
													resMng.saveSelectedLanguage(language.getLanguageCode(),language.getName(), language.getId(), language.getAppVersion(), language.getLanguageUrl());
													resMng.saveLanguage(language.getLanguageCode(), responseBodyResponse.string());
													return true;
													})
													.observeOn(AndroidSchedulers.mainThread())
													.subscribe(isDone -> {}, error ->
														ApiHandler.Companion.getApiHandlerInstance().
														handleCommonError(ScanActivity.this, error, "ScanActivity", "getSpecificLanguage", false)));
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Disposing cancels pending language and geocoding requests, and cancelling the timer
		// stops a late decision, so no callback runs against a destroyed activity.
		compositeDisposable.dispose();
		if(timerToDecision != null) {
			timerToDecision.cancel();
		}
		unregisterReceiver(mReceiverConnectionError);
		unregisterReceiver(mReceiverAppNeedsUpdate);
		unregisterReceiver(mReceiverRestaurantsLoaded);
		super.onDestroy();
	}
}
