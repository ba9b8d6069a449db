/*
 * Shows one restaurant as a large list card: a status badge, cuisine, an in-review label and a
 * teaser background that Glide loads and that is cached for one restaurant id. setRestaurantData
 * binds the data and cancels any pending reveal. showMenuButton waits 500 ms on a Timer, stores
 * the restaurant as selected, then on the UI thread builds a blurred strip from a screenshot of
 * the view, slides up the bottom action layout and fires RESTAURANT_SELECTED. hideMenuButton
 * cancels that wait and hides the layout. The two action buttons disable mLayoutSeeMenu before
 * navigating, and the NAVIGATE_TO_RESTAURANT_VIEW event enables it again; the context must be a
 * RestaurantListActivity.
 */
package com.brivolio.qibilivraison.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.util.Pair

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brivolio.qibilivraison.BlurBuilder
import com.brivolio.qibilivraison.ClientLocalDatabaseMng
import com.brivolio.qibilivraison.MyDelegate
import com.brivolio.qibilivraison.R
import com.brivolio.qibilivraison.RestaurantStatusList
import com.brivolio.qibilivraison.Utils
import com.brivolio.qibilivraison.events.Event
import com.brivolio.qibilivraison.events.EventMng
import com.brivolio.qibilivraison.events.MyEvent
import com.brivolio.qibilivraison.page.RestaurantListActivity
import com.brivolio.qibilivraison.restaurant.RestaurantDB

import java.util.Timer
import java.util.TimerTask

class RestaurantItemView(context: Context) : BaseRestaurantView(context, R.layout.restaurant_big_layout) {

    /**
     * Set while a reveal is scheduled or has run. showMenuButton schedules only when this is null,
     * so repeated calls stay single. It is cleared only by hideMenuButton and setRestaurantData.
     */
    private var mTimer: Timer? = null
    private val inReviewTextView: TextView = restaurantFindViewById(R.id.text_view_in_review)
    /**
     * Built by the first reveal that gets a screenshot, then reused by later reveals, including
     * after setRestaurantData binds another restaurant.
     */
    var mBlurredImage : Bitmap? = null
    val mBlurredImageView: ImageView = restaurantFindViewById(R.id.image_view_blurred)
    val mBottomLayout: RelativeLayout = restaurantFindViewById(R.id.layout_bottom_action)
    val mLayoutSeeMenu: RelativeLayout = restaurantFindViewById(R.id.layout_see_menu)

    // Actual components in the 'big restaurant view' from the scrolled restaurant view
    private val cuisineTextView: TextView = restaurantFindViewById(R.id.text_view_cuisine)
    private val offlineTextView: TextView = restaurantFindViewById(R.id.text_view_restaurant_offline)
    private val rightStatusSeparator = restaurantFindViewById<View>(R.id.view_status_right_separator)
    private val favImageView: ImageView = restaurantFindViewById(R.id.image_view_favorite_icon)
    private val statusLayout: LinearLayout = restaurantFindViewById(R.id.layout_restaurant_status)
    private val layoutMain: RelativeLayout = restaurantFindViewById(R.id.layout_big_main)

    private lateinit var mNavigateToRestaurantView: MyEvent

    /**
     * Holds the restaurant id and the teaser drawable loaded for it, so rebinding the same id
     * skips Glide.
     */
    private var backgroundDrawable: Pair<Long, Drawable>? = null

    init {
        seeMenuTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Disabling here blocks a second navigation until the navigation event enables the
                // layout again.
                mLayoutSeeMenu.isEnabled = false
                (context as RestaurantListActivity).goToNextScreen(false)
            }
        })
        tableReservationTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mLayoutSeeMenu.isEnabled = false
                (context as RestaurantListActivity).goToNextScreen(true)
            }
        })

        // Re-enable the 'see menu' button once the restaurant view is navigated to
        val delegate: MyDelegate = object : MyDelegate {
            // The parameters are ignored. The change is posted with runOnUiThread because the
            // event may be fired from another thread.
            override fun execute(vararg param: Any) {
                val activity = context as RestaurantListActivity
                activity.runOnUiThread {
                    mLayoutSeeMenu.isEnabled = true
                }
            }
        }
        // This same instance is added on attach and removed on detach, so removal matches what was
        // registered.
        mNavigateToRestaurantView = MyEvent(Event.NAVIGATE_TO_RESTAURANT_VIEW, delegate)
    }

    // The listener is registered only while the view is attached, so recycled or destroyed views
    // neither stay referenced nor run it.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventMng.getInstance().addEvent(mNavigateToRestaurantView)
    }

    override fun onDetachedFromWindow() {
        EventMng.getInstance().removeEvent(mNavigateToRestaurantView)
        super.onDetachedFromWindow()
    }

    /**
     * These getters call restaurantFindViewById on every access and keep nothing cached.
     */
    override val seeMenuTextView: TextView get() = restaurantFindViewById(R.id.text_view_see_menu)
    override val tableReservationTextView: TextView get() = restaurantFindViewById(R.id.text_view_table_reservation)
    override val nameTextView: TextView get() = restaurantFindViewById(R.id.text_view_restaurant_name)
    override val distanceTextView: TextView get() = restaurantFindViewById(R.id.text_view_distance)
    override val pickupImageView: ImageView get() = restaurantFindViewById(R.id.image_view_pickup)
    override val reservationImageView: ImageView get() = restaurantFindViewById(R.id.image_view_reservation)
    override val preserveImageView: ImageView get() = restaurantFindViewById(R.id.image_view_preserve)
    override val deliveryImageView: ImageView get() = restaurantFindViewById(R.id.image_view_delivery)

    /**
     * Cancelling the timer drops a reveal that has not run yet. Setting it to null lets the next
     * showMenuButton schedule again.
     */
    override fun hideMenuButton() {
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
        if (mBottomLayout.visibility == View.VISIBLE) {
            mBottomLayout.visibility = View.INVISIBLE
        }
    }

    override fun showMenuButton() {
        val restaurant = this.restaurant
        if (restaurant != null) {
            val task = object : TimerTask() {
                override fun run() {
                    // This line runs on the Timer's background thread, before the UI work is
                    // posted.
                    ClientLocalDatabaseMng.getInstance(context, false).selectedRestaurant = restaurant
                    (context as RestaurantListActivity).runOnUiThread(Runnable {
                        // The see-menu text is enabled here only if an earlier reveal already left
                        // the bottom layout visible.
                        if (mBottomLayout.visibility == View.VISIBLE) {
                            seeMenuTextView.visibility = View.VISIBLE
                            mLayoutSeeMenu.isEnabled = true
                        }

                        if (mBlurredImage == null) {
                            var bm : Bitmap? = BlurBuilder.getScreenshot(this@RestaurantItemView)
                            if (bm != null) {
                                // Crops the bottom band of the screenshot to the blurred view's
                                // size, starting at x = 0. For example, a 1080x600 screenshot with
                                // a 1080x150 view keeps rows 450 to 599.
                                bm = Bitmap.createBitmap(bm, 0, bm.height - mBlurredImageView.height, mBlurredImageView.width, mBlurredImageView.height)
                                // Takes a 4-pixel column centred on the crop. With a width of 1080
                                // that is columns 538 to 541, over the full height.
                                val midPlate = Bitmap.createBitmap(bm, mBlurredImageView.width /2 - 2, 0, 4, mBlurredImageView.height)
                                mBlurredImage = BlurBuilder.blur(context, bm)
                                // Draw the unblurred middle strip back over the blurred image
                                if (hasTableReservation == hasPickupOrDelivery) {
                                    // drawBitmap maps the whole strip onto a 4-pixel-wide
                                    // rectangle centred on the blurred bitmap. If the blur keeps
                                    // the crop's size, the strip is drawn unscaled.
                                    Canvas(mBlurredImage!!).drawBitmap(midPlate, Rect(0, 0, midPlate.width, midPlate.height),  Rect(mBlurredImage!!.width/2 - 2, 0, mBlurredImage!!.width /2 + 2, mBlurredImage!!.height), null)
                                }
                                mBlurredImageView.background = BitmapDrawable(context.resources, mBlurredImage)
                            }
                        }
                        // Without a screenshot nothing is shown and no event fires. A later reveal
                        // can try again once hideMenuButton or setRestaurantData has cleared the
                        // timer.
                        if (mBlurredImage == null) {
                            return@Runnable
                        }

                        // The 250 ms duration replaces whatever duration the animation resource
                        // sets.
                        val anim = AnimationUtils.loadAnimation(context, R.anim.in_from_below)
                        anim.duration = 250
                        mBottomLayout.startAnimation(anim)
                        mBottomLayout.visibility = View.VISIBLE

                        // Fired only after the bottom layout has been made visible.
                        EventMng.getInstance().fireEvent(Event.RESTAURANT_SELECTED)
                    })
                }
            }

            // The 500 ms delay lets a call to hideMenuButton or setRestaurantData cancel the
            // reveal before it runs.
            if (mTimer == null) {
                mTimer = Timer()
                mTimer!!.schedule(task, 500)
            }
        }
    }

    override fun setRestaurantData(restaurantDB: RestaurantDB) {
        super.setRestaurantData(restaurantDB)
        // Cancels a task still scheduled for the previous restaurant.
        mTimer?.cancel()
        mTimer = null
        cuisineTextView.text = restaurantDB.cuisines
        // This text is set on every bind. Only its visibility depends on the restaurant, further
        // down.
        inReviewTextView.text = resourceManager.getString(R.string.screen_restaurant_page_review, "screen_restaurant_page_review")
        // Open/Closed status
        val restaurantStatus = RestaurantStatusList.getInstance(context).getRestaurantStatus(restaurantDB.id)
        if (restaurantStatus != null) {
            // Opening state depends on which of delivery and pickup the restaurant offers.
            val isRestaurantOpen = restaurantStatus.isOpen(restaurantDB.hasDelivery, restaurantDB.hasPickup)
            val curFavorite = ClientLocalDatabaseMng.getInstance(context, false).favoriteRestaurant
            // The favourite is matched by uid, not id. With no stored favourite, nothing counts as
            // a favourite.
            val isFavorite = curFavorite != null && curFavorite.uid.contentEquals(restaurantDB.uid)
            // Because the view is reused across restaurants, these defaults are reset before the
            // branches below. Otherwise the favourite layout or the red text from an earlier bind
            // would remain.
            rightStatusSeparator.visibility = View.VISIBLE
            favImageView.visibility = View.GONE
            offlineTextView.setTextColor(Color.WHITE)
            // The first match wins: favourite, then in review (unless Utils.isWLA), then open,
            // then order later, then closed. For example, a favourite restaurant that is closed
            // still shows the favourite badge.
            if (isFavorite) {
                rightStatusSeparator.visibility = View.GONE
                favImageView.visibility = View.VISIBLE
                offlineTextView.text = resourceManager.getString(R.string.screen_restaurant_page_favorite, "screen_restaurant_page_favorite")
                statusLayout.setBackgroundResource(R.drawable.status_shape_favorite)
            } else if (restaurantDB.isInReview() && !Utils.isWLA(context)) {
                statusLayout.setBackgroundResource(R.drawable.status_shape_review_red)
                offlineTextView.text = resourceManager.getString(R.string.screen_restaurant_page_review, "screen_restaurant_page_review")
                offlineTextView.setTextColor(resources.getColor(R.color.status_red, context.theme))
            } else if (isRestaurantOpen) {
                offlineTextView.text = resourceManager.getString(R.string.screen_restaurant_page_open, "screen_restaurant_page_open")
                statusLayout.setBackgroundResource(R.drawable.status_shape_green)
            } else if (restaurantDB.hasOrderLater) {
                statusLayout.setBackgroundResource(R.drawable.status_shape_yellow)
                offlineTextView.text = resourceManager.getString(R.string.screen_restaurant_page_preorder, "screen_restaurant_page_preorder")
            } else {
                statusLayout.setBackgroundResource(R.drawable.button_shape_red)
                offlineTextView.text = resourceManager.getString(R.string.screen_restaurant_page_closed, "screen_restaurant_page_closed")
            }
        } else {
            statusLayout.setBackgroundResource(R.drawable.button_shape_red)
            offlineTextView.text = resourceManager.getString(R.string.screen_restaurant_page_closed, "screen_restaurant_page_closed")
        }
        // in Review text
        if (restaurantDB.isInReview()  && !Utils.isWLA(context)) {
            inReviewTextView.visibility = View.VISIBLE
        } else {
            inReviewTextView.visibility = View.INVISIBLE
        }

        // Set background picture
        // The cache holds one entry, for the last restaurant id whose image loaded. If the id
        // matches, the cached drawable is reused and Glide is skipped.
        if (backgroundDrawable != null && backgroundDrawable!!.first != null
            && backgroundDrawable!!.first == restaurantDB.id) {
            layoutMain.background = backgroundDrawable!!.second
            return
        }
        // The URL joins restaurantDB.cdn with the "native_teaser" entry of the picture map.
        // Glide.with(this) ties the request to this view.
        Glide.with(this)
            .load(restaurantDB.cdn + restaurantDB.getPicturesUrlHash(context)["native_teaser"])
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(object : CustomTarget<Drawable>() {
                // On failure or clear, the default teaser is shown; a cleared drawable is released,
                // so it leaves the cache too.
                override fun onLoadFailed(errorDrawable: Drawable?) {if (restaurant?.id == restaurantDB.id) layoutMain.setBackgroundResource(R.drawable.tease_default)}
                // Clearing drops the cache regardless of which restaurant it held, so the next
                // bind reloads through Glide.
                override fun onLoadCleared(placeholder: Drawable?) {backgroundDrawable = null; layoutMain.setBackgroundResource(R.drawable.tease_default)}
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // A late load for an earlier restaurant, after the view was rebound, is dropped.
                    if (restaurant?.id != restaurantDB.id) return
                    // The cache is replaced only by a load that matches the currently bound
                    // restaurant.
                    backgroundDrawable = Pair(restaurantDB.id, resource)
                    layoutMain.background = resource
                }
            })
    }

    /**
     * Sets the opacity of the overlay view. It is looked up on each call, and 0 means fully
     * transparent and 1 fully opaque, as for any View alpha.
     */
    fun setOverlayAlpha(alpha: Float) {
        restaurantFindViewById<View>(R.id.layout_alpha_overlay).alpha = alpha
    }
}
