/*
 * Lays out a horizontally paged RecyclerView for a text reader. Items are stacked top to bottom
 * into a column until the next one would pass the content height or pageManager reports a page
 * break, and each column is one page placed beside its neighbours. Scrolling goes from
 * scrollHorizontallyBy through scrollAndRecycle to scrollByAmount; when the edge child's page is
 * used up, it sets currentPosition and scrollOffset and calls fillHorizontal, which builds pages
 * with fillNextPage or fillPrePage before offscreen children are recycled. direction,
 * currentPosition and scrollOffset are shared state that must be set before a fill, because the
 * fill methods read and advance them. Page bounds, offsets and flags live in pageManager, which
 * onLayoutChildren also advances page by page to reach a position passed to scrollToPosition.
 */
package com.qihoo.txtreader.readlayoutmanager;

import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import txtreader.NovelLog;
import txtreader.PageBean;
import txtreader.PageManager;

/**
 * 需要实现横向滑动处理
 * 1.先估计下一页的位置，移动当前页
 * 2.然后补齐下一页的数据
 */
public class ReadLayoutManager extends LinearLayoutManager implements
        RecyclerView.SmoothScroller.ScrollVectorProvider {

    /**
     * Constants for setLayoutMode. onLayoutChildren reads them when the item count shrinks:
     * REMOVE_FROM_START calls pageManager.removeItems, and any other value calls removeItemsAt.
     */
    public static final class LayoutMode {
        /** Items were removed from the front of the list (CacheTrimTask). */
        public static final int REMOVE_FROM_START = 1;
        /** Items were removed from the end of the list. */
        public static final int REMOVE_FROM_END = 2;

        protected LayoutMode() {
        }
    }

    /**
     * 用户指定需要移动的位置
     */
    private int pendingPosition = RecyclerView.NO_POSITION;
    /**
     * 计算当前的view的位置
     */
    private int currentPosition = 0;

    /**
     * 移动的方向
     */
    private int direction = 1;

    /**
     * The x coordinate where the next page column starts. A forward page is laid out rightwards
     * from it and a backward page leftwards, and fillHorizontal moves it by each filled page's
     * width.
     */
    private int scrollOffset = 0;

    /**
     * Scratch list for recycleOffscreenViews. Children are collected first and removed afterwards,
     * so removing them does not shift the indices being iterated.
     */
    private final List<View> viewsToRemove = new ArrayList<View>();
    /**
     * 缓存当前的第一页位置
     */
    private int firstPosition = RecyclerView.NO_POSITION;

    /**
     * 缓存当前的最后一页位置
     */
    private int lastPosition = RecyclerView.NO_POSITION;

    /**
     * The distance consumed by the last scrollAndRecycle. A non-zero value makes onLayoutChildren
     * treat the next layout as a data change rather than a first layout.
     */
    private int lastScrollAmount = 0;

    /**
     * onLayoutChildren scrolls by this amount, negated, after filling, and then resets it to zero.
     */
    private int pendingScrollAmount = 0;

    /**
     * Page bookkeeping shared by every fill path: per page key it holds start and end positions, a
     * leftover vertical offset and first, last and complete flags, plus the current page key.
     */
    public final PageManager pageManager = new PageManager();

    /**
     * The adapter item count from the previous layout pass. It is compared with the new count to
     * find inserted or removed items.
     */
    private int currentItemCount = 0;

    /**
     * Chooses how a smaller item count is passed on to pageManager.
     */
    private int layoutMode = LayoutMode.REMOVE_FROM_START;

    // Horizontal pages; LinearLayoutManager's constructor does not use the context.
    public ReadLayoutManager() {
        // HORIZONTAL makes canScrollVertically return false, so every override below takes its
        // paged branch instead of delegating to the superclass.
        super(null, HORIZONTAL, false);
    }

    private boolean hasPendingScroll() {
        // Set by scrollToPosition and cleared in onLayoutCompleted. While it is set,
        // fillHorizontal creates no pages, because onLayoutChildren has already built them up to
        // the target.
        return pendingPosition != RecyclerView.NO_POSITION;
    }

    private int getEndBound() {
        // The right edge of the usable area. In a backward scroll, a child whose left edge reaches
        // it is offscreen.
        return getWidth() - getPaddingRight();
    }

    private int getContentSpan() {
        // The page height used both for fitting items and for page offsets. In a forward fill an
        // item fits while its bottom stays at or below this value.
        return getHeight() - getPaddingTop() - getPaddingBottom() + 2;
    }

    private View getLastVisibleView() {
        // Returns null when there are no children, which scrollByAmount treats as nothing to
        // scroll.
        return getChildAt(getChildCount() - 1);
    }

    /**
     * amount is the requested scroll delta, and its sign picks which edge is tested. It runs after
     * the children have been offset, so the decorated bounds it checks are the positions after the
     * scroll.
     */
    private void recycleOffscreenViews(int amount, RecyclerView.Recycler recycler) {
        if (getChildCount() == 0 || amount == 0) {
            return;
        }

        // Forward scrolling drops children whose getDecoratedRight is at or before the left padding. Backward scrolling drops
        // those whose getDecoratedLeft reaches the end bound.
        if (amount > 0) {  // Scrolling forward
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != null && getDecoratedRight(child) <= getPaddingLeft()) {
                    viewsToRemove.add(child);
                }
            }
        } else {  // Scrolling backward
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (child != null && getDecoratedLeft(child) >= getEndBound()) {
                    viewsToRemove.add(child);
                }
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Remove and recycle each child
        for(int i = 0;i<viewsToRemove.size();i++){
            // The position is read before the view is recycled; the builder only gathers these
            // positions for a single debug line.
            stringBuilder.append(getPosition(viewsToRemove.get(i))).append(", ");
            removeAndRecycleView(viewsToRemove.get(i), recycler);
        }
        if(!TextUtils.isEmpty(stringBuilder.toString())){
            NovelLog.debug("ReadLayoutManager", "removeAndRecycleView position: " + stringBuilder.toString());
        }
        // Clearing the list stops these views from being handled again on the next call.
        viewsToRemove.clear();
    }

    /**
     * Builds whole pages until at least |amount| pixels of width are covered or positions run out.
     * Each pass builds one page in the current direction. Example: with amount -1080 and pages
     * 1080 wide, exactly one backward page is built.
     */
    private void fillHorizontal(int amount, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int remainingSpace = Math.abs(amount);
        NovelLog.info("ReadLayoutManager", "----------------- fillHorizontal start layout -----------------");
        // Fill space in the direction of scrolling
        while (remainingSpace > 0 && canContinueFill(state)) {
            // Without a pending scroll, a page must exist for currentPosition before filling; the
            // pending-scroll path has already created the pages it needs.
            if (!hasPendingScroll()) {
                // Position 0 is the start of the content. A fresh PageBean is stored under key 1,
                // and the current page key is marked as starting at 0, as the first page and as
                // not the last page.
                if (currentPosition == 0) {
                    pageManager.putPage(1, new PageBean());
                    int pageKey = pageManager.getCurrentPageKey();
                    pageManager.setIndex(pageKey, 0);
                    pageManager.setStartPosition(pageKey, currentPosition);
                    pageManager.setFirstPage(pageKey, true);
                    pageManager.setLastPage(pageKey, false);
                } else {
                    // 这里判断下是否需要添加一个页面，然后执行初始化数据
                    addNewPage(currentPosition);
                }
            }

            // Both fill methods return a view whose margin width is taken as the width of the page
            // just built.
            View child = isForward() ? fillNextPage(recycler,state): fillPrePage(recycler,state);
            // Forward pages move the column start rightwards and backward pages move it leftwards,
            // so consecutive pages sit edge to edge.
            scrollOffset = isForward() ? scrollOffset + getMarginWidth(child) : scrollOffset - getMarginWidth(child);
            remainingSpace -= getMarginWidth(child);
        }
        NovelLog.info("ReadLayoutManager", "fillHorizontal end page info: " + pageManager.getPageInfo(pageManager.getCurrentPageKey()));
        // Cached first and last positions feed scrollToPosition and the direction choice in onLayoutChildren.
        // They are updated only when the state is not measuring.
        if(!state.isMeasuring() && getChildCount() != 0){
            firstPosition = getPosition(getChildAt(0));
            lastPosition = getPosition(getLastVisibleView());
        }
    }


    /**
     * Returns how far content may move for dx. The whole amount is returned while the edge child
     * is still fully offscreen after the move, a clamped distance at either end of the list, and
     * otherwise the whole amount after filling the next or previous page. It also sets direction,
     * which the fill and recycle steps read.
     */
    private int scrollByAmount(int amount, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (amount > 0) {  // Content moves left
            direction = 1;
            View lastView = getLastVisibleView();
            int endBound = getEndBound();
            if (lastView != null) {
                // The last child's left edge stays past the end bound after the move, so it is
                // still offscreen. Example: endBound 1080, left 2160, amount 50 gives 2110 > 1080,
                // so 50 is returned without a fill.
                if (getDecoratedLeft(lastView)  - amount > endBound) {
                    return amount;
                }
                int lastViewPosition = getPosition(lastView);
                // At the final item, the scroll is clamped so the item's right edge stops at the
                // end bound. Example: right 1200, endBound 1080, amount 300 returns 120.
                if (lastViewPosition == state.getItemCount() - 1 && getDecoratedRight(lastView) - amount <= endBound && canFillMore(state)) {
                    return getDecoratedRight(lastView) - endBound;
                }
                // Filling starts at the item after the last child, and the new column begins at
                // that child's right edge.
                currentPosition = lastViewPosition + 1;
                scrollOffset = getDecoratedRight(lastView);
                fillHorizontal(amount, recycler, state);
                return amount;
            } else {
                return 0;
            }
        } else {  // Content moves right
            direction = -1;
            View firstView = getChildAt(0);
            int startBound = getPaddingLeft();
            if (firstView != null) {
                // With a negative amount, the first child's right edge stays left of the padding
                // after the move, so it remains offscreen and no fill is needed.
                if (getDecoratedRight(firstView) - amount < startBound) {
                    return amount;
                }
                int firstViewPosition = getPosition(firstView);
                // At item 0, the scroll is clamped so its left edge stops at the left padding.
                // Example: left -200, padding 0, amount -300 gives 100 >= 0, so -200 is returned.
                if (firstViewPosition == 0 && getDecoratedLeft(firstView) - amount >= startBound) {
                    return getDecoratedLeft(firstView) - startBound;
                }
                // The previous page is built leftwards from the first child's left edge, starting
                // at the item before it.
                currentPosition = firstViewPosition - 1;
                scrollOffset = getDecoratedLeft(firstView);
                fillHorizontal(amount, recycler, state);
                return amount;
            } else {
                return 0;
            }
        }
    }

    /**
     * Lays out one page column top-down, starting at the start position pageManager holds for
     * currentPosition's page. It stops at an overflow, at the end of the adapter or at a page
     * break, and records the end position and leftover offset. It leaves currentPosition one past
     * the page's last item, or on the item that overflowed.
     */
    private View fillNextPage(RecyclerView.Recycler recycler, RecyclerView.State state) {
        NovelLog.info("ReadLayoutManager", "fillNextPage");
        int pageKey = pageManager.getPageKey(currentPosition);
        int offsetY = getPaddingTop();
        // The page is rebuilt from its recorded start, not from currentPosition.
        currentPosition = pageManager.getStartPosition(pageKey);
        View view;
        while (true) {
            view = recycler.getViewForPosition(currentPosition);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int heightMargin = getMarginHeight(view);
            int startOffsetX = scrollOffset;
            int endOffsetX = scrollOffset + getMarginWidth(view);
            int endOffsetY = offsetY + heightMargin;
            //表示这里已经填充满了一整页
            if (!isWithinBounds(endOffsetY) && currentPosition > pageManager.getStartPosition(pageKey)) {
                removeView(view);
                // The item that overflowed belongs to the next page, so the page ends one position
                // earlier. An item taller than a page still takes a page of its own.
                pageManager.setEndPosition(pageKey,currentPosition - 1);
                // 需要添加一个页面，然后执行初始化数据
                pageManager.completePage(pageKey);
                // offsetY is the bottom of the last item that fitted, so in the example above this
                // stores 800 - 1000 = -200. fillPrePage uses that value to place the page's
                // bottom.
                int nextPageOffset = offsetY - getContentSpan();
                pageManager.setOffset(pageKey, nextPageOffset);
                break;
            } else {
                layoutDecoratedWithMargins(view,startOffsetX,offsetY,endOffsetX,endOffsetY);
                // direction is 1 here, because fillHorizontal calls fillNextPage only when
                // isForward.
                currentPosition = currentPosition + direction;
                // Reaching the adapter end marks this page as the last one and ends it at the item
                // just placed.
                if (!canContinueFill(state)) {
                    pageManager.setLastPage(pageKey, true);
                    pageManager.setEndPosition(pageKey,currentPosition - 1);
                    int nextPageOffset = endOffsetY - getContentSpan();
                    pageManager.setOffset(pageKey, nextPageOffset);
                    break;
                }
                pageManager.setLastPage(pageKey, false);
                // A page break recorded at the item just placed closes the page even though space
                // remains below it.
                if(pageManager.isPageBreak(currentPosition - 1)){
                    pageManager.setEndPosition(pageKey,currentPosition - 1);
                    int nextPageOffset = endOffsetY - getContentSpan();
                    pageManager.setOffset(pageKey, nextPageOffset);
                    // 需要添加一个页面，然后执行初始化数据
                    pageManager.completePage(pageKey);
                    break;
                }
                offsetY = endOffsetY;
            }
        }
        return view;
    }

    /**
     * The consumed distance is worked out first, because scrollByAmount places the new page's
     * children relative to the current layout. All children, new ones included, are then shifted
     * together. Recycling uses the sign of the requested amount, not the consumed value.
     */
    private int scrollAndRecycle(int amount, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || amount == 0) {
            return 0;  // No scrolling if there are no views or amount is 0
        }
        int consumedAmount = scrollByAmount(amount, recycler, state);
        // Adjust child views after scrolling
        offsetChildrenHorizontal(-consumedAmount);
        // Recycle views that are no longer visible
        recycleOffscreenViews(amount,recycler);
        lastScrollAmount = consumedAmount;
        return consumedAmount;  // Return actual amount scrolled
    }

    /**
     * Lays out a page column bottom-up from its end position, adding each view at child index 0 so
     * children stay in position order. The bottom is the content span plus the page's stored
     * offset. Example: span 1000 and offset -200 put the bottom at 800; items 400 high fill 400 to
     * 800, then 0 to 400, and the loop stops at 0.
     */
    private View fillPrePage(RecyclerView.Recycler recycler, RecyclerView.State state) {
        NovelLog.info("ReadLayoutManager", "fillPrePage");
        int pageKey = pageManager.getPageKey(currentPosition);
        pageManager.currentPage = pageManager.getPage(pageKey);
        PageBean pageBean = pageManager.currentPage;
        int startOffsetY = 0;
        if(pageBean != null){
            // Without a stored page the offset stays 0, and the column's bottom is the full
            // content span.
            startOffsetY = pageBean.offset;
        }
        int endOffsetY = getContentSpan() + startOffsetY;
        View view = recycler.getViewForPosition(0);
        currentPosition = pageManager.getEndPosition(pageKey);
        while (isWithinBounds(endOffsetY)) {
            if (!canContinueFill(state)) {
                break;
            }
            view = recycler.getViewForPosition(currentPosition);
            addView(view, 0);
            measureChildWithMargins(view, 0, 0);
            int widthMargin = getMarginWidth(view);
            int heightMargin = getMarginHeight(view);
            int startOffsetX = scrollOffset - widthMargin;
            int endOffsetX = scrollOffset;
            int offsetY = endOffsetY - heightMargin;
            layoutDecoratedWithMargins(view,startOffsetX,offsetY,endOffsetX,endOffsetY);
            endOffsetY = endOffsetY - heightMargin;
            // direction is -1 here, so the positions count down.
            currentPosition = currentPosition + direction;

        }
        return view;
    }

    /**
     * True when there are no children, when the last child is not the final adapter item, or when
     * its bottom is within the content span. scrollByAmount clamps at the list end only when this
     * holds.
     */
    private boolean canFillMore(RecyclerView.State state) {
        int childCount = getChildCount();
        if (childCount <= 0) return true;

        View lastVisibleChild = getChildAt(childCount - 1);
        if (lastVisibleChild == null) return true;

        return getPosition(lastVisibleChild) != state.getItemCount() - 1 || getDecoratedBottom(lastVisibleChild) <= getContentSpan();
    }

    private boolean canContinueFill(RecyclerView.State state) {
        // Only adapter positions, 0 to getItemCount() - 1, are filled.
        return currentPosition >= 0 && currentPosition < state.getItemCount();
    }

    /**
     * Width including decorations and horizontal margins. fillHorizontal uses it as the width of a
     * page.
     */
    private int getMarginWidth(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
    }

    /**
     * A forward fill grows downwards, so an item fits while its bottom is at most the content
     * span. A backward fill grows upwards and goes on while the bottom is still above 0.
     */
    private boolean isWithinBounds(int endOffsetY) {
        // For vertical layout, check the end position
        if (isForward()) {
            return getContentSpan() - endOffsetY >= 0;
        } else {
            return endOffsetY > 0;
        }
    }

    /**
     * Height including decorations and vertical margins, which is each item's step down the page
     * column.
     */
    private int getMarginHeight(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;
    }


    /**
     * direction is -1 after a backward scroll or a pending jump to a position before
     * firstPosition; each other layout sets it to 1.
     */
    private boolean isForward() {
        return direction == 1;
    }

    /**
     * 新建一个页面，同时初始化数据
     *
     * @param position
     */
    private void addNewPage(int position) {
        // A new page is made only when the current page is complete and position lies past its
        // end; otherwise the existing current page is kept.
        pageManager.currentPage = pageManager.getPage(pageManager.getCurrentPageKey());
        if (pageManager.currentPage != null && position > pageManager.currentPage.endPosition && pageManager.currentPage.complete) {
            // The result of createNextPage is only logged, and the fill goes on either way.
            if(pageManager.createNextPage()){
                NovelLog.info("ReadLayoutManager", "addNewPage init data success: " + pageManager.getPageInfo(pageManager.getCurrentPageKey()));
            }else{
                NovelLog.debug("ReadLayoutManager", "addNewPage init data fail !!");
            }
        }
    }

    @Override
    public final void startSmoothScroll(RecyclerView.SmoothScroller smoothScroller) {
        super.startSmoothScroll(smoothScroller);
    }

    @Override
    public final void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        // Clearing the target after a layout pass lets fillHorizontal go back to creating pages
        // itself.
        if (canScrollHorizontally()) {
            pendingPosition = RecyclerView.NO_POSITION;
        }
    }

    @Override
    public final int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The superclass handles any vertical orientation; the HORIZONTAL one set in the
        // constructor takes the paged path.
        if (canScrollVertically()) {
            return super.scrollHorizontallyBy(dx, recycler, state);
        }
        // Scroll logic for horizontal scrolling
        return scrollAndRecycle(dx, recycler, state);
    }


    @Override
    public final int scrollVerticallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.scrollVerticallyBy(dx, recycler, state);
    }

    @Override
    public final RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // WRAP_CONTENT in both directions, so each item's measured height decides how many items
        // fit on a page.
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public final PointF computeScrollVectorForPosition(int targetPosition) {
        if (canScrollVertically()) {
            return super.computeScrollVectorForPosition(targetPosition);
        }
        // Only the sign along x is given. Example: with the first child at position 10, target 3
        // gives (-1, 0) and target 12 gives (1, 0).
        if (getChildCount() == 0) {
            return null;
        }
        final View firstChild = getChildAt(0);
        if (firstChild != null) {
            final int firstChildPos = getPosition(firstChild);
            final float direction = targetPosition < firstChildPos ? -1 : 1;
            return new PointF(direction, 0);
        }
        return null;
    }


    /**
     * Rebuilds the visible layout from scratch. It picks a start (the pending target, the first
     * visible item after a data change, or position 0), detaches all children and fills one screen
     * width of pages.
     */
    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            if (canScrollVertically()) {
                super.onLayoutChildren(recycler, state);
                return;
            }
            if (state.getItemCount() == 0) {
                removeAndRecycleAllViews(recycler);
                return;
            }
            // Pre-layout passes lay out nothing.
            if (state.isPreLayout()) {
                return;
            }
            if (hasPendingScroll()) {
                NovelLog.info("ReadLayoutManager", "onLayoutChildren start scroll");
                currentPosition = pendingPosition;
                long start = System.currentTimeMillis();
                // Lay out pages one by one until the page holding the pending position is known
                while (pageManager.getEndPosition(pageManager.getCurrentPageKey()) < pendingPosition) {
                    direction = 1;
                    if (pageManager.createNextPage()) {
                        int pageKey = pageManager.getCurrentPageKey();
                        int offsetY = getPaddingTop();
                        int position = pageManager.getStartPosition(pageKey);
                        while (position >= 0 && position < state.getItemCount()) {
                            // Each view is added, measured and removed again, only to find where
                            // this page ends; nothing stays laid out here.
                            View view = recycler.getViewForPosition(position);
                            addView(view);
                            measureChildWithMargins(view, 0, 0);
                            int heightMargin = getMarginHeight(view);
                            removeView(view);
                            int endOffsetY = offsetY + heightMargin;
                            if (!isWithinBounds(endOffsetY) && position > pageManager.getStartPosition(pageKey)) {
                                removeView(view);
                                // The same rule as in fillNextPage: the overflowing item is
                                // excluded from this page, unless it is the page's first.
                                position--;
                                pageManager.setEndPosition(pageKey, position);
                                // 需要添加一个页面，然后执行初始化数据
                                pageManager.completePage(pageKey);
                                int nextPageOffset = offsetY - getContentSpan();
                                pageManager.setOffset(pageKey, nextPageOffset);
                                break;
                            }
                            position++;
                            // At the adapter end the page is marked last, and position steps back
                            // to the last item measured.
                            boolean canContinue = position >= 0 && position < state.getItemCount();
                            if (!canContinue) {
                                pageManager.setLastPage(pageKey, true);
                                position--;
                                pageManager.setEndPosition(pageKey, position);
                                int nextPageOffset = endOffsetY - getContentSpan();
                                pageManager.setOffset(pageKey, nextPageOffset);
                                break;
                            }
                            pageManager.setLastPage(pageKey, false);
                            int lastLaidOutPosition = position - 1;
                            if(pageManager.isPageBreak(lastLaidOutPosition)){
                                pageManager.setEndPosition(pageKey, lastLaidOutPosition);
                                int nextPageOffset = endOffsetY - getContentSpan();
                                pageManager.setOffset(pageKey, nextPageOffset);
                                // 需要添加一个页面，然后执行初始化数据
                                pageManager.completePage(pageKey);
                                break;
                            }
                            offsetY = endOffsetY;
                        }
                        NovelLog.info("ReadLayoutManager", "add new page init data success: " + pageManager.getPageInfo(pageManager.getCurrentPageKey()));
                    } else {
                        NovelLog.debug("ReadLayoutManager", "add new page init data fail !!");
                        break;
                    }
                }
                long end = System.currentTimeMillis();
                NovelLog.debug("ReadLayoutManager", "onLayoutChildren calculatePendingScrollPosition spend time: " + (end - start));
                //向后滚动
                if (pendingPosition >= lastPosition) {
                    direction = 1;
                }
                //向前滚动的判断
                if (pendingPosition < firstPosition) {
                    direction = -1;
                }
            } else {
                // A previous scroll or a cached range means this is a relayout, not the first
                // layout.
                final boolean dataSetChanged = lastScrollAmount != 0 || (firstPosition != RecyclerView.NO_POSITION && lastPosition != RecyclerView.NO_POSITION);
                if (dataSetChanged) {
                    NovelLog.info("ReadLayoutManager", "onLayoutChildren data change");
                    NovelLog.debug("ReadLayoutManager", "mCurrentItemCount: " + currentItemCount + ", state.getItemCount(): " + state.getItemCount());
                    // More items: the previous last index is recorded, so a count going from 50 to
                    // 60 adds 49 to insertedPositions.
                    if (currentItemCount < state.getItemCount()) {
                        pageManager.insertedPositions.add(currentItemCount - 1);
                    }
                    if (currentItemCount > state.getItemCount()) {
                        // Fewer items: the difference is passed on, so a count going from 60 to 50
                        // removes 10.
                        int removePositionCount = currentItemCount - state.getItemCount();
                        if (layoutMode == LayoutMode.REMOVE_FROM_START) {
                            pageManager.removeItems(removePositionCount);
                        } else {
                            pageManager.removeItemsAt(currentItemCount, removePositionCount);
                        }
                    }
                    currentItemCount = state.getItemCount();
                    // The relayout resumes from the first visible item; in backward mode that is
                    // the start of the last visible item's page.
                    currentPosition = findFirstVisibleItemPosition();
                } else {
                    NovelLog.info("ReadLayoutManager", "onLayoutChildren init");
                    currentPosition = 0;
                }
                direction = 1;
            }
            currentItemCount = state.getItemCount();
            detachAndScrapAttachedViews(recycler);
            // A forward fill starts its column at the left padding, and a backward fill starts at
            // the end bound and builds leftwards.
            scrollOffset = isForward() ? getPaddingLeft() : getEndBound();
            // One screen width of content, which is normally one page.
            final int remainingSpace = getEndBound() - getPaddingLeft();
            fillHorizontal(remainingSpace, recycler, state);
            if (pendingScrollAmount != 0) {
                scrollAndRecycle(-pendingScrollAmount, recycler, state);
                pendingScrollAmount = 0;  // Reset pending scroll amount
            }
        } catch (IndexOutOfBoundsException e) {
            NovelLog.error("ReadLayoutManager", "onLayoutChildren error: " + e.getMessage());
        }
    }

    @Override
    public final void scrollToPosition(int position) {
        if (canScrollVertically()) {
            super.scrollToPosition(position);
            return;
        }

        // If the view is empty or position is out of bounds, do nothing
        if (getChildCount() == 0 || position < 0 || position > getItemCount() - 1) {
            return;
        }

        // If the current first or last position isn't set, do nothing
        if (firstPosition == RecyclerView.NO_POSITION || lastPosition == RecyclerView.NO_POSITION) {
            // firstPosition and lastPosition are cached by fillHorizontal, so nothing happens
            // before the first layout pass that is not measuring.
            return;
        }

        // If the position is already in view, don't trigger layout again
        if (position >= firstPosition && position <= lastPosition) {
            return;
        }

        // Set the pending position and trigger a scroll
        pendingPosition = position;
        // The jump happens on the next layout pass: onLayoutChildren builds pages up to the
        // target, and onLayoutCompleted clears it.
        requestLayout();
    }


    @Override
    public final boolean isAutoMeasureEnabled() {
        // RecyclerView measures through a layout pass when its size is wrap_content, and
        // fillHorizontal skips caching positions while state.isMeasuring().
        return true;
    }

    /**
     * Takes a LayoutMode constant. Only REMOVE_FROM_START is compared, so any other value takes
     * the removeItemsAt branch.
     */
    public final void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    /**
     * In forward mode this uses the superclass answer, and in backward mode it returns the start
     * of the page holding the last visible item. onLayoutChildren uses the result as the restart
     * position after a data change.
     */
    @Override
    public final int findFirstVisibleItemPosition() {
        if (canScrollVertically()) {
            return super.findFirstVisibleItemPosition();
        }
        int currentFirstPosition;
        if (isForward()) {
            currentFirstPosition = super.findFirstVisibleItemPosition();
        } else {
            int lastPosition = findLastVisibleItemPosition();
            int pageKey = pageManager.getPageKey(lastPosition);
            currentFirstPosition = pageManager.getStartPosition(pageKey);
        }
        int currentLastPosition = pageManager.getEndPosition(pageManager.getCurrentPageKey());
        // The result is capped at the current page's end. Example: a start of 30 with a current
        // page ending at 27 returns 27.
        if (currentFirstPosition > currentLastPosition) {
            currentFirstPosition = currentLastPosition;
        }
        NovelLog.info("ReadLayoutManager", "findFirstVisibleItemPosition position: " + currentFirstPosition);
        return currentFirstPosition;
    }
}
