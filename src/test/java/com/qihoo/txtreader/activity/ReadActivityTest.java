/*
 * Runs ReadActivity under Robolectric on a 360x640dp xxhdpi screen (1080x1920 px), using books
 * written into a temporary folder or web chapters fed through the host API. Each test launches the
 * activity with an intent, then polls with waitFor, which sleeps for real and idles the main
 * looper so that results from loader threads arrive. Checks read the adapter's items and view
 * types, or the item views bound in the list. The tests expect view type 1 for a title, 3 for a
 * trailing loading item, 2 for an end item and 4 for the error item.
 */
package com.qihoo.txtreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.qihoo.browser.plugin.aidl.entity.BookModelNovel;
import com.qihoo.browser.plugin.aidl.entity.IBookResult;
import com.qihoo.browser.plugin.aidl.entity.QueryDataListener;
import com.qihoo.browser.plugin.aidl.entity.TxtReaderApi;
import com.qihoo.messenger.replugin.ReMessenger;
import com.qihoo.txtreader.R;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import txtreader.ReadConfig;
import txtreader.ReadItemView;
import txtreader.ReadPageAdapter;
import txtreader.RecordDbHelper;

/**
 * The reader screen on local books that the tests write, as the host's launch opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReadActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set on each launch; list(), adapter() and the other helpers read the activity from it, so
     * they only work after open or a direct build.
     */
    private ActivityController<ReadActivity> controller;

    /**
     * RecordDbHelper keeps a static instance, and saved reading positions would otherwise carry
     * over between tests. Closing it and nulling the field through reflection makes the next
     * launch build a fresh one. getDeclaredField throws if the field is not named "instance".
     */
    @Before
    public void forgetDatabaseOfEarlierTest() throws Exception {
        Field instance = RecordDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((RecordDbHelper) instance.get(null)).close();
            instance.set(null, null);
        }
    }

    /** A book of chapters "第i章 标题i", each of eight paragraphs. */
    private File writeBook(int chapters) throws IOException {
        return writeBook(chapters, 8);
    }

    /**
     * Example: writeBook(1, 2) writes "第1章 标题1\n\n这是第1章的第1段。\n这是第1章的第2段。\n", a title followed by a
     * blank line, then one paragraph per line.
     */
    private File writeBook(int chapters, int paragraphs) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= chapters; i++) {
            text.append("第").append(i).append("章 标题").append(i).append("\n\n");
            for (int j = 1; j <= paragraphs; j++) {
                text.append("这是第").append(i).append("章的第").append(j).append("段。\n");
            }
        }
        // The name never changes, so a later call overwrites the book; the failed-load test
        // launches on the missing file first and writes it afterwards.
        File book = new File(folder.getRoot(), "book.txt");
        Files.write(book.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return book;
    }

    private ReadActivity open(File book) throws InterruptedException {
        Intent intent = new Intent().putExtra("file_path", book.getPath()).putExtra("jump_from", 65536001);
        // setup() takes the activity through create, start, resume and visible before returning.
        controller = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        waitFor(() -> adapter().getItemCount() > 0);
        return controller.get();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 10 ms, about two seconds of real time, before the final assertion
        // fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // A real wait for the loader threads; the main looper's clock stands still.
            Thread.sleep(10);
            // Runs the main-looper tasks already due, such as results the loader threads posted
            // back.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.read_recycler_view);
    }

    private ReadPageAdapter adapter() {
        return (ReadPageAdapter) list().getAdapter();
    }

    private String text(int position) {
        return adapter().getItems().get(position).getDisplayText();
    }

    private int lastType() {
        return adapter().getItemViewType(adapter().getItemCount() - 1);
    }

    /** Lets the adapter's delayed request for the next chapter run. */
    private void passPreloadDelay() {
        // Moves the looper's clock 600 ms ahead and runs what falls due; tasks posted with a
        // longer delay stay pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void pickFromCatalogue(int position) throws InterruptedException {
        // The catalogue appears asynchronously after the button click, so the wait comes before
        // the item click, which passes a null view and the position as both position and id.
        controller.get().findViewById(R.id.read_catalogue_button).performClick();
        ListView catalogue = controller.get().findViewById(R.id.read_catalogue_list);
        waitFor(() -> catalogue.getVisibility() == View.VISIBLE);
        catalogue.performItemClick(null, position, position);
    }

    @Test
    public void opensTheFirstChapterWithItsTitleAndLines() throws Exception {
        open(writeBook(3));
        assertEquals("第1章 标题1", text(0));
        assertEquals("这是第1章的第1段。", text(1));
        assertEquals(1, adapter().getItemViewType(0));
        // The chapter ends in a loading item while the next chapter has not yet been asked for.
        assertEquals(3, lastType());
    }

    @Test
    public void reachingTheLastLoadedChapterAppendsTheNext() throws Exception {
        open(writeBook(3));
        passPreloadDelay();
        // Chapter 1 is its title, eight lines and its loading item, which now ends the chapter.
        assertEquals("第2章 标题2", text(10));
        assertEquals(2, adapter().getItemViewType(9));
        // Chapter 2 now ends in a loading item of its own.
        assertEquals(3, lastType());
    }

    /** A quick swipe from right to left, as a reader turns a page. */
    private void flick() {
        long down = SystemClock.uptimeMillis();
        // Five events: DOWN at x=900, MOVE at 750, 600 and 450, UP at 300, all at y=900, so the
        // finger travels 600 px in about 60 ms.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 900 - 150 * i, 900, 0));
            // Each idleFor moves the looper's clock, so the next event carries a later time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        }
    }

    @Test
    public void quickFlicksAppendOneChapterAtATimeAndKeepTheLastFive() throws Exception {
        // Seven chapters of thirty paragraphs each, so every chapter spans several pages.
        open(writeBook(7, 30));
        for (int i = 0; i < 24; i++) {
            flick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The chapter in view stays in the list, and at most the one after it follows.
            int shown = adapter().novels.indexOf(adapter().getChapterAt(ReadPageAdapter.getFirstItemPosition(list())));
            // shown >= size - 2 means the chapter in view is the last or second-to-last in the
            // list.
            assertTrue(shown >= 0 && shown >= adapter().novels.size() - 2);
        }
        // Chapters leave from the front: with 3 to 7 kept, chapters 1 and 2 are gone and chapter
        // 7, the book's last, ends in the end item.
        assertEquals(5, adapter().novels.size());
        assertEquals("第3章 标题3", text(0));
        assertEquals(2, lastType());
    }

    @Test
    public void theBooksLastChapterEndsWithTheEndItem() throws Exception {
        open(writeBook(1));
        passPreloadDelay();
        // With a single chapter, its loading item turns into the end item once the delay passes.
        assertEquals(2, lastType());
    }

    @Test
    public void aFailedLoadShowsTheErrorItemAndTryAgainRecovers() throws Exception {
        File book = new File(folder.getRoot(), "book.txt");
        // The file does not exist yet, so the first load fails.
        controller = Robolectric.buildActivity(ReadActivity.class,
                new Intent().putExtra("file_path", book.getPath())).setup();
        waitFor(() -> adapter().getItemCount() > 0 && lastType() == 4);
        // Written only now, so the retry finds the book.
        writeBook(2);
        // The error item is last in a short list, so its view holder is bound.
        RecyclerView.ViewHolder error = list().findViewHolderForAdapterPosition(adapter().getItemCount() - 1);
        error.itemView.findViewById(R.id.item_novel_error_try_again_tv).performClick();
        waitFor(() -> text(0).equals("第1章 标题1"));
        assertEquals(3, lastType());
        // The catalogue failed with the book; asked for now, it is loaded.
        pickFromCatalogue(1);
        waitFor(() -> text(0).equals("第2章 标题2"));

        // Leaving the reader finishes the activity.
        controller.get().onBackMain();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aCataloguePickOpensThatChapter() throws Exception {
        open(writeBook(12));
        // Chapter 12 lies past the first load of ten chapters: it is read from its catalogue entry.
        pickFromCatalogue(11);
        waitFor(() -> text(0).equals("第12章 标题12"));
        assertEquals("这是第12章的第1段。", text(1));
    }

    @Test
    public void reopeningTheBookRestoresTheChapter() throws Exception {
        File book = writeBook(12);
        open(book);
        pickFromCatalogue(11);
        waitFor(() -> text(0).equals("第12章 标题12"));
        // Pausing through destroying lets the activity record the chapter; the database reset runs
        // only before each test, so the record survives the second open.
        controller.pause().stop().destroy();

        open(book);
        assertEquals("第12章 标题12", text(0));
    }

    @Test
    public void traditionalTextModeShowsConvertedText() throws Exception {
        open(writeBook(1));
        controller.get().findViewById(R.id.read_text_mode_traditional).performClick();
        // The check reads the bound view; 这 becomes 這 once traditional mode is on.
        waitFor(() -> shownText(1).startsWith("這是第1章"));
    }

    @Test
    public void aWebBookShowsThePreloadedChapterAndLoadsTheNextFromTheHost() throws Exception {
        // No next url, so chapter 2 is the book's last.
        final BookModelNovel next = webChapter("https://book/2", "第2章 再会", null);
        // Whether the host has chapter 2; while it hasn't, its load fails.
        final boolean[] served = {true};
        TxtReaderApi api = ReMessenger.lookup(TxtReaderApi.class);
        // queryBookInfo answers with a one-entry catalogue; loadBookData serves chapter 2 only
        // while served[0] is true and fails every other url.
        api.setQueryDataListener(new QueryDataListener() {
            @Override
            public void queryBook(String url, IBookResult result) {
            }

            @Override
            public void queryBookInfo(String url, IBookResult result) {
                BookModelNovel book = new BookModelNovel();
                book.novelCharacterData = "{\"content\":[{\"title\":\"第1章 开始\",\"url\":\"https://book/1\"}]}";
                result.onResult(book);
            }

            @Override
            public void loadBookData(String url, String inputCharset, IBookResult result) {
                if (served[0] && url.equals(next.novelUrl)) {
                    result.onResult(next);
                } else {
                    result.onFailed(url);
                }
            }
        });
        // Chapter 1 arrives as preload data, naming chapter 2 as its next url.
        api.setPreloadData(webChapter("https://book/1", "第1章 开始", next.novelUrl));
        controller = Robolectric.buildActivity(ReadActivity.class, new Intent()
                .putExtra("jump_from", 65536004).putExtra("first_start_url", "https://book/1")).setup();
        waitFor(() -> adapter().getItemCount() > 0);
        assertEquals("第1章 开始", text(0));
        // Position 1 is the body: the blank filler line was dropped and the leading spaces
        // trimmed.
        assertEquals("这是第1章 开始的正文。", text(1));
        passPreloadDelay();
        // 0 is the title, 1 the body, 2 chapter 1's end item, 3 chapter 2's title.
        assertEquals("第2章 再会", text(3));

        // A launch on another chapter asks the host for it: the preload is chapter 1's.
        controller = Robolectric.buildActivity(ReadActivity.class, new Intent()
                .putExtra("jump_from", 65536004).putExtra("first_start_url", next.novelUrl)).setup();
        waitFor(() -> adapter().getItemCount() > 0);
        assertEquals("第2章 再会", text(0));

        // Chapter 2 fails; chapter 1, picked from the catalogue on the error item, asks for it again.
        served[0] = false;
        api.setPreloadData(webChapter("https://book/1", "第1章 开始", next.novelUrl));
        controller = Robolectric.buildActivity(ReadActivity.class, new Intent()
                .putExtra("jump_from", 65536004).putExtra("first_start_url", "https://book/1")).setup();
        waitFor(() -> adapter().getItemCount() > 0);
        passPreloadDelay();
        // With served false, chapter 2 fails to load and the error item ends the list.
        waitFor(() -> lastType() == 4);
        list().findViewHolderForAdapterPosition(adapter().getItemCount() - 1).itemView
                .findViewById(R.id.item_novel_error_back_catalogue_tv).performClick();
        ListView catalogue = controller.get().findViewById(R.id.read_catalogue_list);
        waitFor(() -> catalogue.getVisibility() == View.VISIBLE);
        catalogue.performItemClick(null, 0, 0);
        // Picking chapter 1 reloads it, ending again in a loading item.
        waitFor(() -> lastType() == 3);
        served[0] = true;
        passPreloadDelay();
        // With the host serving again, chapter 2 follows at position 3 after the delay.
        waitFor(() -> adapter().getItemCount() > 3 && text(3).equals("第2章 再会"));
    }

    /** A web chapter as the host hands it over: its lines as a JSON array, blank filler included. */
    private static BookModelNovel webChapter(String url, String title, String nextUrl) {
        BookModelNovel chapter = new BookModelNovel();
        chapter.novelUrl = url;
        chapter.novelTitle = title;
        chapter.novelNextUrl = nextUrl;
        // Two lines: a blank filler of newlines and spaces, and the body with four leading spaces.
        chapter.novelArticleData = new JSONArray(Arrays.asList("\n  \n", "    这是" + title + "的正文。")).toString();
        return chapter;
    }

    /** The text of the lines wholly on screen. */
    private String textOnScreen() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            View child = list().getChildAt(i);
            Layout layout = ((ReadItemView) child).getItemContent().getLayout();
            // Children whose left is not 0, pages beside the one on screen, are skipped whole.
            for (int line = 0; child.getLeft() == 0 && line < layout.getLineCount(); line++) {
                // A line counts only when both its top and bottom lie inside the list's height.
                if (child.getTop() + layout.getLineTop(line) >= 0
                        && child.getTop() + layout.getLineBottom(line) <= list().getHeight()) {
                    text.append(layout.getText(), layout.getLineStart(line), layout.getLineEnd(line));
                }
            }
        }
        return text.toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text wraps as on a device
    public void switchingPageAndScrollModeKeepsTheTextAtTheTopInView() throws Exception {
        // Paragraphs of some pages each, which page mode cuts into pieces.
        StringBuilder text = new StringBuilder("第1章 长段\n\n");
        // Three paragraphs of 100 sentences each: i=100 appends "第100句。\n" and closes the first.
        for (int i = 1; i <= 300; i++) {
            text.append("第").append(i).append("句。").append(i % 100 == 0 ? "\n" : "");
        }
        File book = new File(folder.getRoot(), "long.txt");
        Files.write(book.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        open(book);
        for (int i = 0; i < 2; i++) {
            flick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        // The first eight characters of the item at the top of the page; page mode cut these
        // paragraphs into page-sized pieces.
        String pageTop = text(ReadPageAdapter.getFirstItemPosition(list())).substring(0, 8);
        controller.get().findViewById(R.id.read_page_mode_scroll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list().getLayoutManager().canScrollVertically());
        assertTrue(textOnScreen().contains(pageTop));
        // Taken from the screen, so it can include the body indent that the item's text lacks.
        String scrollTop = textOnScreen().substring(0, 8);
        controller.get().findViewById(R.id.read_page_mode_page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textOnScreen().contains(scrollTop));
    }

    /** The text of the item view bound at position. */
    private String shownText(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        // strip() also removes the full-width indent, since Java counts U+3000 as whitespace.
        return holder == null ? "" : ((ReadItemView) holder.itemView).getItemContent().getText().toString().strip();
    }

    private float shownTextSize() {
        // Position 1 is a body item; the title at 0 is drawn 1.2 times larger.
        return ((ReadItemView) list().findViewHolderForAdapterPosition(1).itemView).getItemContent().getTextSize();
    }

    @Test
    public void aLargerFontStepGivesLargerText() throws Exception {
        open(writeBook(1));
        float before = shownTextSize();
        // A tap in the middle of the page opens the settings.
        long now = SystemClock.uptimeMillis();
        // x=540 is the middle of the 1080 px screen; DOWN and UP come 50 ms apart, as a tap.
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540, 900, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 540, 900, 0));
        shadowOf(Looper.getMainLooper()).idle();
        View slider = controller.get().findViewById(R.id.read_font_size_slider);
        // An ACTION_UP at the slider's right edge selects its largest step.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, slider.getWidth(), 1, 0));
        assertEquals(5, ReadConfig.getFontScale());
        // Items rebind after the change, and the new size shows once they do.
        waitFor(() -> list().findViewHolderForAdapterPosition(1) != null && shownTextSize() > before);
    }
}
