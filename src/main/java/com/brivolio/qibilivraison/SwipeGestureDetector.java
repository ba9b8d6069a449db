/*
 * Gesture listener that reacts to horizontal flings: a right-to-left fling runs the delegate and
 * is consumed, while a left-to-right fling is consumed with no action. All thresholds come from
 * ViewConfiguration, so they scale with screen density.
 */
package com.brivolio.qibilivraison;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    MyDelegate mLeftSwipeDelegate;
    Context mContext;

    public SwipeGestureDetector(Context context, MyDelegate leftSwipeDelegate)
    {
        mContext = context;
        mLeftSwipeDelegate = leftSwipeDelegate;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        Log.d("tag", "onDown: " + event.toString());
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Half the scaled minimum fling velocity serves here as the pixel limit on vertical drift.
        int touchSlopThreshold = (ViewConfiguration.get(mContext).getScaledMinimumFlingVelocity() / 2);
        int SWIPE_MIN_DISTANCE = ViewConfiguration.get(mContext).getScaledPagingTouchSlop() / 2;
        int SWIPE_THRESHOLD_VELOCITY = (ViewConfiguration.get(mContext).getScaledMinimumFlingVelocity() / 2);

        // Any exception, such as a null start event, ends in returning false.
        try {
            // A fling that drifts vertically more than the limit is not treated as a horizontal
            // swipe.
            if (Math.abs(e1.getY() - e2.getY()) > touchSlopThreshold) {
                return false;
            }
            // Leftward means the start x is larger: from x 300 to x 100 gives 200, which must
            // exceed the distance threshold.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                mLeftSwipeDelegate.execute();
                return true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                return true;
            }

        } catch (Exception e) {
        }
        return false;
    }
}
