/*
 * Drives the launch (scan) screen through Robolectric against a BackendServer whose forced
 * response code each test picks: a location fix leading to the restaurant list, no fix leading to
 * the address dialog and then the map, sync failure and update-required dialogs, the favourite
 * choice in the client build, and a deep link. Each test starts the screen through launch, which
 * stores the controller in scan so tearDown can end its lifecycle. Waits.settle then lets requests
 * and timers finish before the next test starts. Waits.waitFor polls its conditions while idling
 * the main looper, because the app's requests are answered on other threads.
 */
package com.brivolio.qibilivraison.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.brivolio.qibilivraison.page.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.brivolio.qibilivraison.ClientLocalDatabaseMng;
import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.ResourceMng;
import com.brivolio.qibilivraison.Utils;
import com.brivolio.qibilivraison.data.LocationDataHandler;
import com.brivolio.qibilivraison.dialogs.AddressDialog;
import com.brivolio.qibilivraison.dialogs.MyDialog;
import com.brivolio.qibilivraison.dialogs.UpdateDialog;
import com.brivolio.qibilivraison.page.choosefavorites.ChooseFavoriteDialog;
import com.brivolio.qibilivraison.restaurant.RestaurantDB;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;
import stubs.maps.ShadowMapFragment;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

	private Application app;
	private BackendServer backend;
	/**
	 * Controller of the last scan screen built by launch; each launch overwrites it, so a test
	 * that launches twice must end the first screen itself.
	 */
	private ActivityController<? extends Activity> scan;

	@Before
	public void setUp() {
		backend = BackendServer.start();
		// Code 0 is the baseline the happy-path tests run with; the error tests set their own code
		// before launching, and tearDown puts 0 back.
		backend.setForcedCode(0);
		app = RuntimeEnvironment.getApplication();
		// Granted before any activity is built, so the permission is already held when the scan
		// screen is created.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() {
		if (scan != null) {
			// Ends the screen's lifecycle before settle waits out the requests and timers it
			// started.
			scan.pause().stop().destroy();
		}
		Waits.settle();
		backend.setForcedCode(0);
	}

	@Test
	public void launchWithFixReachesRestaurantList() {
		// The fix is delivered right after onCreate, so the screen already has a location when its
		// decision timer runs.
		ScanActivity activity = launch(null, fix(45.764, 4.8357));
		TextView slogan = activity.findViewById(R.id.text_view_enjoy);
		assertEquals(app.getString(R.string.launch_screen_first_slogan).toUpperCase(), slogan.getText().toString());
		assertStarted(activity, RestaurantListActivity.class);
		// The scan screen finishes itself once it has handed over to the list.
		assertTrue(activity.isFinishing());
		assertEquals(45.764, LocationDataHandler.Companion.instance(app).getLocation().latitude, 1e-4);
		// Shows that the sync stored at least one restaurant before the list screen was started.
		assertTrue(ClientLocalDatabaseMng.getInstance(app, false).getRestaurantList().size() > 0);
		// Polled because the language code is set asynchronously, after the launch assertions
		// above already hold.
		waitFor(() -> ResourceMng.getInstance(app).getSelectedLanguageCode().equals("en"));
	}

	@Test
	public void launchWithoutFixAsksAddressThenMapLeadsToList() {
		ScanActivity activity = launch(null, null);
		// No fix arrives: the 2 s decision timer opens the address dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AddressDialog);
		AddressDialog dialog = (AddressDialog) ShadowDialog.getLatestDialog();

		// The BackendServer cannot resolve this address, so a data-error toast appears and the
		// dialog stays open for another try.
		submitAddress(dialog, "Atlantis");
		waitFor(() -> app.getString(R.string.data_error_message).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());

		// This address resolves, and the screen then starts the map activity with the resolved
		// position.
		submitAddress(dialog, "Villeurbanne");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent mapIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddressMapActivity.class.getName(), mapIntent.getComponent().getClassName());

		// Built from the intent the scan screen started, so the map receives the coordinates that
		// the address lookup returned.
		AddressMapActivity map = Robolectric.buildActivity(AddressMapActivity.class, mapIntent).setup().get();
		MapFragment mapFragment = (MapFragment) map.getFragmentManager().findFragmentById(R.id.map_address);
		assertEquals(45.7719, ShadowMapFragment.getMap(mapFragment).markers.get(0).position.latitude, 1e-4);
		map.findViewById(R.id.button_address_map_confirm).performClick();
		assertStarted(map, RestaurantListActivity.class);
		// Confirming both starts the list screen and sets RESULT_OK for the scan screen that
		// started the map.
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		LatLng selected = LocationDataHandler.Companion.instance(app).getLocation();
		assertEquals(45.7719, selected.latitude, 1e-4);
		assertEquals(4.8902, selected.longitude, 1e-4);

		// Robolectric does not route results between activities, so the map's result is fed back
		// to the scan screen by hand, which makes it finish.
		shadowOf(activity).receiveResult(mapIntent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void syncFailureOffersRetryAndExit() {
		// With 500 forced, the sync fails and the screen shows a MyDialog connection dialog
		// instead of moving on.
		backend.setForcedCode(500);
		ScanActivity activity = launch(null, fix(45.764, 4.8357));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyDialog);
		Dialog first = ShadowDialog.getLatestDialog();

		// Retry syncs again; the server still fails, so a new connection dialog comes up.
		first.findViewById(R.id.button_dialog_cancel).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog() instanceof MyDialog);
		Dialog second = ShadowDialog.getLatestDialog();
		// Retrying dismisses the first dialog without finishing the screen.
		assertFalse(first.isShowing() || activity.isFinishing());

		// The OK button of the connection dialog exits, so the scan screen finishes.
		second.findViewById(R.id.button_dialog_ok).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void appNeedsUpdateOpensStorePage() {
		// With 460 forced, the screen shows an UpdateDialog.
		backend.setForcedCode(460);
		ScanActivity activity = launch(null, fix(45.764, 4.8357));
		// Searches every shown dialog, so the check holds whichever dialog was shown last.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UpdateDialog));

		Dialog update = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateDialog).findFirst().get();
		update.findViewById(R.id.button_dialog_ok).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store intent targets this app's package on the market scheme.
		assertEquals("market://details?id=com.brivolio.qibilivraison", store.getDataString());
	}

	/** The client app: Utils.isWLA is false for its package name, so the scan screen offers the favourite choice. */
	public static class ClientAppScanActivity extends ScanActivity {
		@Override
		public String getPackageName() {
			return "com.brivolio.clientapp";
		}
	}

	@Test
	public void favouriteDialogSavesChoiceAndOtherLeavesNone() {
		// "Other restaurant" leaves no favourite, so the next start asks again
		ScanActivity activity = chooseFavourite(-1);
		assertStarted(activity, RestaurantListActivity.class);
		// -1 is how the database reports that no favourite is stored.
		assertEquals(-1L, ClientLocalDatabaseMng.getInstance(app, false).getFavoriteRestaurantId());
		assertFalse(Utils.GetUserChoseFavorite(app));
		// Ended by hand because the next launch replaces scan, and tearDown only ends the last
		// screen.
		scan.pause().stop().destroy();

		// Row 0 is the first stored restaurant, so that restaurant becomes the favourite.
		activity = chooseFavourite(0);
		assertStarted(activity, RestaurantListActivity.class);
		ClientLocalDatabaseMng db = ClientLocalDatabaseMng.getInstance(app, false);
		assertEquals(db.getRestaurantList().get(0).id, db.getFavoriteRestaurantId());
		assertTrue(Utils.GetUserChoseFavorite(app));
	}

	@Test
	public void deepLinkSetsFavouriteRestaurant() {
		Uri link = Uri.parse("https://qibi.app.link/a/key_live_qibilivraison?%24deeplink_path=x%2F42");
		// No fix is given, so the only input here is the link itself.
		launch(new Intent(Intent.ACTION_VIEW, link), null);
		// Polled because the favourite is stored asynchronously, after the link is handled.
		waitFor(() -> ClientLocalDatabaseMng.getInstance(app, false).getFavoriteRestaurantId() == 42L);
		assertTrue(Utils.GetUserChoseFavorite(app));
	}

	/** Starts the scan screen; a fix, when given, arrives right after onCreate (before the 2 s timer decides). */
	private ScanActivity launch(Intent intent, Location fix) {
		return launch(ScanActivity.class, intent, fix);
	}

	/**
	 * Builds the activity step by step instead of calling setup, so a fix can be injected between
	 * create and start. scan is assigned before the fix is sent, so tearDown can still end the
	 * screen if onLocationChanged throws.
	 */
	private <T extends ScanActivity> T launch(Class<T> type, Intent intent, Location fix) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		scan = controller;
		if (fix != null) {
			controller.get().onLocationChanged(fix);
		}
		// Runs the remaining lifecycle up to a visible window, in the order setup would use.
		controller.start().postCreate(null).resume().visible();
		return controller.get();
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location("fused");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	private static void submitAddress(AddressDialog dialog, String address) {
		((EditText) dialog.findViewById(R.id.edit_text_address)).setText(address);
		dialog.findViewById(R.id.button_address_ok).performClick();
	}

	/** Starts the client app's scan screen with a fix and picks a row (-1: the last, "other") of the dialog that follows the sync. */
	private ScanActivity chooseFavourite(int row) {
		// The client subclass reports another package name, which is what makes the scan screen
		// offer the favourite dialog.
		ScanActivity activity = launch(ClientAppScanActivity.class, null, fix(45.764, 4.8357));
		// Also requires isShowing, so the test does not act on a dialog that has already been
		// dismissed.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChooseFavoriteDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		RecyclerView list = dialog.findViewById(R.id.recycler_view_choose_favorite);
		// Measured and laid out by hand at 1000 by 4000 pixels so that every row, including the
		// extra "other" row, exists as a child.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 4000);
		List<RestaurantDB> restaurants = ClientLocalDatabaseMng.getInstance(app, false).getRestaurantList();
		// One row per stored restaurant plus the final "other" row.
		assertEquals(restaurants.size() + 1, list.getChildCount());

		// Scrolled down and back up with room for one row, so that rows are recycled: each shows its own services
		int rowHeight = list.getChildAt(0).getHeight();
		// Shrinks the list to the height of a single row, so that scrolling reuses row views.
		list.layout(0, 0, 1000, rowHeight);
		// With n restaurants, steps -n to -1 each scroll down one row and steps 0 to n each scroll
		// back up one row. For n = 2, that is two scrolls down followed by three scrolls up.
		for (int step = -restaurants.size(); step <= restaurants.size(); step++) {
			list.scrollBy(0, step < 0 ? rowHeight : -rowHeight);
			for (int i = 0; i < list.getChildCount(); i++) {
				View rowView = list.getChildAt(i);
				int position = list.getChildAdapterPosition(rowView);
				// Skips the last position, the "other" row, which has no restaurant to check
				// against.
				if (position < restaurants.size()) {
					RestaurantDB shown = restaurants.get(position);
					assertEquals(shown.hasDelivery ? View.VISIBLE : View.GONE, rowView.findViewById(R.id.itemChooseFavoriteDelivery).getVisibility());
					assertEquals(shown.hasPickup ? View.VISIBLE : View.GONE, rowView.findViewById(R.id.itemChooseFavoritePickup).getVisibility());
					View cuisine = rowView.findViewById(R.id.itemChooseFavoriteCuisine);
					// The cuisine text ends at the delivery icon only when that icon is shown.
					assertEquals(shown.hasDelivery, ((ConstraintLayout.LayoutParams) cuisine.getLayoutParams()).endToStart == R.id.itemChooseFavoriteDelivery);
				}
			}
		}
		// Restores the full height so that every row is a child again before the click.
		list.layout(0, 0, 1000, 4000);
		// A negative row selects the last child, the "other" row.
		list.getChildAt(row < 0 ? list.getChildCount() - 1 : row).performClick();
		// Picking a row closes the dialog.
		assertFalse(dialog.isShowing());
		return activity;
	}

	private static void assertStarted(Activity from, Class<?> expected) {
		// Polls until a start is recorded, then consumes that start and compares its target class.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

}
