package com.veltatia.coned.view.components.widgets.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;


/**
 * A wheel that shows the adapter's item for the current index between its neighbours. Dragging it
 * up or down turns it item by item; a fling keeps it turning, and it always comes to rest on an
 * item. When cyclic it wraps from the last item to the first and back.
 */
public class WheelView extends ViewGroup {
    /** Items shown at once: the current one and one on each side. */
    private static final int VISIBLE_ITEMS = 3;
    /** Items kept on each side of the current one, so the one that scrolls in is there already. */
    private static final int ITEMS_AROUND = 2;
    private static final int JUSTIFY_DURATION = 300;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private boolean isCyclic;

    private int itemHeight;
    /** Pixels the items are moved from their places, always less than one item height. */
    private int scrollingOffset;

    private final Scroller scroller;
    private int lastScrollY;
    private VelocityTracker velocityTracker;
    private float downY;
    private float lastTouchY;
    private boolean isDragged;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildItems();
        }

        @Override
        public void onInvalidated() {
            rebuildItems();
        }
    };

    /** One step of a fling or of the move that brings the wheel to rest on an item. */
    private final Runnable scrollingStep = new Runnable() {
        @Override
        public void run() {
            boolean isRunning = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                scroll(delta);
            }

            if (isRunning) {
                ViewCompat.postOnAnimation(WheelView.this, this);
            } else if (scrollingOffset != 0) {
                justify();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        rebuildItems();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        rebuildItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Stops any turning and shows the item. When cyclic an index outside the items wraps, otherwise
     * it is ignored.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (isCyclic) {
            index = wrap(index);
        } else if (index < 0 || index >= count) {
            return;
        }

        scroller.forceFinished(true);
        removeCallbacks(scrollingStep);
        scrollingOffset = 0;
        if (index != currentItem) {
            changeCurrentItem(index);
        } else {
            requestLayout();
        }
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /** Maps any index into the items, e.g. -1 to the last one. */
    private int wrap(int index) {
        int count = getItemsCount();
        return ((index % count) + count) % count;
    }

    private void changeCurrentItem(int index) {
        currentItem = index;
        rebuildItems();
    }

    /**
     * Makes the children again: the current item in the middle, ITEMS_AROUND items on each side,
     * and empty items where a non-cyclic wheel has none. The old children are handed back to the
     * adapter for reuse.
     */
    private void rebuildItems() {
        View[] oldViews = new View[getChildCount()];
        for (int i = 0; i < oldViews.length; i++) {
            oldViews[i] = getChildAt(i);
        }
        removeAllViews();

        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        for (int i = 0; i < 2 * ITEMS_AROUND + 1; i++) {
            int index = currentItem - ITEMS_AROUND + i;
            if (isCyclic) {
                index = wrap(index);
            }
            View convertView = i < oldViews.length ? oldViews[i] : null;
            View view = null;
            if (index >= 0 && index < count) {
                view = viewAdapter.getItem(index, convertView, this);
            }
            if (view == null) {
                view = viewAdapter.getEmptyItem(convertView, this);
            }
            addView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(unspecified, unspecified);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height * VISIBLE_ITEMS, heightMeasureSpec));

        // each item takes a third of the wheel, whatever size its parent gives it
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() / VISIBLE_ITEMS, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        itemHeight = height / VISIBLE_ITEMS;

        int top = (height - itemHeight) / 2 - ITEMS_AROUND * itemHeight + scrollingOffset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, top, width, top + itemHeight);
            top += itemHeight;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // a vertical drag belongs to the wheel, not to a scrolling parent
            getParent().requestDisallowInterceptTouchEvent(true);
            scroller.forceFinished(true);
            removeCallbacks(scrollingStep);
            downY = event.getY();
            lastTouchY = downY;
            isDragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!isDragged && Math.abs(event.getY() - downY) > touchSlop) {
                isDragged = true;
            }
            if (isDragged) {
                int delta = (int) (event.getY() - lastTouchY);
                // only the whole pixels are used, the rest counts on the next move
                lastTouchY += delta;
                scroll(delta);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (isDragged) {
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                if (Math.abs(velocity) > minFlingVelocity) {
                    fling(velocity);
                } else {
                    justify();
                }
            } else if (scrollingOffset != 0) {
                // a touch may have stopped the wheel between two items
                justify();
            }
            velocityTracker.recycle();
            velocityTracker = null;
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Moves the items by delta pixels. Each whole item height moved turns the wheel by one item:
     * moving the items up shows the next one, moving them down the previous one. A non-cyclic
     * wheel stops at its first and last items.
     */
    private void scroll(int delta) {
        if (itemHeight == 0) {
            return;
        }
        scrollingOffset += delta;
        int steps = scrollingOffset / itemHeight;
        scrollingOffset -= steps * itemHeight;

        int index = currentItem - steps;
        int count = getItemsCount();
        if (isCyclic) {
            index = wrap(index);
        } else {
            index = Math.max(0, Math.min(index, count - 1));
            if ((index == 0 && scrollingOffset > 0) || (index == count - 1 && scrollingOffset < 0)) {
                scrollingOffset = 0;
            }
        }

        if (index != currentItem) {
            changeCurrentItem(index);
        } else {
            requestLayout();
        }
    }

    private void fling(int velocity) {
        lastScrollY = 0;
        scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
        ViewCompat.postOnAnimation(this, scrollingStep);
    }

    /** Brings the wheel to rest on the nearest item. */
    private void justify() {
        int delta = -scrollingOffset;
        if (scrollingOffset > itemHeight / 2) {
            delta = itemHeight - scrollingOffset;
        } else if (scrollingOffset < -itemHeight / 2) {
            delta = -itemHeight - scrollingOffset;
        }
        if (delta == 0) {
            return;
        }
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, delta, JUSTIFY_DURATION);
        ViewCompat.postOnAnimation(this, scrollingStep);
    }
}
