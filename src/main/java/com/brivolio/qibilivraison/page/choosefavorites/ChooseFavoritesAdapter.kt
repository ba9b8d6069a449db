/*
 * Shows a list of restaurants, optionally followed by one extra "other" row, and reports each tap
 * through restaurantSelected. A tap on a restaurant row passes that restaurant, and a tap on the
 * other row passes null. Position decides the row type, and that type picks which layout is
 * inflated and which holder binds it. Restaurant holders keep the restaurant they last bound, so
 * the click listener, set once per holder, reports whichever item the holder currently shows.
 */
package com.brivolio.qibilivraison.page.choosefavorites

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.brivolio.qibilivraison.R
import com.brivolio.qibilivraison.ResourceMng
import com.brivolio.qibilivraison.restaurant.RestaurantDB
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_choose_favorite.view.*
import kotlinx.android.synthetic.main.item_choose_favorite_other.view.*

class ChooseFavoritesAdapter(private val restaurants: List<RestaurantDB>,
                             private val resourceMng: ResourceMng,
                             private val hasOtherOption: Boolean,
                             private val restaurantSelected: (RestaurantDB?) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val RESTAURANT_VIEW_TYPE = 0
        private const val OTHER_VIEW_TYPE = 1
    }

    // Positions below restaurants.size are restaurant rows, and anything past them is the other
    // row. For example, with 3 restaurants and the option on, positions 0 to 2 are restaurants and
    // position 3 is the other row.
    override fun getItemViewType(position: Int) = if (position < restaurants.size) RESTAURANT_VIEW_TYPE
    else OTHER_VIEW_TYPE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        RESTAURANT_VIEW_TYPE -> ChooseFavoriteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_choose_favorite,
                parent,
                false))
        else -> ChooseFavoriteOtherViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_choose_favorite_other,
                parent,
                false))
    }

    // The extra row is counted only when hasOtherOption is true, so an empty list with the option
    // on still shows the single other row.
    override fun getItemCount() = restaurants.size + if (hasOtherOption) 1 else 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            OTHER_VIEW_TYPE -> (holder as ChooseFavoriteOtherViewHolder).bind()
            else -> {
                (holder as ChooseFavoriteViewHolder).bind(restaurants[position])
                // The divider is hidden only under the last row of the whole list. With 3
                // restaurants and no other option, position 2 hides it while positions 0 and 1
                // keep it. When the other row follows, the last restaurant keeps its divider.
                if (!hasOtherOption && position == restaurants.size - 1) {
                    holder.containerView.itemChooseFavoriteDivider.visibility = View.GONE
                } else {
                    // This is set explicitly because a recycled holder may still have the divider
                    // hidden from an earlier bind.
                    holder.containerView.itemChooseFavoriteDivider.visibility = View.VISIBLE
                }
            }
        }
    }

    inner class ChooseFavoriteViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * The field is null until the first bind, and a null here reaches the callback the same
         * way the other row's tap does.
         */
        private var restaurant: RestaurantDB? = null
        // The layout's own constraints, margins and icon visibilities, put back on each bind since
        // holders are recycled.
        private val layoutConstraints = ConstraintSet().apply { clone(containerView as ConstraintLayout) }

        init {
            // The field is read when the tap happens, not when the listener is made, so a recycled
            // holder reports its latest restaurant.
            containerView.setOnClickListener { restaurantSelected(restaurant) }
        }

        fun bind(restaurantDB: RestaurantDB) {
            restaurant = restaurantDB
            // The restore runs before any icon or constraint change, so the changes below are
            // layered on the inflated state rather than on a previous restaurant's.
            layoutConstraints.applyTo(containerView as ConstraintLayout)
            containerView.itemChooseFavoriteName.text = restaurantDB.name

            containerView.itemChooseFavoriteCuisine.text = restaurantDB.cuisines

            // hasDelivery and hasPickup are compared with == false, so the flags may be nullable;
            // a null flag leaves the matching icon as the layout has it.
            if (restaurantDB.hasDelivery == false) {
                containerView.itemChooseFavoriteDelivery.visibility = View.GONE
                // Only pickup is shown: end the cuisine text at the pickup icon
                if (restaurantDB.hasPickup) {
                    // The clone is taken after the delivery icon was set to GONE, so applying the
                    // set keeps that icon hidden.
                    with(ConstraintSet()) {
                        clone(containerView as ConstraintLayout)
                        connect(R.id.itemChooseFavoriteCuisine, ConstraintSet.END, R.id.itemChooseFavoritePickup, ConstraintSet.START)
                        applyTo(containerView)
                    }
                }
            }

            if (restaurantDB.hasPickup == false) {
                containerView.itemChooseFavoritePickup.visibility = View.GONE
                // The delivery icon's end margin is changed directly on its layout params, and the
                // restore at the start of the next bind puts it back.
                if (restaurantDB.hasDelivery) {
                    (containerView.itemChooseFavoriteDelivery.layoutParams as ConstraintLayout.LayoutParams).marginEnd = 0
                } else {
                    // The restaurant has no pickup nor delivery, align the cuisine text to the end
                    alignCuisineTextViewToEndOfParent()
                }
            }
        }

        /*
            If the restaurant supports neither pickup nor delivery
            an explicit shifting of the cuisine textview constraints is needed to align it with the end of the parent
         */
        private fun alignCuisineTextViewToEndOfParent() {
            // This runs after the pickup icon was set to GONE and, on this path, the delivery icon
            // too, so the cloned set keeps both icons hidden.
            with(ConstraintSet()) {
                clone(containerView as ConstraintLayout)
                connect(R.id.itemChooseFavoriteCuisine, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                applyTo(containerView)
            }
        }
    }

    inner class ChooseFavoriteOtherViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        init {
            // The other row never carries a restaurant, so it always reports null.
            containerView.setOnClickListener { restaurantSelected(null) }
        }

        fun bind() {
            containerView.itemChooseOtherTextView.text =
                    resourceMng.getString(R.string.screen_favorite_other_button, "screen_favorite_other_button")
        }
    }
}
