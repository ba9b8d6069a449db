/*
 * Base for views that show a restaurant card. A subclass passes a layout id and exposes its child
 * views through the abstract properties, usually looked up with restaurantFindViewById. Assigning
 * a non-null restaurant fills in the name, distance and labels. It also sets service icons and
 * action labels to visible or gone, based on the restaurant's service flags.
 */
package com.brivolio.qibilivraison.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivolio.qibilivraison.R
import com.brivolio.qibilivraison.ResourceMng
import com.brivolio.qibilivraison.Utils
import com.brivolio.qibilivraison.restaurant.RestaurantDB

abstract class BaseRestaurantView
@JvmOverloads
constructor(
    context: Context,
    layoutId: Int,
    attribs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attribs, defStyle) {

    // Inflates the layout into this view on first access
    private val baseRestaurantView: View by lazy {
        val layoutInflater = LayoutInflater.from(context)
        // Because a root is given, inflate attaches the layout to this view and returns this view,
        // so later lookups search its children.
        layoutInflater.inflate(layoutId, this)
    }

    protected val resourceManager: ResourceMng = ResourceMng.getInstance(context)

    protected var hasPickupOrDelivery: Boolean = false
    protected var hasTableReservation: Boolean = false

    // Setting null stores null but leaves whatever the views already show; only non-null values
    // trigger a refresh.
    var restaurant: RestaurantDB? = null
        set(value) {
            field = value
            value?.let {
                setRestaurantData(it)
            }
        }

    // Subclasses may override to add fields, but should call super so the labels, flags and
    // visibility stay consistent.
    protected open fun setRestaurantData(restaurantDB: RestaurantDB) {
        setInitialStrings()

        // Either delivery or pickup enables the see-menu label; for example, pickup true and
        // delivery false still shows it.
        hasPickupOrDelivery =
            restaurantDB.hasDelivery || restaurantDB.hasPickup
        hasTableReservation =
            restaurantDB.hasReservation || restaurantDB.hasPreserve

        if (hasPickupOrDelivery) {
            seeMenuTextView.visibility = View.VISIBLE
        } else {
            seeMenuTextView.visibility = View.GONE
        }

        if (hasTableReservation) {
            tableReservationTextView.visibility = View.VISIBLE
        } else {
            tableReservationTextView.visibility = View.GONE
        }

        // trim removes surrounding whitespace so padded names line up.
        nameTextView.text = restaurantDB.name.trim()

        if (restaurantDB.hasPickup) {
            pickupImageView.visibility = View.VISIBLE
        } else {
            pickupImageView.visibility = View.GONE
        }

        if (restaurantDB.hasDelivery) {
            deliveryImageView.visibility = View.VISIBLE
        } else {
            deliveryImageView.visibility = View.GONE
        }

        if (restaurantDB.hasReservation) {
            reservationImageView.visibility = View.VISIBLE
        } else {
            reservationImageView.visibility = View.GONE
        }

        if (restaurantDB.hasPreserve) {
            preserveImageView.visibility = View.VISIBLE
        } else {
            preserveImageView.visibility = View.GONE
        }

        // The distance text is formatted according to the restaurant's own locale.
        distanceTextView.text =
            Utils.GetDistanceLocalized(restaurantDB.locale, restaurantDB.distance)
    }

    // The first call runs the lazy inflation, so child views exist before they are looked up.
    protected fun <T : View> restaurantFindViewById(id: Int): T =
        baseRestaurantView.findViewById(id)

    abstract val nameTextView: TextView
    abstract val pickupImageView: ImageView
    abstract val deliveryImageView: ImageView
    abstract val reservationImageView: ImageView
    abstract val preserveImageView: ImageView
    abstract val distanceTextView: TextView
    abstract val seeMenuTextView: TextView
    abstract val tableReservationTextView: TextView

    abstract fun showMenuButton()
    abstract fun hideMenuButton()

    // Texts are reapplied on each restaurant assignment, so they follow the currently selected
    // language.
    private fun setInitialStrings() {
        seeMenuTextView.text =
            resourceManager.getString(
                R.string.screen_restaurant_page_see_menu,
                "screen_restaurant_page_see_menu"
            )

        tableReservationTextView.text =
            resourceManager.getString(
                R.string.order_type_table_reservation,
                "order_type_table_reservation"
            )
    }
}
