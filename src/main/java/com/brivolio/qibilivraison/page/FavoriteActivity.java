/*
 * Lists the stored restaurants and, on a tap, saves that restaurant as both the favourite and the
 * selected restaurant, then finishes with the result code RestaurantListActivity defines for going
 * to a restaurant.
 */
package com.brivolio.qibilivraison.page;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivolio.qibilivraison.ClientLocalDatabaseMng;
import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.page.choosefavorites.ChooseFavoritesAdapter;

import kotlin.Unit;

public class FavoriteActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        TextView title = findViewById(R.id.text_view_favorite_title);
        title.setText(mResMng.getString(R.string.left_drawer_menu_favorite,"left_drawer_menu_favorite"));

        final ClientLocalDatabaseMng localDB = ClientLocalDatabaseMng.getInstance(this, false);
        RecyclerView recyclerView = findViewById(R.id.recycler_view_favorite);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The third argument is the adapter's hasOtherOption flag, as in ChooseFavoriteDialog, so
        // false offers no extra row. The lambda returns Unit.INSTANCE because the callback is a
        // Kotlin function.
        recyclerView.setAdapter(new ChooseFavoritesAdapter(localDB.getRestaurantList(), mResMng, false, restaurant ->
        {
            localDB.setFavoriteRestaurant(restaurant);
            localDB.setSelectedRestaurant(restaurant);
            // The result is set before finish() so the calling activity receives it.
            setResult(RestaurantListActivity.FAVORITE_ACTIVITY_RESULT_GO_TO_RESTAURANT);
            finish();
            return Unit.INSTANCE;
        }));
    }
}
