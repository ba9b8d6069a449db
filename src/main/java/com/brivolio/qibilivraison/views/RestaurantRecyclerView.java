/*
 * Forwards scroll-state changes to a delegate that callers set after the view is inflated from XML
 * through the two-argument constructor.
 */
package com.brivolio.qibilivraison.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.brivolio.qibilivraison.MyDelegate;

/**
 * The restaurant carousel; it runs the scrolling delegate whenever a scroll starts or goes on.
 */
public class RestaurantRecyclerView extends RecyclerView {

    private MyDelegate mScrollingDelegate;

    public RestaurantRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetScrollingDelegate(MyDelegate delegate) {
        mScrollingDelegate = delegate;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // A drag followed by a fling passes through two non-idle states, so the delegate can run
        // twice for one gesture.
        if (state != SCROLL_STATE_IDLE && mScrollingDelegate != null) {
            mScrollingDelegate.execute();
        }
    }
}
