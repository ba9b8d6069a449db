/*
 * Shows the restaurants near the user on a Google Map together with a side drawer menu and an
 * in-page WebView that opens a restaurant's ordering page. onCreate builds the drawer, the menu
 * handlers and the list: a vertical list when Utils.isWLA is true and there is more than one
 * restaurant, otherwise a horizontal carousel. The map loads asynchronously, and onMapReady picks
 * the selected restaurant, registers for RESTAURANT_SELECTED events and calls locationChanged.
 * locationChanged redraws every marker from the selected restaurant in ClientLocalDatabaseMng, and
 * marker taps write back to that same selection. goToNextScreen loads the ordering URL behind a
 * spinner, showWebView reveals the page and the back key first walks the page history and then
 * hides it.
 */
package com.brivolio.qibilivraison.page;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.brivolio.qibilivraison.CarouselSlideLayoutListener;
import com.brivolio.qibilivraison.ClientLocalDatabaseMng;
import com.brivolio.qibilivraison.MarkerTitleAdapter;
import com.brivolio.qibilivraison.MyDelegate;
import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.RestaurantRecycleAdapter;
import com.brivolio.qibilivraison.RestaurantWebViewInterface;
import com.brivolio.qibilivraison.Utils;
import com.brivolio.qibilivraison.data.LocationDataHandler;
import com.brivolio.qibilivraison.dialogs.FilterDialog;
import com.brivolio.qibilivraison.events.Event;
import com.brivolio.qibilivraison.events.EventMng;
import com.brivolio.qibilivraison.events.MyEvent;
import com.brivolio.qibilivraison.page.address.AddressWebViewActivity;
import com.brivolio.qibilivraison.page.privacy.PrivacyWebViewActivity;
import com.brivolio.qibilivraison.page.profile.ProfileWebViewActivity;
import com.brivolio.qibilivraison.page.terms.TermsWebViewActivity;
import com.brivolio.qibilivraison.restaurant.RestaurantDB;
import com.brivolio.qibilivraison.views.RestaurantRecyclerView;
import com.brivolio.qibilivraison.views.WLChainRestaurantItemView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class RestaurantListActivity extends BaseActivity implements OnMapReadyCallback
{
    /**
     * Result code the favorites screen returns when the user wants to open a restaurant;
     * onActivityResult matches it together with FAVORITE_ACTIVITY_REQUEST.
     */
    public static final int FAVORITE_ACTIVITY_RESULT_GO_TO_RESTAURANT = 11;

    WebView mContentWebView;
    /**
     * Request code used when the favorites screen is started from the drawer, so onActivityResult
     * can tell its result apart from others.
     */
    private static final int FAVORITE_ACTIVITY_REQUEST = 10;
    /**
     * Request code checked in onRequestPermissionsResult before the web interface is told to place
     * a call.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawerLeft;
    /**
     * Current left edge of the main content, in pixels, set while the drawer slides and reapplied
     * after every relayout of the drawer layout.
     */
    private int mDrawerLayoutMain_Left=0;
    private RestaurantWebViewInterface mRestaurantWebInterface;
    /**
     * Stays null when the vertical chain list is used instead of the carousel; onResume uses that
     * null to pick which list to refresh.
     */
    private RestaurantRecycleAdapter mRecycleAdapter=null;
    private ClientLocalDatabaseMng mLocalDatabaseMng;
    private RestaurantRecyclerView restaurantRecyclerView;

    /**
     * Null until onMapReady runs; locationChanged dereferences it, so it must only be called once
     * the map is ready.
     */
    private GoogleMap mMap=null;
    private BitmapDescriptor greyPinBitmap;
    private BitmapDescriptor redPinBitmap;
    private BitmapDescriptor greenPinBitmap;

    /**
     * Marker for the currently selected restaurant; reassigned on every redraw because
     * mMap.clear() removes the markers drawn before.
     */
    private Marker selectedRestaurantMarker;
    /**
     * Kept so onDestroy can unregister the same event object that onMapReady added to mEventMng.
     */
    private MyEvent restaurantSelectedChangedEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_list);

        configureDrawer();
        setOnClickListeners();
        // The second argument is false in every getInstance call here; the same manager instance
        // supplies the restaurant list, the favorite and the selection.
        mLocalDatabaseMng = ClientLocalDatabaseMng.getInstance(this,false);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_restaurant_list_info);
        // onMapReady is called later; until then mMap is null and no markers exist.
        mapFragment.getMapAsync(this);

        Button button = findViewById(R.id.button_favorite_restaurant);

        TextView textview = findViewById(R.id.text_view_favorite_restaurant);
        textview.setText(mResMng.getString(R.string.screen_restaurant_list_no_restaurants,"screen_restaurant_list_no_restaurants"));

        button.setText(mResMng.getString(R.string.screen_restaurant_list_reccomend_restaurant,"screen_restaurant_list_reccomend_restaurant"));
        // Opens an email app with a prefilled subject and body asking for a restaurant to be
        // added; if no app handles ACTION_SEND, a toast is shown instead of a crash.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String contactBody = "Dear Mealhub team, \n \n";

                contactBody += "Can you please add this restaurant: \n";

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mealhub.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Please add this restaurant");
                emailIntent.putExtra(Intent.EXTRA_TEXT, contactBody);

                try
                {
                    startActivity(emailIntent);
                }
                catch (ActivityNotFoundException ex)
                {
                    Toast.makeText(RestaurantListActivity.this, mResMng.getString(R.string.screen_feedback_no_email_clients,"screen_feedback_no_email_clients"), Toast.LENGTH_SHORT).show();
                }
            }
        });

        restaurantRecyclerView = findViewById(R.id.recycler_view);

        // Determine if we have more than 1 restaurant for wl chain
        LinearLayout wlChainLayout = findViewById(R.id.layout_wl_chain_master);
        // Chain mode needs both the branded build and at least two restaurants; with one or none
        // the carousel is used even in the branded build.
        if (Utils.isWLA(this) && mLocalDatabaseMng.getRestaurantList().size() > 1)
        {
            // We have multiple restaurants available
            restaurantRecyclerView.setVisibility(View.GONE);
            wlChainLayout.setVisibility(View.VISIBLE);

            ScrollView scrollView = findViewById(R.id.scroll_view_wl_chain);
            OverScrollDecoratorHelper.setUpOverScroll(scrollView);
        }
        else
        {
            /** CAROUSEL RESTAURANT LIST **/
            CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, false);
            layoutManager.setPostLayoutListener(new CarouselSlideLayoutListener());

            // The adapter is created only in carousel mode, which is why mRecycleAdapter is null
            // exactly in chain mode.
            mRecycleAdapter = new RestaurantRecycleAdapter(this, mLocalDatabaseMng);

            restaurantRecyclerView.setLayoutManager(layoutManager);
            restaurantRecyclerView.setHasFixedSize(true);
            restaurantRecyclerView.setAdapter(mRecycleAdapter);

            // CenterScrollListener snaps the carousel so an item settles in the center after a
            // fling.
            restaurantRecyclerView.addOnScrollListener(new CenterScrollListener());
            // Lets the pool keep up to 20 spare views of view type 0, so scrolling the carousel
            // back and forth can reuse views instead of inflating new ones.
            restaurantRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);

            // Stops any running map camera animation while the carousel scrolls, so a pending
            // camera move does not fight the user's scrolling; the null check covers scrolling
            // before the map is ready.
            MyDelegate delegate = new MyDelegate()
            {
                @Override
                public void execute(Object... params)
                {
                    if (mMap != null)
                    {
                        mMap.stopAnimation();
                    }
                }
            };
            restaurantRecyclerView.SetScrollingDelegate(delegate);
        }

        // If we have neither nearby nor favorite restaurants then show recommend restaurant button
        if (mLocalDatabaseMng.getRestaurantList().size() == 0 && mLocalDatabaseMng.getFavoriteRestaurant() == null)
        {
            if (!Utils.isWLA(this))
            {
                RelativeLayout layout = findViewById(R.id.layout_recommend_restaurant);
                layout.setVisibility(View.VISIBLE);
            }
        }


        mContentWebView = findViewById(R.id.web_view_content);
        WebSettings settings = mContentWebView.getSettings();
        // The ordering page needs JavaScript and DOM storage; the page's scripts reach native code
        // through the object added below.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);


        mRestaurantWebInterface = new RestaurantWebViewInterface(this);
        // Page scripts call into native code under the name restaurantNativeInterface; onDestroy
        // releases this interface through destroy().
        mContentWebView.addJavascriptInterface(mRestaurantWebInterface, "restaurantNativeInterface");
    }


    /**
     * Handles taps on map markers. The user's own marker has no tag, so it returns early;
     * restaurant markers carry the restaurant id as a Long tag. Returning false keeps the map's
     * default behavior of centering on the marker and showing its info window.
     */
    private GoogleMap.OnMarkerClickListener marker_OnClick = marker ->
    {
        if (marker.getTag() == null)
        {
            return false;
        }
        RestaurantDB restaurant = ClientLocalDatabaseMng.getInstance(RestaurantListActivity.this, false).getRestaurantById((Long)marker.getTag());
        if (restaurant == null)
        {
            return false;
        }
        // Marks the tapped pin green and turns the previous selection grey before the new
        // selection is stored.
        marker.setIcon(greenPinBitmap);
        selectedRestaurantMarker.setIcon(greyPinBitmap);
        ClientLocalDatabaseMng.getInstance(RestaurantListActivity.this, false).setSelectedRestaurant(restaurant);

        // In chain mode the map is redrawn around the new selection; in carousel mode the carousel
        // scrolls to the restaurant's position in the list instead.
        if (Utils.isWLA(RestaurantListActivity.this) && mLocalDatabaseMng.getRestaurantList().size() > 1)
        {
            locationChanged();
        }
        else
        {
            int index = mLocalDatabaseMng.getRestaurantList().indexOf(restaurant);

            restaurantRecyclerView.scrollToPosition(index);
        }

        return false;
    };

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // MarkerTitleAdapter supplies the views for the marker info windows that locationChanged
        // opens.
        mMap.setInfoWindowAdapter(new MarkerTitleAdapter (getLayoutInflater()));
        mMap.setOnMarkerClickListener(marker_OnClick);

        // Pin icons are created only here, so locationChanged must not run before this point.
        greyPinBitmap = BitmapDescriptorFactory.fromResource(R.drawable.pin_grey_48);
        greenPinBitmap = BitmapDescriptorFactory.fromResource(R.drawable.pin_green_48);
        redPinBitmap = BitmapDescriptorFactory.fromResource(R.drawable.pin_red_48);

        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int x_screenSize = screenSize.x;
        int y_screenSize = screenSize.y;

        // Horizontal padding is 40% of the screen width. For example, a width of 1080 gives 432
        // pixels on the left, top and right, and a height of 1920 gives 960 pixels at the bottom,
        // which keeps the markers in the visible upper middle of the map.
        int padding = (int)(x_screenSize / 2.5);
        mMap.setPadding(padding, padding, padding, y_screenSize /2);

        // Move Google logo to top right  of mapview
        moveGoogleLogoToTopRight(padding);

        // Starts at the user's location at zoom 13; locationChanged later animates to a view that
        // fits both pins.
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(LocationDataHandler.Companion.instance(this).getLocation(), 13.0F);
        mMap.moveCamera(center);

        // The favorite wins over the first nearby restaurant. If both are missing, the selection
        // is left as it was, and locationChanged then draws only the user's marker.
        RestaurantDB restaurant = null;
        if (mLocalDatabaseMng.getRestaurantList().size() > 0)
        {
            restaurant = mLocalDatabaseMng.getRestaurantList().get(0);
        }

        RestaurantDB favoriteRestaurant = mLocalDatabaseMng.getFavoriteRestaurant();

        if (favoriteRestaurant != null)
        {
            restaurant = favoriteRestaurant;
        }

        if (restaurant != null) // We should have at least one favorite or one nearby restaurant
            mLocalDatabaseMng.setSelectedRestaurant(restaurant);

        MyDelegate restaurantSelectedDelegate = new MyDelegate()
        {
            @Override
            public void execute(Object... args)
            {
                locationChanged();
            }
        };

        // create Events
        restaurantSelectedChangedEvent = new MyEvent(Event.RESTAURANT_SELECTED, restaurantSelectedDelegate);
        mEventMng.addEvent(restaurantSelectedChangedEvent);

        locationChanged();
    }

    @Override
    protected void onResume()
    {
        // Menu labels are set again on every resume, so a language picked in the languages screen
        // shows up when the user returns.
        setInitialStrings();
        super.onResume();

        // onCreate chose the chain list or the carousel; the list may have changed since then.
        if (mRecycleAdapter == null)
        {
            reloadWLChainRestaurants();
        }
        else
        {
            mRecycleAdapter.notifyDataSetChanged();
        }
    }

    /*****************************************   HANDLER ACTIVITY BACK***************************/
    @Override
    public void onBackPressed()
    {
        // While the ordering page is shown, back first walks its history and closes it only when
        // there is no page left to go back to.
        if (mContentWebView.getVisibility() == View.VISIBLE)
        {
            if (mContentWebView.canGoBack())
            {
                mContentWebView.goBack();
            }
            else
            {
                hideWebView();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    /*
        Favorites screen asked to open the selected restaurant
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FAVORITE_ACTIVITY_REQUEST && resultCode == FAVORITE_ACTIVITY_RESULT_GO_TO_RESTAURANT)
        {
            // Closes the drawer the favorites entry was opened from, then loads the selected
            // restaurant's ordering page without the reservation flag.
            mDrawerLayout.closeDrawer(mDrawerLeft);
            goToNextScreen(false);
        }
    }


    /**
     * Rebuilds the vertical chain list sorted by distance, nearest first, then sizes its scroll
     * view one second later, once the new rows have been laid out and report real heights.
     */
    private void reloadWLChainRestaurants()
    {
        Comparator<RestaurantDB> distanceComparator = (r1, r2) ->
        {
            // The difference is cast to int, so restaurants whose distances differ by less than 1
            // compare as equal and keep their relative order.
            return (int)(r1.distance - r2.distance);
        };

        ArrayList<RestaurantDB> sortedList = mLocalDatabaseMng.getRestaurantList();
        // Sorts the list object returned by the database manager in place rather than a separate
        // copy.
        Collections.sort(sortedList, distanceComparator);

        LinearLayout layout = findViewById(R.id.layout_wl_chain);
        // Removing the old rows first keeps repeated resumes from adding duplicates.
        layout.removeAllViews();
        for (RestaurantDB restaurant : sortedList)
        {
            WLChainRestaurantItemView view = new WLChainRestaurantItemView(RestaurantListActivity.this);
            view.setRestaurant(restaurant);
            layout.addView(view);
        }

        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // View sizes must be read and changed on the UI thread, while the TimerTask runs
                // on the timer's own thread.
                runOnUiThread(() ->
                {
                            View viewShadow = findViewById(R.id.view_wl_shadow);
                            TextView textView = findViewById(R.id.text_view_locations_by_distance);
                            View viewSeparator = findViewById(R.id.view_wl_separator);

                            // Calc view height
                            int rootHeight = getWindow().findViewById(android.R.id.content).getHeight();
                            int shadowHeight = viewShadow.getHeight();
                            int textViewHeight = textView.getHeight();
                            int separatorHeight = viewSeparator.getHeight();
                            int viewHeight = layout.getHeight();
                            int finalHeight = viewHeight;
                            ScrollView scrollView = findViewById(R.id.scroll_view_wl_chain);
                            // The list may take at most half the window minus the header views.
                            // For example, a root of 1800 with a shadow of 20, a title of 60 and a
                            // separator of 2 gives 900 - 82 = 818; a list 1200 pixels tall is
                            // clamped to 818 and scrolls, while a 500-pixel list keeps its height.
                            int maxHeight = rootHeight / 2 - shadowHeight - textViewHeight - separatorHeight;
                            if (finalHeight >= maxHeight)
                            {
                                finalHeight = maxHeight;
                            }

                            scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    finalHeight));

                        });
                // The one task has run: the timer's thread ends
                timer.cancel();
            }
        }, 1000);
    }


    /**
     * Redraws the whole map: the user's red pin, a green pin for the selected restaurant and a pin
     * for every other restaurant, then animates the camera to fit the user and the selection. It
     * needs mMap and the pin icons from onMapReady.
     */
    private void locationChanged()
    {
        runOnUiThread(() ->
                {
                        // Clearing first removes all old markers, so no stale pins remain and
                        // earlier Marker references no longer point to pins on the map.
                        mMap.clear();
                        String title = mResMng.getString(R.string.screen_restaurant_list_you_are_here,"screen_restaurant_list_you_are_here");

                        LatLng location = LocationDataHandler.Companion.instance(this).getLocation();
                        Marker red_marker = mMap.addMarker(new MarkerOptions()
                                .icon(redPinBitmap)
                                .position(location)
                                .title(title)
                                .visible(true));

                        ClientLocalDatabaseMng dbMng = ClientLocalDatabaseMng.getInstance(RestaurantListActivity.this, false);
                        RestaurantDB selectedRestaurant = dbMng.getSelectedRestaurant();
                        // With no selection, only the user's pin is drawn and the camera is not
                        // moved.
                        if (selectedRestaurant == null)
                        {
                            return;
                        }

                        // Coordinates are stored as strings; a value that is not a number makes
                        // parseDouble throw a NumberFormatException.
                        double lat = Double.parseDouble(selectedRestaurant.latitude);
                        double lng = Double.parseDouble(selectedRestaurant.longitude);
                        location = new LatLng(lat, lng);

                        selectedRestaurantMarker = mMap.addMarker(new MarkerOptions()
                                .icon(greenPinBitmap)
                                .position(location)
                                .title(selectedRestaurant.name)
                                .visible(true));
                        // The id tag is what marker_OnClick uses to look the restaurant up again.
                        selectedRestaurantMarker.setTag(selectedRestaurant.id);


                        // Both info windows are requested, but the map shows one info window at a
                        // time, so the selected restaurant's window, opened last, is the one left
                        // visible.
                        red_marker.showInfoWindow();
                        selectedRestaurantMarker.showInfoWindow();


                        LatLngBounds bounds;
                        LatLngBounds.Builder bld = new LatLngBounds.Builder();
                        List<Marker> markers = new ArrayList<Marker>();
                        markers.add(red_marker);
                        markers.add(selectedRestaurantMarker);
                        for (Marker m : markers)
                        {
                            bld.include(m.getPosition());
                        }

                        // Zoom out to show markers
                        bounds = bld.build();
                        Display display = getWindowManager().getDefaultDisplay();
                        Point screenSize = new Point();
                        display.getSize(screenSize);
                        // Fits the two pins into a box the size of the screen with no extra
                        // padding; the map padding set in onMapReady still applies, so the pins
                        // land in the unpadded area.
                        CameraUpdate center = CameraUpdateFactory.newLatLngBounds(bounds, screenSize.x, screenSize.y, 0);
                        mMap.animateCamera(center, 300, null);

                        int count = dbMng.getRestaurantList().size();
                        RestaurantDB restaurant;

                        for (int i = 0; i < count; i++)
                        {
                            restaurant = dbMng.getRestaurantList().get(i);
                            lat = Double.parseDouble(restaurant.latitude);
                            lng = Double.parseDouble(restaurant.longitude);
                            location = new LatLng(lat, lng);

                            // Restaurants are matched by uid, so the selected one is not drawn a
                            // second time in grey.
                            if (!selectedRestaurant.uid.contentEquals(restaurant.uid))
                            {
                                // Add restaurants markers to map
                                MarkerOptions marker = new MarkerOptions()
                                        .title(restaurant.name)
                                        .position(location);


                                // In chain mode every restaurant pin is green; otherwise
                                // unselected restaurants are grey.
                                if (Utils.isWLA(this) && mLocalDatabaseMng.getRestaurantList().size() > 1)
                                {
                                    marker.icon(greenPinBitmap);
                                }
                                else
                                {
                                    marker.icon(greyPinBitmap);
                                }

                                mMap.addMarker(marker).setTag(restaurant.id);
                            }
                        }
                });
    }

    /*
     Initialize left drawer and add methods
     */
    private void configureDrawer()
    {
        // Sets up the drawer so that the main content slides right along with the drawer while the
        // menu content glides in from an offset.
        mDrawerLayout = findViewById(R.id.drawer_layout_restaurant_list);
        mDrawerLeft = findViewById(R.id.left_drawer_restaurant_list);
        final RelativeLayout mainLayout = findViewById(R.id.layout_main_restaurant_list);
        final LinearLayout leftDrawerLayoutContent = findViewById(R.id.left_drawer_content_restaurant_list);

        // Touches on the main layout are discarded while another visible window covers it.
        mainLayout.setFilterTouchesWhenObscured(true);

        // Relayouts reset the main layout's left edge, so the last slide position is applied
        // again; without this the content would jump back while the drawer is open.
        mDrawerLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                                                        mainLayout.setLeft(mDrawerLayoutMain_Left));

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                if (drawerView == mDrawerLeft)
                {
                    // For a drawer 300 pixels wide at slideOffset 0.5, the content moves to left
                    // 150 and the menu content sits at 225 × 0.5 = 112; when fully open, the menu
                    // content reaches 0 and the main content reaches 300.
                    float moveFactor = (mDrawerLeft.getWidth() * slideOffset);
                    int contentLeftOffset = (int)(mDrawerLeft.getWidth() * 0.75);

                    mDrawerLayoutMain_Left = (int) moveFactor;

                    mainLayout.setLeft(mDrawerLayoutMain_Left);
                    leftDrawerLayoutContent.setLeft((int) (contentLeftOffset * (1- slideOffset)));
                }
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {

            }

            @Override
            public void onDrawerClosed(View drawerView)
            {

            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });
    }

    public void button_settings_onClick(View view)
    {
        mDrawerLayout.openDrawer(mDrawerLeft);
    }

    public void button_filter_onClick(View view)
    {
        FilterDialog dlg = new FilterDialog(RestaurantListActivity.this);
        dlg.show();
    }

    /**
     * Wires up the drawer menu entries: each one starts its screen and closes the drawer, and Home
     * only closes it.
     */
    public void setOnClickListeners()
    {
        LinearLayout layoutHome = findViewById(R.id.layout_settings_home);
        LinearLayout layoutProfile = findViewById(R.id.layout_settings_profile);
        LinearLayout layoutAddress = findViewById(R.id.layout_settings_address);
        LinearLayout layoutFavorite = findViewById(R.id.layout_settings_favorite);
        LinearLayout layoutLanguage = findViewById(R.id.layout_settings_languages);
        LinearLayout layoutFeedback = findViewById(R.id.layout_settings_feedback);
        LinearLayout layoutTerms = findViewById(R.id.layout_settings_terms);
        LinearLayout layoutAbout = findViewById(R.id.layout_settings_about);
        LinearLayout layoutPrivacy = findViewById(R.id.layout_settings_privacy);

        layoutHome.setOnClickListener(view -> mDrawerLayout.closeDrawer(mDrawerLeft));

        layoutProfile.setOnClickListener(view ->
        {
            Intent intent = new Intent(RestaurantListActivity.this, ProfileWebViewActivity.class);
            startActivity(intent);

            mDrawerLayout.closeDrawer(mDrawerLeft);
        });

        layoutAddress.setOnClickListener(view ->
        {
            Intent intent = new Intent(RestaurantListActivity.this, AddressWebViewActivity.class);
            startActivity(intent);

            mDrawerLayout.closeDrawer(mDrawerLeft);
        });

        // The branded build hides the favorites and feedback entries and gives them no click
        // handler.
        if (Utils.isWLA(this))
        {
            layoutFavorite.setVisibility(View.GONE);
        }
        else
        {
            layoutFavorite.setOnClickListener(view ->
            {
                Intent intent = new Intent(RestaurantListActivity.this, FavoriteActivity.class);
                // Started for a result so that onActivityResult can open a restaurant the user
                // picked there.
                startActivityForResult(intent, FAVORITE_ACTIVITY_REQUEST);

                mDrawerLayout.closeDrawer(mDrawerLeft);
            });
        }

        layoutLanguage.setOnClickListener(view ->
        {
            Intent intent = new Intent(RestaurantListActivity.this, LanguagesActivity.class);
            startActivity(intent);

            mDrawerLayout.closeDrawer(mDrawerLeft);
        });

        if (Utils.isWLA(this))
        {
            layoutFeedback.setVisibility(View.GONE);
        }
        else
        {
            layoutFeedback.setOnClickListener(view ->
            {
                Intent intent = new Intent(RestaurantListActivity.this, FeedbackActivity.class);
                startActivity(intent);

                mDrawerLayout.closeDrawer(mDrawerLeft);
            });
        }

        layoutTerms.setOnClickListener(view ->
        {
            Intent intent = new Intent(RestaurantListActivity.this, TermsWebViewActivity.class);
            startActivity(intent);

            mDrawerLayout.closeDrawer(mDrawerLeft);
        });

        layoutAbout.setOnClickListener(view ->
        {
            Intent intent = new Intent(RestaurantListActivity.this, AboutActivity.class);
            startActivity(intent);

            mDrawerLayout.closeDrawer(mDrawerLeft);
        });

        layoutPrivacy.setOnClickListener(view ->
        {
            Intent intent = new Intent(RestaurantListActivity.this, PrivacyWebViewActivity.class);
            startActivity(intent);

            mDrawerLayout.closeDrawer(mDrawerLeft);
        });
    }

    /**
     * Builds the ordering URL for the selected restaurant and starts loading it while a sliding
     * loader with a spinning circle covers the screen; a selected restaurant must exist, or
     * reading orderingUrl throws.
     */
    public void goToNextScreen(boolean reservation)
    {
        boolean isWLA = Utils.isWLA(RestaurantListActivity.this);
        // The branded build identifies itself with source android_branded and branded=true; other
        // builds send android and false.
        String sourceType = isWLA ? "android_branded" : "android";

        // Get Selected language tag
        String languageTag = mResMng.getSelectedLanguageCode();

        StringBuilder url = new StringBuilder(mLocalDatabaseMng.getSelectedRestaurant().orderingUrl);
        // Parameters are appended with "&", so the stored orderingUrl must already contain a query
        // part. For example, an English branded build adds &language_code=en ...
        // &source=android_branded&branded=true&client_version=... to it.
        url.append("&language_code=").append(languageTag).append("&client=brivolio&client_platform=android&source=")
                .append(sourceType).append("&branded=").append(isWLA).append("&client_version=").append(Utils.getAppVersion(this));

        if (reservation)
        {
            url.append("&reservation=true");
        }

        mContentWebView.loadUrl(url.toString());

        ImageView image = findViewById(R.id.progress_circle);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_indeterminate_anim);
        // The spinner repeats until showWebView clears its animation.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        image.startAnimation(rotateAnimation);

        RelativeLayout webLoaderLayout = findViewById(R.id.layout_web_loader);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.screen_next_to_left);
        webLoaderLayout.startAnimation(animation);
        webLoaderLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the drawer labels and the chain list title with localized text from mResMng, passing
     * the resource name as the second argument.
     */
    private void setInitialStrings()
    {
        TextView textView = findViewById(R.id.text_view_settings_home);
        TextView textView_Profile = findViewById(R.id.text_view_settings_profile);
        TextView textView_Address = findViewById(R.id.text_view_settings_address);
        TextView textView_Favorite = findViewById(R.id.text_view_settings_favorite);
        TextView textView_Other = findViewById(R.id.text_view_settings_other);
        TextView textView_Language = findViewById(R.id.text_view_settings_languages);
        TextView textView_Feedback = findViewById(R.id.text_view_settings_feedback);
        TextView textView_Terms = findViewById(R.id.text_view_settings_terms);
        TextView textView_About = findViewById(R.id.text_view_settings_about);
        TextView textView_Privacy = findViewById(R.id.text_view_settings_privacy);
        TextView textView_LocationsByDistance = findViewById(R.id.text_view_locations_by_distance);

        textView_Profile.setText(mResMng.getString(R.string.left_drawer_menu_profile,"left_drawer_menu_profile"));
        textView_Address.setText(mResMng.getString(R.string.left_drawer_menu_address,"left_drawer_menu_address"));
        textView_Favorite.setText(mResMng.getString(R.string.left_drawer_menu_favorite,"left_drawer_menu_favorite"));
        textView_Other.setText(mResMng.getString(R.string.left_drawer_menu_other,"left_drawer_menu_other"));
        textView_Language.setText(mResMng.getString(R.string.left_drawer_menu_languages,"left_drawer_menu_languages"));
        textView_Feedback.setText(mResMng.getString(R.string.left_drawer_menu_feedback,"left_drawer_menu_feedback"));
        textView_Terms.setText(mResMng.getString(R.string.left_drawer_menu_terms,"left_drawer_menu_terms"));
        textView_About.setText(mResMng.getString(R.string.left_drawer_menu_about,"left_drawer_menu_about"));
        textView_Privacy.setText(mResMng.getString(R.string.left_drawer_menu_privacy,"left_drawer_menu_privacy"));
        textView_LocationsByDistance.setText(mResMng.getString(R.string.screen_restaurant_list_locations_by_distance,"screen_restaurant_list_locations_by_distance"));
        textView.setText(mResMng.getString(R.string.left_drawer_menu_home,"left_drawer_menu_home"));
    }

    /**
     * Ends the loading phase started by goToNextScreen: it fires NAVIGATE_TO_RESTAURANT_VIEW,
     * stops the spinner, removes the loader and shows the page. It runs through runOnUiThread so
     * it can be called from any thread.
     */
    public void showWebView()
    {
        runOnUiThread(() ->
        {
            EventMng.getInstance().fireEvent(Event.NAVIGATE_TO_RESTAURANT_VIEW);

            RelativeLayout webLoaderLayout = findViewById(R.id.layout_web_loader);

            ImageView image = findViewById(R.id.progress_circle);
            image.clearAnimation();

            webLoaderLayout.setVisibility(View.GONE);
            mContentWebView.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Slides the page out to the right and only makes it invisible when the animation ends, so the
     * slide stays visible until it finishes.
     */
    public void hideWebView()
    {
        runOnUiThread(() ->
        {
            Animation animation = AnimationUtils.loadAnimation(RestaurantListActivity.this, R.anim.screen_current_to_right);
            mContentWebView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mContentWebView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
        });
    }

    // Ask user for permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS)
        {
            // Only a grant of the first requested permission triggers the call; a denial or an
            // empty result array does nothing.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                mRestaurantWebInterface.callNow();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Moves the Google logo out of the padded map area into the top right corner, using the same
     * padding that onMapReady applied.
     */
    private void moveGoogleLogoToTopRight(int padding)
    {
        // Move Google logo to top right  of mapview

        // Get Google entity
        View googleView = findViewById(R.id.map_restaurant_list_info).findViewWithTag("GoogleWatermark");

        // New layout params for the Google entity
        RelativeLayout.LayoutParams googleLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout googleContent = (RelativeLayout) googleView.getParent();
        // Without turning off clipping, the negative margins below would push the logo into the
        // padding, where it would be cut off.
        googleContent.setClipToPadding(false);

        // Add rule to display Google logo at top right
        googleLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        googleLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
        googleLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Shift the logo out of the map padding
        googleLayout.setMargins(0, -padding, -padding, 0);
        googleView.setLayoutParams(googleLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Releases the JavaScript interface and unregisters the selection event so the event
        // manager keeps no delegate that would redraw a destroyed screen's map.
        mRestaurantWebInterface.destroy();
        mEventMng.removeEvent(restaurantSelectedChangedEvent);
        super.onDestroy();
    }
}
