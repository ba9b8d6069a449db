/*
 * Exercises the restaurant list screen under Robolectric after a real sync from BackendServer: the
 * carousel, the chain list, map markers, the filter dialog, the web page's native bridge and the
 * client build's recommend button. The setup step resets EventMng's singleton, saves a current
 * location and waits for the sync broadcast, so every test starts with restaurants 1 and 3 stored
 * in ClientLocalDatabaseMng. Tests shrink that stored list in place to get the one-restaurant
 * carousel or the multi-restaurant chain list of this package. open builds the screen, keeps its
 * controller and idles the main looper; settle after each test waits out pending requests and
 * timers.
 */
package com.brivolio.qibilivraison.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brivolio.qibilivraison.page.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivolio.qibilivraison.ClientLocalDatabaseMng;
import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.RestaurantWebViewInterface;
import com.brivolio.qibilivraison.Utils;
import com.brivolio.qibilivraison.data.LocationDataHandler;
import com.brivolio.qibilivraison.events.EventMng;
import com.brivolio.qibilivraison.restaurant.RestaurantDB;
import com.facebook.FacebookActivity;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendServer;
import stubs.maps.ShadowMapFragment;
import stubs.maps.StubGoogleMap;

@RunWith(RobolectricTestRunner.class)
public class RestaurantListScreenTest {

	/**
	 * Saved as the current location before each sync, so distances and the you-are-here marker
	 * derive from it.
	 */
	private static final LatLng HERE = new LatLng(45.764, 4.8357);
	private Application app;
	private ClientLocalDatabaseMng db;
	/**
	 * Set only by open, so tests that build a client activity directly do not touch it.
	 */
	private ActivityController<RestaurantListActivity> controller;

	// Syncs this white-label package's restaurants (1 and 3) from the backend stand-in.
	@Before
	public void syncRestaurants() {
		BackendServer.start().setForcedCode(0);
		// Clears EventMng's static instance, so each test gets a new one.
		ReflectionHelpers.setStaticField(EventMng.class, "mInstance", null);
		app = RuntimeEnvironment.getApplication();
		// Saved before the sync and before any screen opens, since the stored restaurants and the
		// screen read it.
		LocationDataHandler.Companion.instance(app).saveCurrent(HERE);
		Waits.syncRestaurants(app);
		db = ClientLocalDatabaseMng.getInstance(app, false);
	}

	@After
	public void settle() {
		Waits.settle();
	}


	private RestaurantListActivity open() {
		controller = Robolectric.buildActivity(RestaurantListActivity.class).setup();
		// Runs work that the screen posts during setup before the test reads views.
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String orderingUrl(RestaurantListActivity activity, RestaurantDB restaurant) {
		// The expected page address: the restaurant's ordering URL plus fixed client parameters
		// and the app version; table reservation appends "&reservation=true" to it.
		return restaurant.orderingUrl + "&language_code=NO_L&client=brivolio&client_platform=android&source=android_branded"
				+ "&branded=true&client_version=" + Utils.getAppVersion(activity);
	}

	private static String lastUrl(RestaurantListActivity activity) {
		// Null while the web view has loaded nothing.
		return shadowOf((WebView) activity.findViewById(R.id.web_view_content)).getLastLoadedUrl();
	}

	/** The client app: Utils.isWLA is false for its package name. */
	public static class ClientAppListActivity extends RestaurantListActivity {
		@Override
		public String getPackageName() {
			return "com.brivolio.clientapp";
		}
	}

	@Test
	public void clientAppCarouselAndMarkerClick() throws Exception {
		RestaurantListActivity activity = Robolectric.buildActivity(ClientAppListActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		RecyclerView carousel = activity.findViewById(R.id.recycler_view);
		assertEquals(View.VISIBLE, carousel.getVisibility());
		// The client build shows both restaurants in the carousel, where this package's own screen
		// would show the chain list.
		assertEquals(2, carousel.getAdapter().getItemCount());

		// A marker click selects its restaurant and scrolls the carousel to it, which shows its bar
		StubGoogleMap map = ShadowMapFragment.getMap((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_restaurant_list_info));
		map.click(map.markerTitled("Sushi Part-Dieu"));
		assertEquals(3, db.getSelectedRestaurant().id);
		// Finds the carousel item at restaurant 3's index in the stored list.
		View item = carousel.getLayoutManager().findViewByPosition(db.getRestaurantList().indexOf(db.getRestaurantById(3L)));
		// Polled because the bar appears only once the carousel scroll has settled.
		waitFor(() -> item.findViewById(R.id.layout_bottom_action).getVisibility() == View.VISIBLE);
		assertEquals("Sushi Part-Dieu", text(item, R.id.text_view_restaurant_name));
	}

	@Test
	public void clientAppRecommendButton() {
		// Emptying the stored list makes the screen show the recommend layout instead of
		// restaurants.
		db.getRestaurantList().clear();
		RestaurantListActivity activity = Robolectric.buildActivity(ClientAppListActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_recommend_restaurant).getVisibility());
		View button = activity.findViewById(R.id.button_favorite_restaurant);
		button.performClick();
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("contact@mealhub.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// No mail app
		shadowOf(app).checkActivities(true);
		button.performClick();
		assertEquals("There is no email app installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneRestaurantInTheCarousel() {
		// Changes the stored list in place, leaving only restaurant 1, before the screen reads it.
		db.getRestaurantList().removeIf(restaurant -> restaurant.id != 1);
		RestaurantDB restaurant = db.getRestaurantList().get(0);
		RestaurantListActivity activity = open();

		ViewGroup carousel = activity.findViewById(R.id.recycler_view);
		View item = carousel.getChildAt(0);
		assertEquals("Bouchon des Terreaux", text(item, R.id.text_view_restaurant_name));
		assertEquals("Lyonnaise", text(item, R.id.text_view_cuisine));
		// Distance from HERE to restaurant 1, formatted to one decimal.
		assertEquals("0.4 km", text(item, R.id.text_view_distance));
		assertEquals(View.VISIBLE, item.findViewById(R.id.image_view_delivery).getVisibility());
		assertEquals(View.VISIBLE, item.findViewById(R.id.image_view_reservation).getVisibility());
		assertEquals(View.GONE, item.findViewById(R.id.image_view_preserve).getVisibility());
		assertEquals("Open", text(item, R.id.text_view_restaurant_offline));

		// Settled in the centre: the bar shows and the restaurant is selected
		waitFor(() -> item.findViewById(R.id.layout_bottom_action).getVisibility() == View.VISIBLE);
		assertEquals(1, db.getSelectedRestaurant().id);

		// Opening the menu loads the ordering page and shows the web loader.
		item.findViewById(R.id.text_view_see_menu).performClick();
		assertEquals(orderingUrl(activity, restaurant), lastUrl(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_web_loader).getVisibility());
		item.findViewById(R.id.text_view_table_reservation).performClick();
		assertEquals(orderingUrl(activity, restaurant) + "&reservation=true", lastUrl(activity));

		// The page's load enables the menu button again, but not the items of a screen that is gone
		View seeMenu = item.findViewById(R.id.layout_see_menu);
		// The menu button is disabled while a page loads.
		assertFalse(seeMenu.isEnabled());
		// Calls the screen's bridge directly, as the page would, to signal that loading has
		// finished.
		ReflectionHelpers.<RestaurantWebViewInterface>getField(activity, "mRestaurantWebInterface").onNativeCalled("{\"action\":\"loadFinished\"}");
		assertTrue(seeMenu.isEnabled());
		// Disables the button again, then ends this screen and sends loadFinished through a newly
		// opened screen's bridge.
		item.findViewById(R.id.text_view_see_menu).performClick();
		controller.pause().stop().destroy();
		ReflectionHelpers.<RestaurantWebViewInterface>getField(open(), "mRestaurantWebInterface").onNativeCalled("{\"action\":\"loadFinished\"}");
		ShadowLooper.idleMainLooper();
		// The old item stays disabled, so the new screen's load does not reach views of the
		// destroyed one.
		assertFalse(seeMenu.isEnabled());
	}

	@Test
	public void severalRestaurantsInTheChainList() {
		RestaurantListActivity activity = open();
		// With two restaurants, this package hides the carousel and lists them in the chain
		// layout.
		assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
		ViewGroup chain = activity.findViewById(R.id.layout_wl_chain);
		assertEquals(2, chain.getChildCount());
		View near = chain.getChildAt(0);
		View far = chain.getChildAt(1);
		assertEquals("Bouchon des Terreaux", text(near, R.id.text_view_name));
		assertEquals("Lyon, 3 Place des Terreaux", text(near, R.id.text_view_address));
		assertEquals("Open", text(near, R.id.text_view_restaurant_offline));
		assertEquals("Sushi Part-Dieu", text(far, R.id.text_view_name));
		// Restaurant 3 is labelled Pre-order, where restaurant 1 is Open.
		assertEquals("Pre-order", text(far, R.id.text_view_restaurant_offline));

		// Menu and table reservation: the buttons show
		near.performClick();
		assertEquals(View.VISIBLE, near.findViewById(R.id.layout_buttons).getVisibility());
		assertNull(lastUrl(activity));
		// Delivery only: the ordering page opens
		far.performClick();
		assertEquals(3, db.getSelectedRestaurant().id);
		assertEquals(orderingUrl(activity, db.getRestaurantById(3L)), lastUrl(activity));

		// Back on the screen after the list shrank to one: the chain list shows it alone
		db.getRestaurantList().removeIf(restaurant -> restaurant.id != 1);
		// Pausing and resuming rebuilds the chain list from the now-shorter stored list.
		controller.pause().resume();
		assertEquals(1, chain.getChildCount());
	}

	@Test
	public void mapMarkersAndMarkerClick() throws Exception {
		RestaurantListActivity activity = open();
		StubGoogleMap map = ShadowMapFragment.getMap((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_restaurant_list_info));
		// One you-are-here marker plus one marker for each of the two restaurants.
		assertEquals(3, map.markers.size());
		StubGoogleMap.StubMarker here = map.markerTitled("You are here");
		assertEquals(R.drawable.pin_red_48, here.icon);
		assertEquals(HERE.latitude, here.position.latitude, 1e-4);
		StubGoogleMap.StubMarker selected = map.markerTitled("Bouchon des Terreaux");
		assertEquals(R.drawable.pin_green_48, selected.icon);
		assertEquals("Bouchon des Terreaux", ((TextView) selected.infoWindow).getText().toString());
		assertEquals(R.drawable.pin_green_48, map.markerTitled("Sushi Part-Dieu").icon);
		// Centred on you-are-here, then framing it with the selected restaurant
		assertEquals(13f, map.cameraMoves.get(0).zoom, 0);
		// The second camera move targets the centre of the bounds that hold both the user and the
		// selected restaurant.
		assertEquals(LatLngBounds.builder().include(here.position).include(selected.position).build().getCenter(), map.cameraMoves.get(1).target);

		map.click(map.markerTitled("Sushi Part-Dieu"));
		assertEquals(3, db.getSelectedRestaurant().id);
		StubGoogleMap.StubMarker shown = map.markers.stream().filter(marker -> marker.infoWindowShown).findFirst().get();
		assertEquals("Sushi Part-Dieu", shown.title);
		// Each restaurant marker's tag is that restaurant's id.
		assertEquals(3L, shown.tag);
	}

	@Test
	public void filterDialogNarrowsTheList() {
		open().findViewById(R.id.button_filter).performClick();
		// Only restaurants that take table reservations pass this filter.
		ShadowDialog.getLatestDialog().<CheckBox>findViewById(R.id.check_box_filter_reservation).setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_filter_apply).performClick();
		ShadowLooper.idleMainLooper();

		// Only restaurant 1 takes table reservations: the carousel shows it alone
		RestaurantListActivity activity = controller.get();
		// Applying the filter narrows the stored list itself, not just the views.
		assertEquals(1, db.getRestaurantList().size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_view).getVisibility());
		assertEquals("Bouchon des Terreaux", text(activity.<ViewGroup>findViewById(R.id.recycler_view).getChildAt(0), R.id.text_view_restaurant_name));

		// Nothing chosen: the whole list again
		activity.findViewById(R.id.button_filter).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_filter_apply).performClick();
		ShadowLooper.idleMainLooper();
		// Applying with no box checked brings back both restaurants in the chain list.
		assertEquals(2, controller.get().<ViewGroup>findViewById(R.id.layout_wl_chain).getChildCount());
	}

	@Test
	public void webPageBridge() {
		RestaurantListActivity activity = open();
		View page = activity.findViewById(R.id.web_view_content);
		RestaurantWebViewInterface bridge = ReflectionHelpers.getField(activity, "mRestaurantWebInterface");
		// Clicks restaurant 3, which offers delivery only, so its ordering page opens.
		activity.<ViewGroup>findViewById(R.id.layout_wl_chain).getChildAt(1).performClick();

		bridge.onNativeCalled("{\"action\":\"loadFinished\"}");
		// loadFinished reveals the page and hides the loader.
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_web_loader).getVisibility());
		activity.onBackPressed();
		// Back hides the page again; goBack from the bridge must do the same.
		waitFor(() -> page.getVisibility() == View.INVISIBLE);
		bridge.onNativeCalled("{\"action\":\"loadFinished\"}");
		bridge.onNativeCalled("{\"action\":\"goBack\"}");
		waitFor(() -> page.getVisibility() == View.INVISIBLE);

		// Call: the permission is asked first, then the dialer opens; no SIM, no call
		bridge.onNativeCalled("{\"action\":\"call\",\"phoneUrl\":\"+33400000001\"}");
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		// Robolectric does not answer permission requests, so the grant result is delivered to the
		// screen by hand.
		activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("+33400000001", dial.getData().getSchemeSpecificPart());
		// Cleared so that the null check below sees only starts made after this point.
		shadowOf(activity).clearNextStartedActivities();
		// With the SIM absent, the bridge refuses the call and shows a toast instead of starting
		// the dialer.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		bridge.onNativeCalled("{\"action\":\"call\",\"phoneUrl\":\"+33400000001\"}");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("This device cannot make phone calls", ShadowToast.getTextOfLatestToast());

		// Share: a tracker the backend knows opens Facebook's share dialog, an unknown one is logged.
		// Android grants INTERNET at install, Robolectric does not.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// The BackendServer knows this tracker, so the share goes on to start Facebook's activity.
		bridge.onNativeCalled("{\"action\":\"shareOnFacebook\",\"shareText\":\"Try it\",\"sharingTracker\":\"sh42-abc\"}");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		bridge.onNativeCalled("{\"action\":\"shareOnFacebook\",\"shareText\":\"Try it\",\"sharingTracker\":\"nope\"}");
		// An unknown tracker starts nothing; the test waits until the screen logs under its web
		// view tag.
		waitFor(() -> !ShadowLog.getLogsForTag("RestaurantWebView").isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
