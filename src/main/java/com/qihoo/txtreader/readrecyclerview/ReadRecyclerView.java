package com.qihoo.txtreader.readrecyclerview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.qihoo.txtreader.readlayoutmanager.ReadLayoutManager;

import txtreader.ReadConfig;
import txtreader.ReadDataCache;
import txtreader.ReadItemView;
import txtreader.ReadPageAdapter;
import txtreader.ReadPageProvider;

/**
 * The reader's list. In page mode (a layout manager that scrolls horizontally) it turns whole
 * pages. A long press on text starts a selection, dragging moves its end, and lifting the finger
 * copies the text to the clipboard; the list does not scroll meanwhile.
 * <p>
 * The adapter (a ReadPageProvider) works in window coordinates less this list's position in its
 * parent, which are this list's own only when its parent is at the window's origin; touches and
 * drawing are converted here.
 */
public class ReadRecyclerView extends RecyclerView {
    private final PagerSnapHelper snapHelper = new PageSnapHelper();
    private final GestureDetector gestureDetector;
    private final Paint selectionPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private boolean selecting;
    /** Where the long press was (position, offset in the item's text) and where the drag is. */
    private int anchorPosition, anchorOffset, dragPosition, dragOffset;

    public ReadRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startSelection(e);
            }
        });
    }

    /**
     * Stops scrolling and drops the selection, before new data is shown.
     */
    public void reset() {
        stopScroll();
        selecting = false;
        invalidate();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof ReadLayoutManager) {
            ReadDataCache.instance.setLayoutManager((ReadLayoutManager) layout);
        }
        snapHelper.attachToRecyclerView(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        if (!selecting) {
            return super.dispatchTouchEvent(e);
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            View child = findChildViewUnder(e.getX(), e.getY());
            int offset = child == null ? -1 : offsetForTouch(child, e.getX(), e.getY());
            if (offset >= 0) {
                dragPosition = getChildAdapterPosition(child);
                dragOffset = offset;
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            copySelection();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            selecting = false;
        }
        invalidate();
        return true;
    }

    private void startSelection(MotionEvent e) {
        View child = findChildViewUnder(e.getX(), e.getY());
        if (child == null || getScrollState() != SCROLL_STATE_IDLE) {
            return;
        }
        int offset = offsetForTouch(child, e.getX(), e.getY());
        if (offset < 0) {
            return;
        }
        selecting = true;
        anchorPosition = dragPosition = getChildAdapterPosition(child);
        anchorOffset = dragOffset = offset;
        // The list and its items drop the gesture they had begun.
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        getParent().requestDisallowInterceptTouchEvent(true);
        int color = ReadConfig.getTextColor(getContext(), 2);
        handlePaint.setColor(color);
        selectionPaint.setColor(color & 0x00FFFFFF | 0x40000000);
        invalidate();
    }

    private int offsetForTouch(View child, float x, float y) {
        if (!(getAdapter() instanceof ReadPageProvider)) {
            return -1;
        }
        getLocationInWindow(location);
        return ((ReadPageProvider) getAdapter()).getOffsetForTouch(child,
                x + location[0] - getX(), y + location[1] - getY());
    }

    /** Whether the anchor comes after the dragged end. */
    private boolean isReversed() {
        return anchorPosition > dragPosition
                || (anchorPosition == dragPosition && anchorOffset > dragOffset);
    }

    private void copySelection() {
        boolean reversed = isReversed();
        String text = ((ReadPageAdapter) getAdapter()).getSelectedText(
                reversed ? dragPosition : anchorPosition, reversed ? anchorPosition : dragPosition,
                reversed ? dragOffset : anchorOffset, reversed ? anchorOffset : dragOffset);
        if (!text.isEmpty()) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
                    Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!selecting || !(getAdapter() instanceof ReadPageProvider)) {
            return;
        }
        ReadPageProvider provider = (ReadPageProvider) getAdapter();
        boolean reversed = isReversed();
        int startPosition = reversed ? dragPosition : anchorPosition;
        int endPosition = reversed ? anchorPosition : dragPosition;
        getLocationInWindow(location);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getChildAdapterPosition(child);
            if (position < startPosition || position > endPosition || child.getRight() <= 0
                    || child.getLeft() >= getWidth()) {
                continue;
            }
            // drawSelection puts the item at x 0 and at its window y less this list's y.
            canvas.save();
            canvas.translate(child.getLeft(), getY() - location[1]);
            provider.drawSelection(canvas, child,
                    position == startPosition ? (reversed ? dragOffset : anchorOffset) : -1,
                    position == endPosition ? (reversed ? anchorOffset : dragOffset) : -1,
                    selectionPaint);
            canvas.restore();
            if (position == anchorPosition) {
                drawHandle(canvas, provider, child, anchorOffset);
            }
            if (position == dragPosition) {
                drawHandle(canvas, provider, child, dragOffset);
            }
        }
    }

    /**
     * A small circle under the character at offset. getPointForOffset gives x within the text,
     * which starts at the item's left padding, and y like drawSelection.
     */
    private void drawHandle(Canvas canvas, ReadPageProvider provider, View child, int offset) {
        float radius = provider.getLineHeight() / 4f;
        Point point = provider.getPointForOffset(child, offset);
        canvas.drawCircle(child.getLeft() + ReadItemView.itemPaddingLeft + point.x,
                point.y + getY() - location[1] + radius, radius, handlePaint);
    }

    /**
     * Snaps page mode to the page nearest the middle. Pages hold many items, so a fling aims at an
     * item of the next or previous page, not at the next item as PagerSnapHelper would. Vertical
     * lists are not snapped.
     */
    private static final class PageSnapHelper extends PagerSnapHelper {
        @Override
        public View findSnapView(LayoutManager layoutManager) {
            return layoutManager.canScrollHorizontally() ? super.findSnapView(layoutManager)
                    : null;
        }

        @Override
        public int findTargetSnapPosition(LayoutManager layoutManager, int velocityX,
                int velocityY) {
            // The leftmost page on screen: a drag lays out the page beyond the one it brings in.
            View first = null;
            for (int i = 0; first == null && i < layoutManager.getChildCount(); i++) {
                View child = layoutManager.getChildAt(i);
                if (child.getRight() > 0) {
                    first = child;
                }
            }
            if (!layoutManager.canScrollHorizontally() || first == null) {
                return NO_POSITION;
            }
            int position = layoutManager.getPosition(first);
            if (velocityX < 0) {
                // Back to the page cut by the left edge, or else to the page before.
                return first.getLeft() < 0 ? position : Math.max(position - 1, 0);
            }
            // On to the page right of the leftmost one, laid out or not.
            int count = layoutManager.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = layoutManager.getChildAt(i);
                if (child.getLeft() > first.getLeft()) {
                    return layoutManager.getPosition(child);
                }
            }
            int next = layoutManager.getPosition(layoutManager.getChildAt(count - 1)) + 1;
            return next < layoutManager.getItemCount() ? next : NO_POSITION;
        }
    }
}
