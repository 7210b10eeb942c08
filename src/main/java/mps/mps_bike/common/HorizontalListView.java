/*
 * Children are created from the adapter only while measuring, and only when the view holds none.
 * Any data change or new adapter drops them all, so the next layout pass fetches them again.
 * Measuring gives each child an equal share of the width. Layout places them left to right from x
 * 0. Touch handling finds the child under a lifted finger.
 */
package mps.mps_bike.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Shows the adapter's views in one row, each an equal share of the width, and reports a tap on
 * one through the item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private final Rect hitRect = new Rect();

    // Views are fetched anew after every change.
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Removing the children is what makes onMeasure rebuild them from the adapter.
            removeAllViewsInLayout();
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Called even for a null adapter, so the old adapter's views are cleared.
        observer.onChanged();
    }

    @Override
    public View getSelectedView() {
        // No item is ever selected, and setSelection ignores its argument.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapter != null && getChildCount() == 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // No convert view is passed, so every rebuild asks the adapter for new views.
                addViewInLayout(adapter.getView(i, null, this), -1, generateDefaultLayoutParams(), true);
            }
        }
        int count = getChildCount();
        // Example: a 900 px exact or at-most width with 3 children gives each exactly 300 px. A
        // 1000 px width gives 333 each, and the last pixel stays empty. With no children or an
        // unspecified width, children are measured at their own width.
        int childWidthSpec = (count == 0 || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / count, MeasureSpec.EXACTLY);
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT);
        int width = 0, height = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        // resolveSize lets an exact parent size replace the summed widths and the tallest child's
        // height, and an at-most size caps them.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && adapter != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(hitRect);
                if (hitRect.contains((int) event.getX(), (int) event.getY())) {
                    // The child index serves as the adapter position because children are added in
                    // adapter order.
                    performItemClick(child, i, adapter.getItemId(i));
                    break;
                }
            }
        }
        // Returning true for every event, ACTION_DOWN included, is what keeps the later ACTION_UP
        // coming to this view.
        return true;
    }
}
