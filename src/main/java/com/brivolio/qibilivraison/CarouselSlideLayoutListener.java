package com.brivolio.qibilivraison;

import android.view.View;

import androidx.annotation.NonNull;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.ItemTransformation;
import com.brivolio.qibilivraison.views.RestaurantItemView;

/**
 * Side items of the carousel shrink and fade under their overlay the further they are from the
 * centre; the centred item is shown whole.
 */
public class CarouselSlideLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    private static final float SIDE_SCALE = 0.85f;
    private static final float SIDE_OVERLAY_ALPHA = 0.6f;

    @Override
    public ItemTransformation transformChild(@NonNull View child, float itemPositionToCenterDiff, int orientation) {
        // Capped at 1, so items two or more places away look the same as direct neighbours: scale
        // 0.85, overlay 0.6.
        float distance = Math.min(1f, Math.abs(itemPositionToCenterDiff));
        // For example, half a place off gives 1 - 0.15 * 0.5 = 0.925.
        float scale = 1f - (1f - SIDE_SCALE) * distance;
        ((RestaurantItemView) child).setOverlayAlpha(SIDE_OVERLAY_ALPHA * distance);

        // Shrinking leaves a gap beside the item, so it moves by half of it towards the centre
        float shift = -Math.signum(itemPositionToCenterDiff) * (1f - scale) / 2f;
        if (orientation == CarouselLayoutManager.HORIZONTAL) {
            return new ItemTransformation(scale, scale, shift * child.getWidth(), 0);
        }
        return new ItemTransformation(scale, scale, 0, shift * child.getHeight());
    }
}
