// Stand-in for the kankan wheel widget's WheelView: a small working replacement. It shows three
// rows, the current item in the middle and its neighbours above and below, each made by the
// adapter's getItem. A vertical drag moves the current item one step per row height (dragging up
// goes to the next item); a short flick beyond the touch slop moves it one step. Every change of
// the current item, by touch or by setCurrentItem, is told to the changing listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelAdapter;

public class WheelView extends LinearLayout {

    private static final int VISIBLE_ITEMS = 3;

    private AbstractWheelAdapter adapter;
    private int currentItem = 0;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private Drawable foreground;
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;

    private float startY;
    private float lastY;
    private float dragOffset;
    private boolean stepped;

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /** The drawable is drawn over the middle row, the current item. */
    public void setWheelForeground(int resource) {
        foreground = ContextCompat.getDrawable(getContext(), resource);
        invalidate();
    }

    /** The shadow fades from start at the wheel's edges through middle to end towards its centre. */
    public void setShadowColor(int start, int middle, int end) {
        int[] colors = new int[] {start, middle, end};
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    public void setViewAdapter(AbstractWheelAdapter adapter) {
        this.adapter = adapter;
        if (currentItem >= adapter.getItemsCount()) {
            currentItem = 0;
        }
        showItems();
    }

    public AbstractWheelAdapter getViewAdapter() {
        return adapter;
    }

    /** Moves to index (kept within the adapter's items) and tells the listeners if it changed. */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        showItems();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, currentItem);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private void showItems() {
        removeAllViews();
        for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
            View row;
            if (i >= 0 && i < adapter.getItemsCount()) {
                row = adapter.getItem(i, null, this);
            } else {
                row = new View(getContext());
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            startY = y;
            lastY = y;
            dragOffset = 0;
            stepped = false;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            dragOffset += lastY - y;
            lastY = y;
            float rowHeight = Math.max(1, getHeight() / VISIBLE_ITEMS);
            while (dragOffset >= rowHeight) {
                dragOffset -= rowHeight;
                step(1);
            }
            while (dragOffset <= -rowHeight) {
                dragOffset += rowHeight;
                step(-1);
            }
            return true;
        case MotionEvent.ACTION_UP:
            float moved = startY - y;
            if (!stepped && Math.abs(moved) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                step(moved > 0 ? 1 : -1);
            }
            return true;
        default:
            return true;
        }
    }

    private void step(int delta) {
        stepped = true;
        setCurrentItem(currentItem + delta);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int row = getHeight() / VISIBLE_ITEMS;
        if (foreground != null) {
            foreground.setBounds(0, row, getWidth(), getHeight() - row);
            foreground.draw(canvas);
        }
        if (topShadow != null) {
            topShadow.setBounds(0, 0, getWidth(), row);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, getHeight() - row, getWidth(), getHeight());
            bottomShadow.draw(canvas);
        }
    }
}
