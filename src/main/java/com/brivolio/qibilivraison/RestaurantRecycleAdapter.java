/*
 * Feeds the in-memory restaurant list of ClientLocalDatabaseMng to a RecyclerView of
 * RestaurantItemView items. The list is read at bind and count time, so its sorted or filtered
 * state shows on the next layout. Only the child under the centre point, while scrolling is idle,
 * shows its menu button; listeners added when the adapter is attached keep that true after each
 * scroll change and layout pass.
 */
package com.brivolio.qibilivraison;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivolio.qibilivraison.page.RestaurantListActivity;
import com.brivolio.qibilivraison.views.RestaurantItemView;

public class RestaurantRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RestaurantListActivity mActivity;
    private final ClientLocalDatabaseMng mLocalDatabaseMng;

    public RestaurantRecycleAdapter(RestaurantListActivity activity, ClientLocalDatabaseMng localDatabaseMng) {
        mActivity = activity;
        mLocalDatabaseMng = localDatabaseMng;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RestaurantItemView view = new RestaurantItemView(mActivity);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // ViewHolder is abstract, hence the empty subclass; binding works through itemView alone.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RestaurantItemView view = (RestaurantItemView) holder.itemView;
        // A recycled view may still show the bar of the restaurant it showed before
        view.hideMenuButton();
        // position indexes the same list that getItemCount measures, so a change to the list needs
        // a notify or a rebuilt screen to keep the two in step.
        view.setRestaurant(mLocalDatabaseMng.getRestaurantList().get(position));
    }

    @Override
    public int getItemCount() {
        return mLocalDatabaseMng.getRestaurantList().size();
    }

    /**
     * The item that rests in the centre, after a scroll or a layout, shows its bar; scrolling
     * hides the bars.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                updateMenuButtons(recyclerView);
            }
        });
        // Global layout fires after every layout pass, the first included, so the centred item
        // gets its button without any scroll.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> updateMenuButtons(recyclerView));
    }

    private void updateMenuButtons(RecyclerView recyclerView) {
        View centerView = null;
        // While dragging or settling, centerView stays null, so every button is hidden.
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            // Hit test at the centre point; when it falls in a gap between items, no item shows
            // its button.
            centerView = recyclerView.findChildViewUnder(recyclerView.getWidth() / 2f, recyclerView.getHeight() / 2f);
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // The cast holds because onCreateViewHolder only creates RestaurantItemView children.
            RestaurantItemView view = (RestaurantItemView) recyclerView.getChildAt(i);
            if (view == centerView) {
                view.showMenuButton();
            } else {
                view.hideMenuButton();
            }
        }
    }
}
