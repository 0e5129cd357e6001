/*
 * Horizontally scrolling gallery that lays out adapter views side by side, wraps positions around
 * the adapter when circular, and snaps the nearest child to the center. onLayout fills children up
 * to two gallery widths on either side and detaches those farther away into a small recycle pool
 * that makeAndAddChild reuses as convertViews. Dragging changes mScrollX and only repositions
 * children; on release scrollIntoSlots drives a Scroller through mScrollerRunnable, which requests
 * a new layout when done. mAutoScroll advances one child every period and is cancelled while a
 * finger is down.
 */
package com.velnenor.centralappsbrasil.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import com.velnenor.centralappsbrasil.R;
import com.velnenor.centralappsbrasil.adapter.FeaturedAppAdapter;
import com.velnenor.centralappsbrasil.utils.Logger;

import java.util.LinkedList;

/**
 * Image endless gallery based on AdapterView. You can use and set BaseAdatper
 * to show views in scrolling mode with AUTO_SCROLL feature.
 * The views are resizable, if gallery width is smaller than children size.
 */
public class EndlessGallery extends AdapterView<BaseAdapter> {

    /**
     * Cap on detached views kept for reuse; when it is exceeded the oldest is dropped.
     */
    public static final int RECYCLED_VIEWS_LIMIT = 5;

    private enum ScrollDirection {
        NEAREST_TO_CENTER, LEFT, RIGHT
    }

    private BaseAdapter mAdapter;
    private LinkedList<View> mRecycledChilds;

    /**
     * Unwrapped adapter positions of the first and last attached child; in circular mode they may
     * go below zero or past the count. mLastChild starts one before mFirstChild so the first
     * fillToRight adds position mFirstChild.
     */
    private int mFirstChild = 0;
    private int mLastChild = -1;
    /**
     * Width given to every child, taken from the placeholder image in onMeasure.
     */
    private int mChildWidth = 0;

    private BitmapFactory.Options mOptions;

    /* Space between children */
    private int mSpacing = 10;

    /**
     * mScrollX is the drag or scroller offset and mOrigin the shift caused by children added or
     * removed on the left; their sum is how far the first child sits from the centered position.
     */
    private int mScrollX = 0;
    private int mOrigin = 0;
    /**
     * The down position is kept for the whole gesture to tell a tap from a drag, while mTouchDownX
     * follows each move.
     */
    private int mInitialDownTouchX = 0;
    private int mTouchDownX = 0;
    private int mMinimumFlingSize;
    /**
     * Snap animation duration in milliseconds, passed to Scroller.startScroll.
     */
    private int mScrollVelocity = 150;

    public static final short AUTO_SCROLL_VELOCITY = 500;
    public static final long AUTO_SCROLL_PERIOD = 3 * 1000;

    private boolean mCircular = true;

    private ScrollDirection mScrollDirection = ScrollDirection.RIGHT;

    private Scroller mScroller;

    public EndlessGallery(Context context) {
        super(context);
        init();
    }

    public EndlessGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EndlessGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        mRecycledChilds = new LinkedList<View>();
        mOptions = new BitmapFactory.Options();
        // The compound assignment truncates to int: 10 at density 1.5 becomes 15 pixels.
        mSpacing *= getResources().getDisplayMetrics().density;
        mMinimumFlingSize = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mScroller = new Scroller(getContext(), new DecelerateInterpolator());
        // Auto scroll starts from construction; the first step runs one period later.
        startAutoScroll();
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setAdapter(BaseAdapter baseAdapter) {
        removeAllViewsInLayout();
        mAdapter = baseAdapter;
        requestLayout();
    }

    @Override
    public void setSelection(int position) {
        // Children are rebuilt from position; mLastChild one lower makes the next fillToRight
        // start exactly there.
        removeAllViewsInLayout();
        mFirstChild = position;
        mLastChild = mFirstChild - 1;
        requestLayout();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Decodes only the placeholder's bounds, no pixels, so children are sized like the
        // placeholder.
        mOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_featured, mOptions);
        int width = mOptions.outWidth;
        int height = mOptions.outHeight;

        /* Setup child width to available space (width) */
        int availableSpace = MeasureSpec.getSize(widthMeasureSpec);

        // Scales down keeping the aspect ratio: a 600x300 placeholder in 480 pixels becomes
        // 480x240. Narrower placeholders keep their size.
        if (width > availableSpace) {
            /* Set children size relative to gallery container width */
            float scale = (float) width / height;
            width = availableSpace;
            height = (int) (width / scale);
        }
        mChildWidth = width;
        // Height is forced to the child height; OR-ing EXACTLY with the size builds the same spec
        // as makeMeasureSpec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.EXACTLY | height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }

        // The first layout fills rightward from zero; later ones trim distant children before
        // filling the gaps on both sides.
        if (getChildCount() == 0) {
            fillToRight(0);
        } else {
            int offset = mScrollX + mOrigin;
            removeOutBoundsChilds();
            fill(offset);
        }
        /* Every time we can make change in layout, reflect it in children */
        positionChilds();
        invalidate();
    }

    /**
     * Detaches children more than two gallery widths off either side, always leaving at least one,
     * and hands them to the recycle pool after clearing their image bitmap.
     */
    private void removeOutBoundsChilds() {
        if (getChildCount() > 1) {

            View child = getChildAt(0);

            while (child != null && child.getRight() < -getMeasuredWidth() * 2) {
                try {
                    ((FeaturedAppAdapter.ViewHolder) child.getTag()).image.setImageBitmap(null);
                } catch (NullPointerException e) {
                    Logger.LOGD("NullPointerException while freeing resoucers from outOfBound endless gallery child");
                }
                removeViewInLayout(child);

                mRecycledChilds.addLast(child);
                if (mRecycledChilds.size() > RECYCLED_VIEWS_LIMIT) {
                    mRecycledChilds.removeFirst();
                }

                // Dropping a left child moves the first position on and grows mOrigin by its slot,
                // so the remaining children stay where they were drawn.
                mFirstChild++;
                mOrigin = mOrigin + child.getMeasuredWidth() + mSpacing;

                if (getChildCount() > 1) {
                    child = getChildAt(0);
                } else {
                    child = null;
                }
            }
        }

        if (getChildCount() > 1) {
            View child = getChildAt(getChildCount() - 1);
            // mScrollX + mOrigin cancels out, so this removes trailing children whose left edge
            // lies beyond twice the gallery width.
            while (child != null
                    && mScrollX + mOrigin + child.getLeft() > mScrollX + mOrigin
                            + getMeasuredWidth() * 2) {
                try {
                    ((FeaturedAppAdapter.ViewHolder) child.getTag()).image.setImageBitmap(null);
                } catch (NullPointerException e) {
                    Logger.LOGD("NullPointerException while freeing resoucers from outOfBound endless gallery child");
                }
                removeViewInLayout(child);

                mRecycledChilds.addLast(child);
                if (mRecycledChilds.size() > RECYCLED_VIEWS_LIMIT) {
                    mRecycledChilds.removeFirst();
                }

                mLastChild--;

                if (getChildCount() > 1) {
                    child = getChildAt(getChildCount() - 1);
                } else {
                    child = null;
                }
            }
        }
    }

    private void fill(int offset) {
        // The left side fills from the first child's left edge; the right side from the last
        // child's right edge shifted by the current offset.
        fillToLeft(getChildAt(0).getLeft());

        fillToRight(offset + getChildAt(getChildCount() - 1).getRight());
    }

    /**
     * Each prepended child decrements mFirstChild and moves mOrigin left by one slot (width plus
     * spacing), so positionChilds keeps the existing children in place.
     */
    private void fillToLeft(int startOffset) {
        while (checkLeftLimit(startOffset, 0)) {
            mFirstChild--;

            /* Allocate and measure view */
            View newLeftChild = makeAndAddChild(mFirstChild, false);

            startOffset -= newLeftChild.getMeasuredWidth() + mSpacing;

            mOrigin = mOrigin - (newLeftChild.getMeasuredWidth() + mSpacing);
        }

    }

    /**
     * True while offset is still more than two widths left of zero; non-circular galleries also
     * stop at adapter position 0.
     */
    private boolean checkLeftLimit(int offset, int leftBorder) {
        boolean ret = false;
        if (mCircular) {
            ret = (offset > -getMeasuredWidth() * 2) ? true : false;
        } else {
            if (offset > -getMeasuredWidth() * 2 && mFirstChild != 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    private void fillToRight(int startOffset) {
        // The border is two widths past the current offset; non-circular galleries also stop after
        // the last adapter item.
        int rightBorder = mScrollX + mOrigin + getMeasuredWidth() * 2;

        while (checkRightLimit(startOffset, rightBorder)) {
            mLastChild++;
            View newRightChild = makeAndAddChild(mLastChild, true);
            startOffset += newRightChild.getMeasuredWidth() + mSpacing;
        }
    }

    private boolean checkRightLimit(int offset, int rightBorder) {
        boolean ret = false;
        if (mCircular) {
            ret = (offset < rightBorder) ? true : false;
        } else {
            if (offset < rightBorder && mLastChild != mAdapter.getCount() - 1) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    private View makeAndAddChild(int position, boolean last) {
        // Circular positions wrap into the adapter range; the oldest recycled view is offered as
        // convertView, or null when the pool is empty.
        int childPos = (mCircular) ? getFixedPosition(position) : position;
        View child = mAdapter.getView(childPos, mRecycledChilds.pollFirst(), this);

        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        // Index 0 prepends for fillToLeft, -1 appends for fillToRight.
        addViewInLayout(child, last ? -1 : 0, params);

        // The first branch runs only while mChildWidth is still zero; afterwards every child is
        // measured to exactly that width so slots stay equal.
        if (mChildWidth == 0) {
            /* This is first child */
            child.measure(MeasureSpec.AT_MOST | getMeasuredWidth(), MeasureSpec.AT_MOST
                    | getMeasuredHeight());
            mChildWidth = child.getMeasuredWidth();
        } else {
            /*
             * Make sure child is inflated with dimension of first
             * when child don't have measure yet
             */
            child.measure(MeasureSpec.EXACTLY | mChildWidth, MeasureSpec.AT_MOST
                    | getMeasuredHeight());
        }
        return child;
    }

    private void positionChilds() {
        if (getChildCount() == 0) {
            return;
        }
        // With zero offset the first child is centered: gallery width 480 and child width 400 give
        // left 40; each next child follows one width plus spacing later, centered vertically.
        int left = mScrollX + mOrigin + getWidth() / 2 - getChildAt(0).getMeasuredWidth() / 2;
        int top = getMeasuredHeight() / 2;

        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            int childLeft = left;
            int childTop = top - child.getMeasuredHeight() / 2;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
            left += child.getMeasuredWidth() + mSpacing;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches are refused while a snap or auto scroll animation runs.
        if (mAdapter == null || mAdapter.getCount() == 0 || !mScroller.isFinished()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                cancelAutoScroll();
                mTouchDownX = (int) event.getX();
                mInitialDownTouchX = mTouchDownX;
                break;

            case MotionEvent.ACTION_MOVE:
                int diff = (int) event.getX() - mTouchDownX;
                // Dragging only moves the existing children; new ones are filled in by the layout
                // requested after the snap.
                mScrollX += diff;
                mTouchDownX = (int) event.getX();
                positionChilds();
                break;

            case MotionEvent.ACTION_UP:
                int motionDist = (int) (event.getX() - mInitialDownTouchX);
                // Movement under the touch slop counts as a tap: deliver the click, snap, and
                // restart auto scroll.
                if (Math.abs(motionDist) < mMinimumFlingSize) {
                    handleTouch((int) event.getX(), (int) event.getY());
                    scrollIntoSlots();
                    startAutoScroll();
                } else {
                    scrollIntoSlots();
                    // After a drag, auto scroll restarts here only when the gallery cannot move in
                    // mScrollDirection; otherwise mScrollerRunnable restarts it when the snap
                    // ends.
                    if (!canScroll(mScrollDirection)) {
                        startAutoScroll();
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag snaps like a finished one; mScrollerRunnable restarts auto scroll.
                scrollIntoSlots();
                break;

            default:
                Logger.LOGW(getClass().getSimpleName(), "Error Action value  = " + event.getAction());
                break;
        }
        return true;
    }

    private void scrollIntoSlots() {
        // mScrollX cancels in the difference, so the distance is half the gallery width minus the
        // child center: gallery 480 and a child at left 100 with width 400 give -60. The smallest
        // absolute distance wins.
        int viewCenter = mScrollX + getMeasuredWidth() / 2;
        int distanceToScroll = Integer.MAX_VALUE;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int tmpCenter = mScrollX + child.getLeft() + child.getMeasuredWidth() / 2;
            int tmpDst = viewCenter - tmpCenter;
            if (Math.abs(tmpDst) < Math.abs(distanceToScroll)) {
                distanceToScroll = tmpDst;
            }
        }

        mScroller.startScroll(mScrollX, 0, distanceToScroll, 0, mScrollVelocity);
        post(mScrollerRunnable);
    }

    private Runnable mScrollerRunnable = new Runnable() {
        @Override
        public void run() {
            // Moves children each frame until the scroller ends, then requests layout so children
            // are trimmed and filled around the new offset, and restarts auto scroll.
            if (mScroller.computeScrollOffset()) {
                mScrollX = mScroller.getCurrX();
                positionChilds();
                post(this);
            } else {
                requestLayout();
                startAutoScroll();
            }
        }
    };

    private void handleTouch(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Hit rects are in this view's coordinates; child index i maps to position mFirstChild
            // + i, wrapped into the adapter range.
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                OnItemClickListener listener = getOnItemClickListener();
                if (listener != null) {
                    listener.onItemClick(this, child, getFixedPosition(mFirstChild + i), child.getId());
                }
                break;
            }
        }
    }

    private int getFixedPosition(int currentPos) {
        int pos = currentPos;
        if (pos < 0) {
            // Wraps into 0..count-1: with count 5, -1 gives 4, -5 gives 0 and 7 gives 2.
            pos = (mAdapter.getCount() - Math.abs(pos % mAdapter.getCount())) % mAdapter.getCount();
        } else if (pos > mAdapter.getCount() - 1) {
            pos = pos % mAdapter.getCount();
        }
        return pos;
    }

    private Runnable mAutoScroll = new Runnable() {
        @Override
        public void run() {
            // With no children yet, it retries a period later.
            if (getChildCount() == 0) {
                postDelayed(this, AUTO_SCROLL_PERIOD);
                return;
            }
            int distanceToScroll = 0;
            // Moves content one slot to the left; if that is blocked, scrolls back to mScrollX
            // zero; if both are blocked, nothing is reposted and auto scroll stops.
            if (canScroll(ScrollDirection.RIGHT)) {
                distanceToScroll = -(getChildAt(0).getMeasuredWidth()) + -mSpacing;
            } else if (canScroll(ScrollDirection.LEFT)) {
                distanceToScroll = -mScrollX;
            } else {
                /* Cannot scroll in either direction, auto scroll stops */
                return;
            }
            mScroller.forceFinished(true);
            mScroller.startScroll(mScrollX, 0, distanceToScroll, 0, AUTO_SCROLL_VELOCITY);
            post(mScrollerRunnable);
            // The next step is queued one period after this one starts.
            postDelayed(this, AUTO_SCROLL_PERIOD);
        }
    };

    private boolean canScroll(ScrollDirection direction) {

        boolean scrollable = true;
        // Circular galleries can always scroll. Otherwise left is blocked when position 0 is shown
        // with its left edge at or past zero, and right is blocked when the last item is shown
        // with its center at or left of the gallery center.
        if (!mCircular) {
            if (direction == ScrollDirection.LEFT) {
                if (mFirstChild == 0 && getChildAt(0).getLeft() >= 0) {
                    scrollable = false;
                }
            } else if (direction == ScrollDirection.RIGHT) {
                if (mLastChild == mAdapter.getCount() - 1) {
                    View child = getChildAt(getChildCount() - 1);
                    if (child.getLeft() + child.getMeasuredWidth() / 2 <= getMeasuredWidth() / 2) {
                        scrollable = false;
                    }
                }
            }
        }
        return scrollable;
    }

    /**
     * Cancel auto scroll runnable.
     */
    public void cancelAutoScroll() {
        removeCallbacks(mAutoScroll);
    }

    /**
     * Start auto scroll runnable - first callback will be delayed with
     * AUTO_SCROLL_PERIOD.
     */
    public void startAutoScroll() {
        // Removing first keeps at most one pending auto scroll step.
        removeCallbacks(mAutoScroll);
        postDelayed(mAutoScroll, EndlessGallery.AUTO_SCROLL_PERIOD);
    }

    /**
     * Remove callbacks and clear recycled views.
     */
    public void cleanup() {
        // Attached children stay; only the pool and pending callbacks are dropped.
        mRecycledChilds.clear();
        removeCallbacks(mAutoScroll);
        removeCallbacks(mScrollerRunnable);
    }
}
