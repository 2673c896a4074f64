/*
 * Backs the reader RecyclerView with a flat list of rows built from one or more chapters. Each
 * chapter in novels owns a contiguous run of items: its text lines, then one trailing row. Chapter
 * k therefore starts at the sum of (lines + 1) over the chapters before it, and getChapterAt,
 * getChapterOffset and CacheTrimTask all depend on this layout. A row's type picks its view
 * holder. prepareChapter replaces the data and fires the registered one-shot NovelDataCallbacks.
 * preloadNextChapter asks the activity for the next chapter once the last one is reached. The
 * ReadPageProvider methods map touches and offsets to text positions for selection.
 */
package txtreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.browser.plugin.aidl.entity.BookModelNovel;
import com.qihoo.txtreader.R;
import com.qihoo.txtreader.activity.ReadActivity;
import com.qihoo.txtreader.readlayoutmanager.ReadLayoutManager;
import com.qihoo.txtreader.readrecyclerview.ReadRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycle view adapter based on chapter
 */
public final class ReadPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        ReadPageProvider {
    public final Context context;
    /**
     * text list read from novels
     */
    public List<ReadItemBean> items;
    /**
     * Chapters in display order. This list must stay in step with items, with each chapter
     * covering exactly its line count plus one rows.
     */
    public List<BookModelNovel> novels;
    /**
     * One-shot: the list is replaced before every notifyDataChanged or notifyLoadFailed calls the
     * callbacks, so a callback must register again for each change, from its call or later.
     */
    private List<NovelDataCallback> callbacks;
    /**
     * page mode read from the reader config
     */
    private int pageMode;
    /**
     * Used for reset when chapter data is replaced, and for its x/y offset in the coordinate
     * conversions.
     */
    private ReadRecyclerView recyclerView;
    public ReadErrorListener errorListener;
    /**
     * Reused buffers that avoid allocating on each touch or draw. getPointForOffset returns the
     * shared point itself, so a caller must copy it before the next call.
     */
    private final int[] location = new int[2];
    private final Point point = new Point();
    private final Path selectionPath = new Path();

    public ReadPageAdapter (Context context, ReadRecyclerView recyclerView) {
        this.items = new ArrayList();
        this.novels = new ArrayList();
        this.callbacks = new ArrayList();
        // Captured here and re-read only by prepareChapter. isDayMode checks it against 0.
        this.pageMode = ReadConfig.instance.getPageMode();
        this.context = context;
        this.recyclerView = recyclerView;
    }

    /**
     * Get the first item position of the adapter
     */
    public static int getFirstItemPosition (RecyclerView recyclerView) {
        // The cast requires a ReadLayoutManager. With no layout manager set, the position is 0.
        ReadLayoutManager readLayoutManager = (ReadLayoutManager) recyclerView
                .getLayoutManager();
        int firstItemPosition = 0;
        if (readLayoutManager != null) {
            firstItemPosition = readLayoutManager.findFirstVisibleItemPosition();
        }
        return firstItemPosition;
    }

    /**
     * Wrap text lines into items, followed by a loading item
     */
    public static List<ReadItemBean> buildItems (List<String> strings) {
        // The first line becomes the title row. The loading row appended below makes each chapter
        // lines + 1 rows long.
        List<ReadItemBean> readItemBeans = ReadItemBean.fromTextList(strings);
        // add loading item at the bottom
        readItemBeans.add(ReadItemBean.create("", false, 3));
        return readItemBeans;
    }

    // a state of 0 hides the view but keeps its space
    private static void setItemVisibility (View view, int state) {
        // Any non-zero state, for example -2, makes the view visible.
        view.setVisibility(state == 0 ? View.INVISIBLE
                : View.VISIBLE);
    }

    @Override
    public int getItemCount () {
        return this.items.size();
    }


    /**
     * Get the adapter type
     */
    @Override
    public int getItemViewType (int position) {
        // With no rows the answer is 1, the text type, and the list is never indexed.
        int type = 1;
        if (this.items.size() != 0) {
            ReadItemBean itemBean = this.items.get(position);
            type = itemBean.type;
        }
        return type;
    }

    /**
     * Get offset of cursor position given touched coordinate
     */
    @Override
    public int getOffsetForTouch (View itemView, float x, float y) {
        // Returns -1 when the view is hidden or is not a ReadItemView.
        if (itemView.isShown()) {
            if (itemView instanceof ReadItemView) {
                ReadItemView readItemView = (ReadItemView) itemView;
                // Converts the touch into the text view's own coordinates: it subtracts the view's
                // window position, then adds the RecyclerView's offset and the top padding.
                readItemView.getItemContent().getLocationInWindow(this.location);
                return readItemView.getItemContent().getOffsetForPosition(x
                        - this.location[0] + this.recyclerView.getX(),
                        y - this.location[1] + this.recyclerView.getY()
                                + readItemView.getItemContent().getPaddingTop());
            }
        }
        return -1;
    }

    /**
     * Get coordinate given character offset
     */
    @Override
    public Point getPointForOffset (View itemView, int offset) {
        // -1000, -1000 marks no position. It is returned when the view is hidden, is not a
        // ReadItemView, or has no text layout yet.
        point.set(-1000, -1000);
        if (itemView.isShown()) {
            if (itemView instanceof ReadItemView) {
                ReadItemView readItemView = (ReadItemView) itemView;
                Layout layout = readItemView.getItemContent().getLayout();
                if (layout != null) {
                    readItemView.getItemContent().getLocationInWindow(
                            this.location);
                    // x is clamped to the range 0 to the text view's width, so an offset past the
                    // line end stays inside the view.
                    final int offsetX = (int) Math.max(0, Math.min(
                            readItemView.getItemContent().getWidth(),
                            layout.getPrimaryHorizontal(offset)));
                    // y is the line top plus the paint's recommended line spacing
                    // (getFontMetricsInt(null)), so it points just below that line. It is moved
                    // into window coordinates and then made relative to the RecyclerView.
                    final int offsetY = (int) (layout.getLineTop(layout
                            .getLineForOffset(offset))
                            + readItemView.getItemContent().getPaint()
                                    .getFontMetricsInt(null) + this.location[1] - this.recyclerView
                            .getY());
                    point.set(offsetX, offsetY);
                }
            }
        }
        return point;
    }

    /**
     * Initialize each type of views
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent,
            int viewType) {
        // Maps the row type to its holder: 2 end, 3 loading, 4 error, and anything else a text
        // row.
        if (viewType == 2) {
            View end = LayoutInflater.from(this.context).inflate(
                    R.layout.item_read_end, parent, false);
            // End rows are hidden in page mode 0, keeping their space, and visible otherwise.
            // onBindViewHolder repeats this so recycled holders follow the mode too.
            if (isDayMode()) {
                setItemVisibility(end, 0);
            } else {
                setItemVisibility(end, -2);
            }
            return new ReadEndViewHolder(end);
        } else if (viewType == 3) {
            View loading = LayoutInflater.from(this.context).inflate(
                    R.layout.item_read_loading, parent, false);
            return new ReadLoadingViewHolder(loading);
        } else if (viewType == 4) {
            View error = LayoutInflater.from(this.context).inflate(
                    R.layout.item_read_error, parent, false);
            return new ReadErrorViewHolder(error);
        } else {

            // Text rows are built in code, not inflated, at full width with wrap-content height.
            ReadItemView content = new ReadItemView(parent.getContext());
            content.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new ReadEmptyViewHolder(content);
        }
    }

    /**
     * Get the selected text between the given positions and offsets
     */
    public String getSelectedText (int posStart, int posEnd, int offsetStart,
            int offsetEnd) {
        // Offsets are view offsets. Each offset in an item that is not a title is reduced by the
        // indent length, then clamped at 0.
        StringBuilder stringBuilder = new StringBuilder();
        // Rows outside items skip the indent adjustment.
        if (posStart >= 0 && posStart < this.items.size()){
            ReadItemBean readItemBean = this.items.get(posStart);
            if(readItemBean != null && !readItemBean.isTitleText) {
                offsetStart = offsetStart - ReadItemView.getIndentLength();
            }
        }
        if (posEnd >= 0 && posEnd < this.items.size() && !this.items.get(posEnd).isTitleText) {
            offsetEnd = offsetEnd - ReadItemView.getIndentLength();
        }
        // Example with indent length 2: offsets 5 and 9 on a non-title row become 3 and 7, and
        // offsets 1 and 0 become 0.
        offsetStart = offsetStart < 0 ? 0 : offsetStart;
        offsetEnd = offsetEnd < 0 ? 0 : offsetEnd;
        // A single row goes straight to substring, so after adjustment offsetEnd must be at least
        // offsetStart and no greater than the text length.
        if (posStart == posEnd) {
            if (posStart < this.items.size()) {
                String string = this.items.get(posStart).getDisplayText();
                stringBuilder.append(string.substring(offsetStart, offsetEnd));
            }
        } else {
            // The first row is cut from offsetStart and the last row up to offsetEnd, with the
            // rows between kept whole and joined by newlines. For example, rows "abcd" and "efgh"
            // with adjusted offsets 1 and 2 give "bcd\nef". An offset at or beyond a row's length
            // leaves that row whole, and positions beyond items are skipped.
            for (int i = posStart; i <= posEnd; i++) {
                if (i < this.items.size()) {
                    String currentLine = this.items.get(i).getDisplayText();
                    if (i == posStart && offsetStart < currentLine.length()) {
                        currentLine = currentLine.substring(offsetStart);
                    }
                    if (i == posEnd && offsetEnd < currentLine.length()) {
                        currentLine = currentLine.substring(0, offsetEnd);
                    }
                    stringBuilder.append(currentLine);
                    if (i != posEnd) {
                        stringBuilder.append("\n");
                    }
                }
            }
        }
        NovelLog.debug("readMode_COPY", "copy text: " + stringBuilder);
        return stringBuilder.toString();
    }

    /**
     * Highlight selection
     */
    @Override
    public void drawSelection (Canvas canvas, View itemView, Integer start,
            Integer end, Paint selectionPaint) {
        if (itemView.isShown() && canvas != null && selectionPaint != null) {
            // The canvas is moved to the row's top relative to the RecyclerView, shifted by the
            // left padding and up by half the top padding, then clipped to the row, so only this
            // row is painted.
            itemView.getLocationInWindow(this.location);
            canvas.save();
            canvas.translate(ReadItemView.itemPaddingLeft, this.location[1]
                    - this.recyclerView.getY()
                    - ReadItemView.getItemPaddingTop() / 2);
            canvas.clipRect(0, 0, itemView.getWidth(), itemView.getHeight());
            // Start and end both -1 means the whole row is selected, and the else branch fills its
            // full rectangle.
            if (start != -1 || end != -1) {
                if (itemView instanceof ReadItemView) {
                    ReadItemView readItemView = (ReadItemView) itemView;
                    Layout layout = readItemView.getItemContent().getLayout();
                    if (layout != null) {
                        // A start of -1 means the selection begins at the row's start. An end of
                        // -1 means it runs to the end of the text.
                        if (start == -1) {
                            start = 0;
                        }
                        int length;
                        if (end == -1) {
                            length = readItemView.getItemContent().getText()
                                    .length();
                        } else {
                            length = end;
                        }
                        layout.getSelectionPath(start, length, this.selectionPath);
                        // An open-ended selection also gets a rectangle from the top of the last
                        // selected line down to the bottom of the text view. It starts at the
                        // start offset if the selection is on one line, and at that line's left
                        // edge otherwise, so the space below the text is covered too.
                        if (end == -1) {
                            int lineEnd = layout.getLineForOffset(start);
                            int offsetLineStart = lineEnd;
                            if (lineEnd != layout.getLineForOffset(length)) {
                                offsetLineStart = layout.getLineForOffset(length);
                            }
                            float offsetStart;
                            if (lineEnd == offsetLineStart) {
                                offsetStart = layout.getPrimaryHorizontal(start);
                            } else {
                                offsetStart = layout
                                        .getLineLeft(offsetLineStart);
                            }
                            this.selectionPath.addRect(
                                    offsetStart,
                                    layout.getLineTop(offsetLineStart),
                                    layout.getWidth()
                                            + layout.getLineLeft(offsetLineStart),
                                    readItemView.getItemContent().getHeight(),
                                    Path.Direction.CW);
                        }
                        canvas.drawPath(this.selectionPath, selectionPaint);
                    }
                }
            } else {
                canvas.drawRect(
                        new Rect(0, 0, itemView.getWidth(), itemView.getHeight()),
                        selectionPaint);
            }
            // Pairs with save, undoing the translate and clip for later drawing.
            canvas.restore();
        }
    }

    /**
     * Initialize views and setListener
     */
    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder viewHolder,
            int position) {
        int type = getItemViewType(position);
        ((ThemeAware) viewHolder).applyTheme();
        ReadItemBean readItemBean = this.items.get(position);
        // Type 1 holders must wrap a ReadItemView, as onCreateViewHolder creates them.
        if (type == 1) {
            ((ReadItemView) viewHolder.itemView).setReadItemBean(readItemBean);
        }
        if (type == 2) {
            if (isDayMode()) {
                setItemVisibility(viewHolder.itemView, 0);
            } else {
                setItemVisibility(viewHolder.itemView, -2);
            }
        }
        // The current errorListener is attached on every bind, so a change to it reaches error
        // rows bound afterwards.
        if (type == 4) {
            ((ReadErrorViewHolder) viewHolder).listener = this.errorListener;
        }
    }

    /**
     * Replace the adapter data with the given chapter
     */
    public void setChapterData (RecyclerView recyclerView, BookModelNovel novel) {
        NovelLog.info("readMode_UI",
                "setChapterData novelTitle: " + novel.novelTitle);
        // Page mode 0 installs a fresh ReadLayoutManager in layout mode 0 before the data is
        // replaced.
        if (isDayMode()) {
            ReadLayoutManager readLayoutManager = new ReadLayoutManager();
            readLayoutManager.setLayoutMode(0);
            recyclerView.setLayoutManager(readLayoutManager);
        }
        // New lists replace the old ones rather than clearing them, so an earlier getItems result
        // keeps the old rows.
        this.novels = new ArrayList();
        this.items = new ArrayList();
        this.recyclerView.reset();
        if (isDayMode()) {
            // In mode 0 the chapter's text is re-laid out for the view's width and height, and the
            // novel's own list is replaced.
            novel.novelTextList = ReadItemView.layoutTextList(this.context,
                    recyclerView.getWidth(), recyclerView.getHeight(),
                    novel.novelTextList);
        }
        this.novels.add(novel);
        List<ReadItemBean> itemBeans = buildItems(novel.novelTextList);
        this.items.addAll(itemBeans);
        // The view refresh happens first, then the callbacks receive CLEAR with the new chapter in
        // place.
        notifyDataSetChanged();
        notifyDataChanged(novel, ChangeType.CLEAR);
    }

    public void notifyDataChanged (BookModelNovel novel, ChangeType changeType) {
        // The fresh list is swapped in before the loop, so a callback that calls addCallback
        // during the loop is queued for the next change and does not alter the list being
        // iterated.
        List<NovelDataCallback> registered = this.callbacks;
        this.callbacks = new ArrayList();
        for (NovelDataCallback callback : registered) {
            NovelLog.info("readMode_UI", "novelDataChangeCallback");
            callback.onNovelDataChanged(novel, changeType);
        }
    }

    public void notifyLoadFailed (String url) {
        List<NovelDataCallback> registered = this.callbacks;
        this.callbacks = new ArrayList();
        for (NovelDataCallback callback : registered) {
            NovelLog.info("readMode_UI", "novelChangeFailCallback");
            callback.onNovelChangeFailed(url);
        }
    }

    /**
     * Register callbacks
     */
    public void addCallback (NovelDataCallback callback) {
        this.callbacks.add(callback);
    }

    /**
     * Update the item type at the given position on the main thread
     */
    public void updateItemState (final int position, final int itemState) {
        // Runs later on the main thread, so the bounds are checked at run time, because items may
        // have been replaced since the post.
        MainThread.post(new Runnable() {
            @Override
            public void run () {
                NovelLog.info("readMode_UI", "updateItemState position: "
                        + position + ", itemState: " + itemState);
                if (position >= 0 && position < items.size()) {
                    // Changing the type makes the rebind pick a different holder; for example, 3
                    // to 4 turns a loading row into an error row.
                    items.get(position).type = itemState;
                    notifyItemChanged(position);
                }
            }
        });
    }

    public void prepareChapter (RecyclerView recyclerView, BookModelNovel novel) {
        // Refreshed before setChapterData, which uses isDayMode to choose the layout manager and
        // text layout.
        this.pageMode = ReadConfig.instance.getPageMode();
        // The text is normalized here, before setChapterData lays it out for the view size in mode
        // 0.
        novel.novelTextList = ReadItemView.normalizeTextList(novel.novelTextList);
        setChapterData(recyclerView, novel);
    }

    /**
     * Get registered item list
     */
    public List<ReadItemBean> getItems () {
        return this.items;
    }

    public void refreshItems () {
        notifyDataSetChanged();
    }

    /**
     * Preload next chapter while reaching specified position
     */
    public void preloadNextChapter (final int position) {
        if (this.novels.size() == 0) {
            return;
        }
        // A position equal to getItemCount passes this check; getChapterAt then falls back to the
        // first chapter.
        if (position < 0 || position > getItemCount()) {
            return;
        }
        // True when the row belongs to the last loaded chapter. Chapters are compared by hashCode.
        boolean reloadNeedPreloadNextChapter = (this.getChapterAt(position) != null)
                && (this.getChapterAt(position).hashCode() == this.novels.get(
                this.novels.size() - 1).hashCode());
        if (reloadNeedPreloadNextChapter) {
            // The last chapter is captured so the delayed run can detect whether the list changed
            // in the meantime.
            final BookModelNovel last = this.novels.get(this.novels.size() - 1);
            MainThread.postDelayed(new Runnable() {
                @Override
                public void run () {
                    NovelLog.info("readMode_UI",
                            "preloadMoreChapter position: " + position
                                    + ", preloadNextChapter: "
                                    + reloadNeedPreloadNextChapter);
                    // Stale once a chapter was appended or the list replaced since the post.
                    if (novels.isEmpty() || novels.get(novels.size() - 1) != last) {
                        return;
                    }
                    // When an activity is found, the context is cast to ReadActivity, so the
                    // context must be one.
                    if (ReadUtils.findActivity(context) == null) {
                        return;
                    }
                    ((ReadActivity) context).loadNextChapter(position, last.novelNextUrl);
                }
            }, 500L);
        }
    }

    public boolean isDayMode () {
        return this.pageMode == 0;
    }

    /**
     * Method used to see if it's the first chapter
     */
    public boolean isFirstChapter (int position) {
        BookModelNovel currentNovel = getChapterAt(position);
        // True when there are no chapters, since getChapterAt returns null only then; otherwise
        // the row's chapter is compared by hashCode with the first chapter.
        return currentNovel == null
                || (currentNovel.hashCode() == this.novels.get(0).hashCode());
    }

    @Override
    public int getLineHeight () {
        return ReadItemView.getItemLineHeight();
    }

    /**
     * Method used to see if it's the last chapter
     */
    public boolean isLastChapter (int position) {
        BookModelNovel currentNovel = getChapterAt(position);
        int novelsSize = this.novels.size();
        // True when there are no chapters; otherwise the row's chapter is compared by hashCode
        // with the last chapter.
        return currentNovel == null
                || (currentNovel.hashCode() == this.novels.get(novelsSize - 1).hashCode());
    }

    /**
     * Get the corresponding chapter bean according to the list position
     */
    public BookModelNovel getChapterAt (int position) {
        int novelLength = this.novels.size();
        // With no chapters the result is null. An out-of-range position gives the first chapter.
        BookModelNovel result = (novelLength > 0) ? this.novels.get(0) : null;
        if (position >= 0 && position < getItemCount() && this.novels.size() > 0) {
            int index = 0;
            for (BookModelNovel novelBean : this.novels) {
                // Walks the chapter runs. Chapters of 3 and 4 lines cover rows 0–3 and 4–8, so
                // position 6 gives the second chapter.
                int novelItemSize = novelBean.novelTextList.size() + 1;
                if (position >= index && position < index + novelItemSize) {
                    result = novelBean;
                    break;
                } else {
                    index += novelItemSize;
                }
            }
        }
        return result;
    }

    /**
     * Get the position relative to the start of its chapter
     */
    public int getChapterOffset (int position) {
        // Sums lines + 1 over the chapters before the matching one; position 6 in the example
        // above gives 6 − 4 = 2. With no chapters the loop never runs and the result is 0.
        int accumulationSize = 0;
        BookModelNovel currentNovel = getChapterAt(position);
        for (BookModelNovel novelBean : this.novels) {
            // Matching is by hashCode, so the first chapter with an equal hash is the one counted
            // from.
            if (novelBean.hashCode() != currentNovel.hashCode()) {
                accumulationSize += novelBean.novelTextList.size() + 1;
            } else {
                return position - accumulationSize;
            }
        }
        return 0;
    }
}
