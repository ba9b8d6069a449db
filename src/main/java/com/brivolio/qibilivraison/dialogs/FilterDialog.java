/*
 * Filter dialog whose apply button rebuilds the restaurant list from saved data, sorts it, drops
 * restaurants lacking any checked service, then recreates the activity so it shows the narrowed
 * in-memory list. Unchecked boxes remove nothing.
 */
package com.brivolio.qibilivraison.dialogs;

import android.app.Dialog;
import android.view.Window;
import android.widget.CheckBox;

import com.brivolio.qibilivraison.ClientLocalDatabaseMng;
import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.page.RestaurantListActivity;
import com.brivolio.qibilivraison.restaurant.RestaurantDB;

public class FilterDialog extends Dialog {

	public FilterDialog(RestaurantListActivity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_filter);
		CheckBox delivery = findViewById(R.id.check_box_filter_delivery);
		CheckBox pickup = findViewById(R.id.check_box_filter_pickup);
		CheckBox reservation = findViewById(R.id.check_box_filter_reservation);
		findViewById(R.id.button_filter_apply).setOnClickListener(v -> {
			// The saved list is read again (with the favourite that the sync added), so every
			// choice narrows the whole list; the screen is then built again from it.
			ClientLocalDatabaseMng localDatabaseMng = ClientLocalDatabaseMng.getInstance(activity, false);
			// Read before decoding, because the favourite may be in the list only in memory and
			// would be gone after decodeRestaurants.
			RestaurantDB favorite = localDatabaseMng.getFavoriteRestaurant();
			localDatabaseMng.decodeRestaurants();
			// Added back only when decoding lost it, so it is never listed twice.
			if (favorite != null && localDatabaseMng.getFavoriteRestaurant() == null) {
				localDatabaseMng.getRestaurantList().add(favorite);
			}
			localDatabaseMng.sortRestaurants();
			// With delivery and reservation checked, a restaurant with delivery and only
			// hasPreserve stays, while one without delivery is removed.
			localDatabaseMng.getRestaurantList().removeIf(restaurant -> (delivery.isChecked() && !restaurant.hasDelivery)
					|| (pickup.isChecked() && !restaurant.hasPickup)
					|| (reservation.isChecked() && !restaurant.hasReservation && !restaurant.hasPreserve));
			dismiss();
			activity.recreate();
		});
	}
}
