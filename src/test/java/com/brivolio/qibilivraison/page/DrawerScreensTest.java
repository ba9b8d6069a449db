/*
 * Robolectric tests of the screens reached from the restaurant list's side menu, run against the
 * stub backend with a saved current location. They open the list after a restaurant sync, click
 * menu rows and check the started intent. Then they build the target activity and check its loaded
 * address, its title and its own behaviour: the address page's location messages and error dialog,
 * the favourite result, the language switch, the feedback email and the about page. tearDown
 * settles pending work before resetting the forced code.
 */
package com.brivolio.qibilivraison.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brivolio.qibilivraison.page.Waits.syncRestaurants;
import static com.brivolio.qibilivraison.page.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivolio.qibilivraison.ClientLocalDatabaseMng;
import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.ResourceMng;
import com.brivolio.qibilivraison.data.LocationDataHandler;
import com.brivolio.qibilivraison.page.address.AddressWebViewActivity;
import com.brivolio.qibilivraison.page.privacy.PrivacyWebViewActivity;
import com.brivolio.qibilivraison.page.profile.ProfileWebViewActivity;
import com.brivolio.qibilivraison.page.terms.TermsWebViewActivity;
import com.brivolio.qibilivraison.restaurant.RestaurantDB;
import com.brivolio.qibilivraison.utils.ServiceConstants;
import com.google.android.gms.maps.model.LatLng;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

	private Application app;
	private BackendServer backend;

	@Before
	public void setUp() {
		backend = BackendServer.start();
		backend.setForcedCode(0);
		app = RuntimeEnvironment.getApplication();
		// Every test starts from this location, which the address test expects back after all
		// locations are removed.
		LocationDataHandler.Companion.instance(app).saveCurrent(new LatLng(45.764, 4.8357));
	}

	@After
	public void tearDown() {
		Waits.settle();
		backend.setForcedCode(0);
	}

	@Test
	public void drawerRowsOpenTheirScreens() {
		// A German pack with three strings is saved so the page titles can be checked in German.
		// The expected URLs put "de" in place of {language}.
		ResourceMng.getInstance(app).saveSelectedLanguage("de", "Deutsch", 3, "1.0", "");
		ResourceMng.getInstance(app).saveLanguage("de", "{\"screen_profile_my_contact_info\":\"Meine Kontaktdaten\","
				+ "\"screen_terms_title\":\"AGB\",\"screen_privacy_title\":\"Datenschutz\"}");
		RestaurantListActivity list = openList().get();
		assertWebPage(list, R.id.layout_settings_profile, ProfileWebViewActivity.class, ServiceConstants.Profile.URL.replace("{language}", "de"), "Meine Kontaktdaten");
		assertWebPage(list, R.id.layout_settings_terms, TermsWebViewActivity.class, ServiceConstants.Terms.URL.replace("{language}", "de"), "AGB");
		assertWebPage(list, R.id.layout_settings_privacy, PrivacyWebViewActivity.class,
				"https://app.ordering-service.example/api/legal/?language=de&type=privacy&add_header=1", "Datenschutz");
		// These rows only have their target activity checked.
		assertEquals(AddressWebViewActivity.class.getName(), clickRow(list, R.id.layout_settings_address).getComponent().getClassName());
		assertEquals(LanguagesActivity.class.getName(), clickRow(list, R.id.layout_settings_languages).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), clickRow(list, R.id.layout_settings_about).getComponent().getClassName());
		// White-label package: no favourite or feedback row
		assertEquals(View.GONE, list.findViewById(R.id.layout_settings_favorite).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.layout_settings_feedback).getVisibility());
	}

	@Test
	public void addressPageSetsAndRemovesLocation() {
		AddressWebViewActivity page = Robolectric.buildActivity(AddressWebViewActivity.class).setup().get();
		// The JavaScript bridge is called directly with a page's message. locationSet shows the
		// loading spinner, saves the location and syncs before the list is reopened.
		page.getWebViewInterface().onNativeCalled("{\"action\":\"locationSet\",\"location\":{\"latitude\":45.7719,\"longitude\":4.8902}}");
		assertEquals(View.VISIBLE, page.findViewById(R.id.baseWebViewLoadingProgressImageView).getVisibility());
		assertEquals(45.7719, LocationDataHandler.Companion.instance(app).getLocation().latitude, 1e-4);
		assertListReopened(page);
		assertTrue(ClientLocalDatabaseMng.getInstance(app, false).getRestaurantList().size() > 0);

		page = Robolectric.buildActivity(AddressWebViewActivity.class).setup().get();
		page.getWebViewInterface().onNativeCalled("{\"action\":\"allLocationsRemoved\"}");
		// After allLocationsRemoved the location reads 45.764 again, the setUp value, not the
		// 45.7719 set above.
		assertEquals(45.764, LocationDataHandler.Companion.instance(app).getLocation().latitude, 1e-4);
		assertListReopened(page);
	}

	@Test
	public void addressSyncErrorOffersCancelAndRetry() {
		// With every request failing with 500, the sync that follows the message shows an error
		// dialog.
		backend.setForcedCode(500);
		AddressWebViewActivity page = Robolectric.buildActivity(AddressWebViewActivity.class).setup().get();
		page.getWebViewInterface().onNativeCalled("{\"action\":\"allLocationsRemoved\"}");
		// The button with the OK id carries the cancel text. Pressing it brings back the web view
		// and hides the spinner.
		dialogButton(R.id.button_dialog_ok, R.string.dialog_cancel).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.baseWebView).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.baseWebViewLoadingProgressImageView).getVisibility());

		page.getWebViewInterface().onNativeCalled("{\"action\":\"allLocationsRemoved\"}");
		// On the second failure, the button with the cancel id carries the retry text. The backend
		// is reset before the click so the retried sync succeeds.
		Button retry = dialogButton(R.id.button_dialog_cancel, R.string.dialog_retry);
		backend.setForcedCode(0);
		retry.performClick();
		assertListReopened(page);
	}

	@Test
	public void favouriteChosenOpensItsOrderingPage() {
		RestaurantListActivity list = openList().get();
		ClientLocalDatabaseMng db = ClientLocalDatabaseMng.getInstance(app, false);
		int last = db.getRestaurantList().size() - 1;
		RestaurantDB chosen = db.getRestaurantList().get(last);
		Intent intent = new Intent(list, FavoriteActivity.class);
		// Starting for a result lets the list later receive FavoriteActivity's result code.
		list.startActivityForResult(intent, 10); // what the (white-label hidden) favourite row does

		// Robolectric only records started activities, so the favourite screen is built from the
		// same intent.
		FavoriteActivity favorite = Robolectric.buildActivity(FavoriteActivity.class, intent).setup().get();
		RecyclerView recycler = favorite.findViewById(R.id.recycler_view_favorite);
		// last + 1 rows means one row per stored restaurant.
		assertEquals(last + 1, recycler.getAdapter().getItemCount());
		recycler.findViewHolderForAdapterPosition(last).itemView.performClick();
		assertTrue(favorite.isFinishing());
		assertEquals(chosen.id, db.getFavoriteRestaurantId());
		assertEquals(chosen.id, db.getSelectedRestaurant().id);

		// Passing the result code to the list makes it load the chosen restaurant's ordering
		// address with a language code appended.
		shadowOf(list).receiveResult(intent, shadowOf(favorite).getResultCode(), null);
		String url = shadowOf((WebView) list.findViewById(R.id.web_view_content)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(chosen.orderingUrl + "&language_code="));
	}

	@Test
	public void languageChosenChangesStrings() {
		ActivityController<RestaurantListActivity> list = openList();
		TextView home = list.get().findViewById(R.id.text_view_settings_home);
		assertEquals(app.getString(R.string.left_drawer_menu_home), home.getText().toString());

		// The list is paused while the languages screen is in front. On resume it redraws its
		// strings.
		list.pause();
		LinearLayout rows = Robolectric.buildActivity(LanguagesActivity.class).setup().get().findViewById(R.id.layout_languages);
		// Rows appear only after the pack request answers, so the test polls until the stub's
		// three languages are shown.
		waitFor(() -> rows.getChildCount() == 3);
		TextView french = (TextView) rows.getChildAt(2);
		assertEquals("Francais", french.getText().toString());
		// The tap downloads and saves the French pack. The wait ends once the home string resolves
		// to French.
		french.performClick();
		waitFor(() -> "Accueil".equals(ResourceMng.getInstance(app).getString(R.string.left_drawer_menu_home, "left_drawer_menu_home")));
		assertEquals("fr", ResourceMng.getInstance(app).getSelectedLanguageCode());
		list.resume();
		assertEquals("Accueil", home.getText().toString());
	}

	@Test
	public void languagePackErrorIsToasted() {
		// A failed pack request goes to the common error handler, which toasts the data error
		// message.
		backend.setForcedCode(500);
		Robolectric.buildActivity(LanguagesActivity.class).setup();
		waitFor(() -> app.getString(R.string.data_error_message).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void feedbackSendsEmailOrToastsWithoutMailApp() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.edit_text_feedback)).setText("Great food");
		feedback.findViewById(R.id.button_feedback_send).performClick();
		Intent email = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Great food", email.getStringExtra(Intent.EXTRA_TEXT));

		// checkActivities(true) makes startActivity throw when no activity matches, as on a device
		// without a mail app.
		shadowOf(app).checkActivities(true);
		feedback.findViewById(R.id.button_feedback_send).performClick();
		assertEquals(app.getString(R.string.screen_feedback_no_email_clients), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(app.getString(R.string.app_name), ((TextView) about.findViewById(R.id.text_view_about_name)).getText().toString());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.text_view_about_version)).getText().toString());
	}

	/**
	 * Syncs first so the list has restaurants, then idles the main looper so the list's posted
	 * work runs before views are read.
	 */
	private ActivityController<RestaurantListActivity> openList() {
		syncRestaurants(app);
		ActivityController<RestaurantListActivity> list = Robolectric.buildActivity(RestaurantListActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return list;
	}

	private Intent clickRow(Activity list, int rowId) {
		list.findViewById(rowId).performClick();
		return shadowOf(list).getNextStartedActivity();
	}

	/**
	 * Checks that the row opens the given page class, then builds the page from that intent and
	 * checks the address it loads and its toolbar title.
	 */
	private void assertWebPage(Activity list, int rowId, Class<? extends Activity> page, String url, String title) {
		Intent intent = clickRow(list, rowId);
		assertEquals(page.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(page, intent).setup().get();
		assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.baseWebView)).getLastLoadedUrl());
		assertEquals(title, ((TextView) activity.findViewById(R.id.toolbarTitleTextView)).getText().toString());
	}

	/**
	 * Waits for the page to start an activity, then checks it is the restaurant list and that the
	 * page is finishing.
	 */
	private void assertListReopened(Activity page) {
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		assertEquals(RestaurantListActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	/**
	 * Waits for a showing dialog, then checks that the button with this id shows the expected
	 * text.
	 */
	private Button dialogButton(int id, int textId) {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Button button = ShadowDialog.getLatestDialog().findViewById(id);
		assertEquals(app.getString(textId), button.getText().toString());
		return button;
	}

}
