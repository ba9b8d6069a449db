// Stand-in for the azoft carousel library (not served): a LinearLayoutManager that centres its items and hands each to a PostLayoutListener.
package com.azoft.carousellayoutmanager;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CarouselLayoutManager extends LinearLayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    /**
     * Gives the scale and translation of one laid out item; itemPositionToCenterDiff is the
     * distance of the item's centre from the carousel's centre, in item sizes (0 when centred).
     */
    public interface PostLayoutListener {
        ItemTransformation transformChild(@NonNull View child, float itemPositionToCenterDiff, int orientation);
    }

    private PostLayoutListener mPostLayoutListener;
    // Size of one item along the scrolling axis, measured from the first item
    private int mItemSize = 0;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        super(null, orientation, false);
        if (circleLayout) {
            throw new UnsupportedOperationException("This carousel stand-in has no circle layout");
        }
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        mPostLayoutListener = postLayoutListener;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mItemSize == 0 && state.getItemCount() > 0) {
            View first = recycler.getViewForPosition(0);
            addView(first);
            measureChildWithMargins(first, 0, 0);
            mItemSize = getOrientation() == HORIZONTAL ? getDecoratedMeasuredWidth(first) : getDecoratedMeasuredHeight(first);
            removeAndRecycleView(first, recycler);
        }
        super.onLayoutChildren(recycler, state);
        transformChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        transformChildren();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        transformChildren();
        return scrolled;
    }

    // The free space beside a centred item counts as padding, so the first and last items can
    // reach the centre.
    private int centringPadding() {
        int size = getOrientation() == HORIZONTAL ? getWidth() : getHeight();
        return Math.max(0, (size - mItemSize) / 2);
    }

    @Override
    public int getPaddingLeft() {
        return getOrientation() == HORIZONTAL ? centringPadding() : super.getPaddingLeft();
    }

    @Override
    public int getPaddingRight() {
        return getOrientation() == HORIZONTAL ? centringPadding() : super.getPaddingRight();
    }

    @Override
    public int getPaddingTop() {
        return getOrientation() == VERTICAL ? centringPadding() : super.getPaddingTop();
    }

    @Override
    public int getPaddingBottom() {
        return getOrientation() == VERTICAL ? centringPadding() : super.getPaddingBottom();
    }

    // Lays out the side items too, which show in the padding.
    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        extraLayoutSpace[0] = centringPadding();
        extraLayoutSpace[1] = centringPadding();
    }

    private int childCenter(View child) {
        return getOrientation() == HORIZONTAL
                ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2
                : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2;
    }

    /**
     * The distance from the carousel's centre to the centre of the nearest item, to scroll by to
     * centre it.
     */
    public int getOffsetCenterView() {
        int center = (getOrientation() == HORIZONTAL ? getWidth() : getHeight()) / 2;
        int offset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            int childOffset = childCenter(getChildAt(i)) - center;
            if (i == 0 || Math.abs(childOffset) < Math.abs(offset)) {
                offset = childOffset;
            }
        }
        return offset;
    }

    private void transformChildren() {
        if (mPostLayoutListener == null) {
            return;
        }
        int center = (getOrientation() == HORIZONTAL ? getWidth() : getHeight()) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float diff = (childCenter(child) - center) / (float) Math.max(1, mItemSize);
            ItemTransformation transformation = mPostLayoutListener.transformChild(child, diff, getOrientation());
            child.setScaleX(transformation.mScaleX);
            child.setScaleY(transformation.mScaleY);
            child.setTranslationX(transformation.mTranslationX);
            child.setTranslationY(transformation.mTranslationY);
        }
    }
}
