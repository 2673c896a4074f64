/*
 * Each test builds an Activity holding a ReadRecyclerView and ReadPageAdapter through open(),
 * loads chapters made by chapter(), then drives the list with scrolls, flings, long presses and
 * drags. The tests check which adapter positions are on screen through shown(). The fields
 * activity, view and adapter are set by open(), and every helper reads them, so open() must come
 * first in each test. Time moves only on Robolectric's paused main looper: idle() and the idleFor
 * calls advance the clock, and each posted layout, snap or long press runs only then. measure()
 * lays out a detached ReadItemView at the list's width so that item heights can be checked against
 * the page height.
 */
package txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.qihoo.browser.plugin.aidl.entity.BookModelNovel;
import com.qihoo.txtreader.readrecyclerview.ReadRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ReadRecyclerView, ReadItemView and PageManager as the reader screen joins them with
 * ReadPageAdapter and ReadLayoutManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReadViewsTest {
    /**
     * Replaced on each open(), so no list or adapter outlives the test that built it.
     */
    private Activity activity;
    private ReadRecyclerView view;
    private ReadPageAdapter adapter;

    @Test
    public void pageModeTurnsWholePagesForwardAndBack() {
        open(chapter("第一章", 60, "段落"));
        List<Integer> first = shown();
        // Position of the last child visible on the first page.
        int last = first.get(first.size() - 1);
        assertEquals(range(0, last), first);
        // The first page holds the items that fit, and no more.
        int used = 0;
        // Sums the heights of items 0 to last + 1, that is, the first page plus the first item of
        // the next page.
        for (int position = 0; position <= last + 1; position++) {
            used += measure(adapter.items.get(position));
        }
        // With 2 pixels of slack on both sides: all of items 0 to last + 1 overflow the page,
        // while items 0 to last fit.
        assertTrue(used > view.getHeight() + 2 && used - measure(adapter.items.get(last + 1))
                <= view.getHeight() + 2);

        view.scrollBy(view.getWidth(), 0);
        List<Integer> second = shown();
        assertEquals(last + 1, (int) second.get(0));
        assertEquals(last + 1, ReadPageAdapter.getFirstItemPosition(view));
        // A left edge of 0 means the turn stopped on a page boundary, not partway across one.
        assertEquals(0, view.getChildAt(0).getLeft());

        view.scrollBy(-view.getWidth(), 0);
        assertEquals(first, shown());
        assertEquals(0, ReadPageAdapter.getFirstItemPosition(view));

        // A jump lays out the pages up to the one holding the position.
        view.scrollToPosition(50);
        idle();
        List<Integer> jumped = shown();
        assertTrue(jumped.contains(50));
        view.scrollBy(-view.getWidth(), 0);
        // The page before the jumped one ends just before the jumped page begins, so pages laid
        // out by a jump line up with pages reached by turning.
        assertEquals(jumped.get(0) - 1, (int) shown().get(shown().size() - 1));
        // The test expects position 5 to be on the first page, so the jump lands on the page that
        // starts at 0, not on a page that starts at 5.
        view.scrollToPosition(5);
        idle();
        assertEquals(first, shown());

        // A fling turns one page and snaps to it.
        view.fling(3000, 0);
        // At 3000 px/s the list turns only one page, as the next assert shows.
        idle();
        assertEquals(second, shown());
        view.fling(-3000, 0);
        idle();
        assertEquals(first, shown());

        // Dragged back from the third page and let go: the second, though the drag laid out more.
        view.scrollBy(2 * view.getWidth(), 0);
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        touch(down, MotionEvent.ACTION_DOWN, new float[] {200, y});
        for (int x = 300; x <= 800; x += 100) {
            // Moves the clock so that the move events carry rising times, about 100 px per 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            touch(down, MotionEvent.ACTION_MOVE, new float[] {x, y});
        }
        touch(down, MotionEvent.ACTION_UP, new float[] {800, y});
        idle();
        assertEquals(second, shown());
    }

    @Test
    public void appendedChapterStartsOnANewPageAndTrimKeepsPagesInLine() {
        // Chapter n has n paragraphs and a loading item: 3, 4, ... 8 items, each on one page.
        open(chapter("第1章", 1, "甲"));
        // Chapter 2 is appended while chapter 1 is shown. After each append the screen still shows
        // only chapter 1's three items, 0 to 2.
        for (int number = 2; number <= 6; number++) {
            append(chapter("第" + number + "章", number, "乙"));
            assertEquals(range(0, 2), shown());
        }
        // Chapter 2 is positions 3 to 6. Chapter 3 is 7 to 11, chapter 4 is 12 to 17, chapter 5 is
        // 18 to 24 and chapter 6 is 25 to 32, for 33 items in all.
        view.scrollBy(view.getWidth(), 0);
        assertEquals(range(3, 6), shown());
        for (int page = 2; page < 6; page++) {
            view.scrollBy(view.getWidth(), 0);
        }
        assertEquals(range(25, 32), shown());

        // The asserts that follow show that the trim drops chapter 1, whose items are positions 0
        // to 2. This test then tells the list that those three positions were removed.
        new CacheTrimTask(adapter).run();
        adapter.notifyItemRangeRemoved(0, 3);
        idle();
        assertEquals(5, adapter.novels.size());
        // Chapter 6's title moved from 25 to 22 after three items were removed.
        assertEquals("第6章", adapter.items.get(22).getDisplayText());
        // The same page is still on screen, now with every position shifted down by 3.
        assertEquals(range(22, 29), shown());
        view.scrollBy(-view.getWidth(), 0);
        // The page before is chapter 5, which was 18 to 24 before the trim. Three more turns back
        // reach chapter 2, at 0 to 3.
        assertEquals(range(15, 21), shown());
        for (int page = 0; page < 3; page++) {
            view.scrollBy(-view.getWidth(), 0);
        }
        assertEquals(range(0, 3), shown());
    }

    @Test
    public void longParagraphIsSplitIntoItemsThatFitAPage() {
        open(chapter("第一章", 1, "甲"));
        // Lines broken by '\n', which every graphics mode lays out one per line.
        StringBuilder text = new StringBuilder("第0行");
        // Builds 120 lines, numbered 0 to 119, joined by '\n'.
        for (int line = 1; line < 120; line++) {
            text.append('\n').append("第").append(line).append("行");
        }
        int height = view.getHeight();
        // Given the list's width and height and three texts: a title, the long text and a short
        // last text.
        List<String> items = ReadItemView.layoutTextList(activity, view.getWidth(), height,
                Arrays.asList("标题", text.toString(), "尾"));

        assertTrue(items.size() > 4);
        assertEquals("标题", items.get(0));
        assertEquals("尾", items.get(items.size() - 1));
        List<String> pieces = items.subList(1, items.size() - 1);
        // Joining the pieces with '\n' rebuilds the text exactly, so each split fell at a line
        // break and used up that one '\n'.
        assertEquals(text.toString(), String.join("\n", pieces));
        for (String piece : pieces) {
            assertTrue(measure(ReadItemBean.create(piece, false, 1)) <= height);
        }
        // The first piece fills the rest of the title's page.
        assertTrue(measure(ReadItemBean.create("标题", true, 1))
                + measure(ReadItemBean.create(pieces.get(0), false, 1)) <= height);
    }

    @Test
    public void longPressAndDragCopiesTheSelectionAcrossItems() {
        BookModelNovel novel = chapter("第一章", 0, "");
        // Positions: 0 is the title, 1 is "甲乙\n丙丁" and 2 is "子丑\n寅卯"; position 3 is also on
        // screen, as the later range(0, 3) shows.
        novel.novelTextList.addAll(Arrays.asList("甲乙\n丙丁", "子丑\n寅卯"));
        open(novel);
        // Pressed at the start of the last line of item 2, dragged back to that of item 1.
        long down = SystemClock.uptimeMillis();
        float[] start = lineStart(2, 1);
        touch(down, MotionEvent.ACTION_DOWN, start);
        // Holds the finger still past the long-press timeout, so that the long press fires before
        // any move.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(down, MotionEvent.ACTION_MOVE, new float[] {start[0] - 300, start[1]});
        float[] end = lineStart(1, 1);
        touch(down, MotionEvent.ACTION_MOVE, end);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888)));
        touch(down, MotionEvent.ACTION_UP, end);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
                Context.CLIPBOARD_SERVICE);
        // The selection runs from the start of 丙丁 to just before 寅卯: the rest of item 1 and the
        // first line of item 2.
        assertEquals("丙丁\n子丑\n", clipboard.getPrimaryClip().getItemAt(0).getText()
                .toString());
        // The drag selected text; it did not turn the page.
        assertEquals(0, view.getChildAt(0).getLeft());
        assertEquals(range(0, 3), shown());

        // From the title, which has no indent, into a body item.
        down = SystemClock.uptimeMillis();
        // The title's only line. Dragging to the same end point as before copies from 第一章 through
        // 甲乙.
        touch(down, MotionEvent.ACTION_DOWN, lineStart(0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(down, MotionEvent.ACTION_MOVE, end);
        touch(down, MotionEvent.ACTION_UP, end);
        assertEquals("第一章\n甲乙\n", clipboard.getPrimaryClip().getItemAt(0).getText()
                .toString());
    }

    @Test
    public void aCallbackThatRegistersAgainHearsEachChange() {
        open(chapter("第一章", 2, "甲"));
        List<String> heard = new ArrayList<>();
        // The callback adds itself again from inside each call. The assert below shows that each
        // of the three changes is heard exactly once, neither lost nor repeated.
        adapter.addCallback(new NovelDataCallback() {
            @Override
            public void onNovelDataChanged(BookModelNovel novel, ChangeType changeType) {
                heard.add(novel.novelTitle + " " + changeType);
                adapter.addCallback(this);
            }

            @Override
            public void onNovelChangeFailed(String url) {
                heard.add(url);
                adapter.addCallback(this);
            }
        });
        adapter.prepareChapter(view, chapter("第二章", 2, "乙"));
        adapter.notifyLoadFailed("u3");
        adapter.prepareChapter(view, chapter("第三章", 2, "丙"));
        assertEquals(Arrays.asList("第二章 CLEAR", "u3", "第三章 CLEAR"), heard);
    }

    /** In page mode, the default. */
    private void open(BookModelNovel novel) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ReadRecyclerView(activity, null);
        adapter = new ReadPageAdapter(activity, view);
        view.setAdapter(adapter);
        activity.setContentView(view);
        // The list is laid out empty first, and again once the chapter is prepared.
        idle();
        adapter.prepareChapter(view, novel);
        idle();
    }

    private void append(BookModelNovel novel) {
        adapter.novels.add(novel);
        // buildItems turns the chapter's texts into items; refreshItems then applies the grown
        // list to the view.
        adapter.items.addAll(ReadPageAdapter.buildItems(novel.novelTextList));
        adapter.refreshItems();
        idle();
    }

    private static BookModelNovel chapter(String title, int paragraphs, String text) {
        BookModelNovel novel = new BookModelNovel();
        novel.novelTitle = title;
        // The title is also the first text, so n paragraphs give n + 1 texts: the title, then text
        // + 1 through text + n.
        novel.novelTextList = new ArrayList<>(Arrays.asList(title));
        for (int i = 1; i <= paragraphs; i++) {
            novel.novelTextList.add(text + i);
        }
        return novel;
    }

    private static void idle() {
        // Moves the paused clock 2 seconds and runs every task due in that span, such as layouts,
        // fling and snap animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Adapter positions of the children on screen, in order. */
    private List<Integer> shown() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            // Keeps children that overlap the visible width, even partly, and skips children laid
            // out off screen on neighbouring pages.
            if (child.getRight() > 0 && child.getLeft() < view.getWidth()) {
                positions.add(view.getChildAdapterPosition(child));
            }
        }
        return positions;
    }

    private static List<Integer> range(int first, int last) {
        List<Integer> positions = new ArrayList<>();
        for (int position = first; position <= last; position++) {
            positions.add(position);
        }
        return positions;
    }

    /** The height of the item's view at the list's width. */
    private int measure(ReadItemBean bean) {
        ReadItemView item = new ReadItemView(activity);
        item.setReadItemBean(bean);
        item.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return item.getMeasuredHeight();
    }

    /** In the left padding of the item at position, level with a line: the line's start. */
    private float[] lineStart(int position, int line) {
        View item = view.getLayoutManager().findViewByPosition(position);
        TextView text = ((ReadItemView) item).getItemContent();
        Layout layout = text.getLayout();
        // x is halfway across the gap between the item's left edge and its text. y is the middle
        // of the line, between its top and bottom, in the list's coordinates.
        return new float[] {item.getLeft() + text.getLeft() / 2f, item.getTop() + text.getTop()
                + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f};
    }

    private void touch(long down, int action, float[] point) {
        // All events of one gesture share the down time. The event time is the current clock, so
        // each idleFor between moves spaces them apart.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                point[0], point[1], 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Runs the tasks the event posted that are due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
