/*
 * Renders one chain-restaurant row in a list: it fills in the address and an open, preorder or
 * closed status badge, and turns taps into navigation. Every navigating tap first stores the
 * tapped restaurant as the selected one in ClientLocalDatabaseMng, then calls goToNextScreen on
 * the hosting RestaurantListActivity. Tapping the row fires NAVIGATE_TO_RESTAURANT_VIEW, then
 * either slides in a button bar or jumps straight to a flow. The bar hides itself after three
 * seconds through a Timer whose task posts back to the UI thread. The row's own click listener
 * exists only after setRestaurantData has run, and the context must be a RestaurantListActivity or
 * the casts throw.
 */
package com.brivolio.qibilivraison.views

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.brivolio.qibilivraison.ClientLocalDatabaseMng
import com.brivolio.qibilivraison.R
import com.brivolio.qibilivraison.RestaurantStatusList
import com.brivolio.qibilivraison.events.Event
import com.brivolio.qibilivraison.events.EventMng
import com.brivolio.qibilivraison.page.RestaurantListActivity
import com.brivolio.qibilivraison.restaurant.RestaurantDB

import java.util.Timer
import java.util.TimerTask

class WLChainRestaurantItemView
constructor(context: Context)
    : BaseRestaurantView(context, R.layout.wl_chain_restaurant_view) {

    // Looked up once at construction, unlike the overridden views below, whose getters search the
    // layout again on every access.
    private val addressTextView: TextView = restaurantFindViewById(R.id.text_view_address)

    init {
        // Both button listeners do nothing until a restaurant is bound; the menu button passes
        // false to goToNextScreen and the table reservation button passes true, the same flags the
        // row tap uses.
        seeMenuTextView.setOnClickListener {
            val restaurantDB = restaurant ?: return@setOnClickListener

            val clientLocalDb = ClientLocalDatabaseMng.getInstance(context, false)
            clientLocalDb.selectedRestaurant = restaurantDB

            val restListActivity = context as RestaurantListActivity
            restListActivity.goToNextScreen(false)
        }

        tableReservationTextView.setOnClickListener {
            val restaurantDB = restaurant ?: return@setOnClickListener

            val clientLocalDb = ClientLocalDatabaseMng.getInstance(context, false)
            clientLocalDb.selectedRestaurant = restaurantDB

            val restListActivity = context as RestaurantListActivity
            restListActivity.goToNextScreen(true)
        }
    }

    // No backing field: each read calls restaurantFindViewById, which is why the init block above
    // can already reach these views.
    override val seeMenuTextView: TextView get() = restaurantFindViewById(R.id.text_view_see_menu)

    override val nameTextView: TextView get() = restaurantFindViewById(R.id.text_view_name)

    override val distanceTextView: TextView get() = restaurantFindViewById(R.id.text_view_distance)

    override val pickupImageView: ImageView get() = restaurantFindViewById(R.id.image_view_pickup)

    override val reservationImageView: ImageView get() = restaurantFindViewById(R.id.image_view_reservation)

    override val deliveryImageView: ImageView get() = restaurantFindViewById(R.id.image_view_delivery)

    override val preserveImageView: ImageView get() = restaurantFindViewById(R.id.image_view_preserve)

    override val tableReservationTextView: TextView get() = restaurantFindViewById(R.id.text_view_table_reservation)

    // Reset to false on every bind and set to true when the row is tapped.
    private var showButtonsForThis: Boolean? = null

    override fun setRestaurantData(restaurantDB: RestaurantDB) {
        super.setRestaurantData(restaurantDB)

        val statusTextView: TextView = restaurantFindViewById(R.id.text_view_restaurant_offline)

        addressTextView.text = restaurantDB.city + ", " + restaurantDB.street

        // A restaurant with no status entry is shown exactly like a closed one, with the red
        // badge.
        val restaurantStatus = RestaurantStatusList.getInstance(context).getRestaurantStatus(restaurantDB.id)
        if (restaurantStatus != null) {
            val hasDelivery = restaurantDB.hasDelivery
            val hasPickup = restaurantDB.hasPickup
            // When not open, hasOrderLater decides the badge: a restaurant that is closed but has
            // hasOrderLater true shows the yellow preorder badge instead of the red closed one.
            if (restaurantStatus.isOpen(hasDelivery, hasPickup)) {
                statusTextView.text = resourceManager.getString(R.string.screen_restaurant_page_open,
                        "screen_restaurant_page_open")
                statusTextView.setBackgroundResource(R.drawable.status_shape_green)
            } else {
                if (restaurantDB.hasOrderLater) {
                    statusTextView.text = resourceManager.getString(R.string.screen_restaurant_page_preorder,
                            "screen_restaurant_page_preorder")
                    statusTextView.setBackgroundResource(R.drawable.status_shape_yellow)
                } else {
                    statusTextView.text = resourceManager.getString(R.string.screen_restaurant_page_closed,
                            "screen_restaurant_page_closed")
                    statusTextView.setBackgroundResource(R.drawable.button_shape_red)
                }
            }
        } else {
            statusTextView.text = resourceManager.getString(R.string.screen_restaurant_page_closed,
                    "screen_restaurant_page_closed")
            statusTextView.setBackgroundResource(R.drawable.button_shape_red)
        }

        showButtonsForThis = false
        // Set again on every bind, replacing the previous listener, so the lambda always captures
        // the latest restaurantDB.
        this.setOnClickListener(View.OnClickListener {

            showButtonsForThis = true

            EventMng.getInstance().fireEvent(Event.NAVIGATE_TO_RESTAURANT_VIEW)

            // The first branch shows the choice bar only when both kinds of service exist. For
            // example, with hasPickupOrDelivery false and hasTableReservation true the row goes
            // straight to goToNextScreen(true); with neither flag set it falls to the menu flow
            // with false.
            if (hasPickupOrDelivery && hasTableReservation) {
                showMenuButton()
                // hide the buttons again after 3 seconds
                val timer = Timer()
                // TimerTask.run executes on the Timer's background thread, so the view change is
                // posted through runOnUiThread, which needs the context to be an Activity.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        (context as Activity).runOnUiThread {
                            hideMenuButton()
                        }
                        // The one task has run: the timer's thread ends
                        timer.cancel()
                    }
                }, 3000)
            } else if (hasTableReservation) {
                val clientLocalDb = ClientLocalDatabaseMng.getInstance(context, false)
                clientLocalDb.selectedRestaurant = restaurantDB

                val restListActivity = context as RestaurantListActivity
                restListActivity.goToNextScreen(true)
            } else {
                val clientLocalDb = ClientLocalDatabaseMng.getInstance(context, false)
                clientLocalDb.selectedRestaurant = restaurantDB

                val restListActivity = context as RestaurantListActivity
                restListActivity.goToNextScreen(false)
            }
        })
    }

    override fun hideMenuButton() {
        val layoutButtons: LinearLayout = restaurantFindViewById(R.id.layout_buttons)
        // Skips the slide-out when the bar is already gone, so repeated hides do not replay the
        // animation.
        if (layoutButtons.visibility == View.VISIBLE) {
            layoutButtons.startAnimation(AnimationUtils.loadAnimation(context, R.anim.screen_current_to_left))
            layoutButtons.visibility = View.GONE
        }
    }

    override fun showMenuButton() {
        val layoutButtons: LinearLayout = restaurantFindViewById(R.id.layout_buttons)
        val mainFrame: LinearLayout = restaurantFindViewById(R.id.layout_main_wl)
        // Sizes the button bar to the main frame's current width and height so it covers the row;
        // these are only non-zero once the frame has been laid out.
        val rlParam = RelativeLayout.LayoutParams(mainFrame.width, mainFrame.height)
        layoutButtons.setLayoutParams(rlParam)

        layoutButtons.visibility = View.VISIBLE
        layoutButtons.startAnimation(AnimationUtils.loadAnimation(context, R.anim.screen_next_to_right))
    }
}
