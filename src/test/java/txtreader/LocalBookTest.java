/*
 * Tests reading local text books as the reader screen does: each test writes a book into a
 * temporary folder, describes it with a NovelRecord and runs a NovelContentLoader or
 * DirectoryLoader thread that reports into a Result callback. After joining the thread the main
 * looper is idled so that any work the loaders posted to it runs before the assertions. The
 * generated books have three chapters, the middle one long enough to be split into parts, so
 * titles, keys, part numbers and offsets can be checked against the text itself, against the
 * catalogue and against its cache file. RecordDbHelper's singleton is reset before each test and
 * closed after, so saved reading records stay within one test.
 */
package txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.qihoo.browser.plugin.aidl.entity.BookModelNovel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Local .txt books read through NovelContentLoader and DirectoryLoader as the reader screen
 * starts them: chapters, catalogue, its cache, resuming from a saved record, and load errors.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBookTest {
    /**
     * A few paragraphs more than LoadConfig.SPLIT_GAP, used for the chapters that must not be
     * split.
     */
    private static final int SHORT = LoadConfig.SPLIT_GAP + 3;
    /**
     * 36 paragraphs of 1000 characters make 36000 characters, enough to pass the 20000-character
     * split once.
     */
    private static final int LONG = 36;
    /**
     * Expected titles in key order; the third is the second part of chapter two, and the mix of
     * numeral styles checks both heading forms are recognised.
     */
    private static final List<String> TITLES =
            Arrays.asList("第一章 开始", "第2章 相遇", "第2章 相遇(2)", "第三章 结局");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // RecordDbHelper keeps the helper of an earlier test's application: start afresh.
        Field instance = RecordDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Closing releases the database so the next test's fresh helper does not share its
        // connection.
        RecordDbHelper.getInstance(context).close();
    }

    /** Three chapters; the second is longer than 20000 characters, so it has a part (2). */
    private static String bookText(String lineBreak) {
        // Each chapter is its title line, its paragraphs and one empty line, all ended with the
        // given line break.
        StringBuilder b = new StringBuilder();
        chapter(b, "第一章 开始", SHORT, 20, lineBreak);
        chapter(b, "第2章 相遇", LONG, 1000, lineBreak);
        chapter(b, "第三章 结局", SHORT, 20, lineBreak);
        return b.toString();
    }

    /**
     * Each paragraph is "段i" padded with '文' to exactly length characters, e.g. length 20 and i =
     * 3 gives "段3" plus 18 '文'.
     */
    private static void chapter(StringBuilder b, String title, int paragraphs, int length, String br) {
        b.append(title).append(br);
        for (int i = 1; i <= paragraphs; i++) {
            StringBuilder p = new StringBuilder("段" + i);
            while (p.length() < length) {
                p.append('文');
            }
            b.append(p).append(br);
        }
        b.append(br);
    }

    private NovelRecord writeBook(String name, String text, String charset) throws Exception {
        File file = folder.newFile(name);
        // The bytes are in the given charset, so the loader has to detect it; the test checks it
        // stores that name on the record.
        Files.write(file.toPath(), text.getBytes(charset));
        NovelRecord record = new NovelRecord();
        record.novelUri = file.getPath();
        record.novelName = name;
        // Hashing the path gives the same key findRecord is later called with.
        record.fileHashName = FileUtil.hash(file.getPath());
        record.fileSize = file.length();
        return record;
    }

    private Result loadContent(NovelRecord record) throws Exception {
        Result result = new Result();
        NovelContentLoader loader = new NovelContentLoader(context);
        // The record and callback are bound before start; join waits up to 20 seconds, and on
        // timeout the Result fields simply stay null.
        loader.bind(record, result);
        loader.start();
        loader.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private Result loadDirectory(NovelRecord record) throws Exception {
        Result result = new Result();
        DirectoryLoader loader = new DirectoryLoader(context);
        loader.setParams(record, result);
        loader.start();
        loader.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Non-empty lines before offset: the paragraph index of a chapter starting there. */
    private static int paragraphsBefore(String text, int offset) {
        int count = 0;
        for (String line : text.substring(0, offset).split("\r?\n")) {
            if (!line.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void utf8AndGbkBooksAreCutIntoChaptersAndParts() throws Exception {
        // Each row is file name, charset and line break, so the GBK book also exercises CRLF
        // endings.
        String[][] books = {{"utf8.txt", "UTF-8", "\n"}, {"gbk.txt", "GBK", "\r\n"}};
        for (String[] book : books) {
            // The book ends in a line of one character, with no line break.
            String text = bookText(book[2]) + "完";
            NovelRecord record = writeBook(book[0], text, book[1]);
            Result result = loadContent(record);

            assertNull(result.error);
            assertEquals(book[1], record.charset);
            LinkedHashMap<String, BookModelNovel> chapters = result.chapters;
            // Keys are the chapter indexes as strings, in reading order, with the part counted as
            // a chapter of its own.
            assertEquals(Arrays.asList("0", "1", "2", "3"), new ArrayList<>(chapters.keySet()));
            for (int i = 0; i < TITLES.size(); i++) {
                BookModelNovel chapter = chapters.get(String.valueOf(i));
                assertEquals(TITLES.get(i), chapter.novelTitle);
                assertEquals(TITLES.get(i), chapter.novelTextList.get(0));
                assertEquals(String.valueOf(i), chapter.chapterIndex);
                // Each chapter points back to the previous key, so chapter "0" gets
                // String.valueOf(-1), which is "-1".
                assertEquals(String.valueOf(i - 1), chapter.novelPreUrl);
                assertEquals(NovelType.NOVEL, chapter.type);
            }
            assertEquals("1", chapters.get("0").novelNextUrl);
            assertEquals("3", chapters.get("2").novelNextUrl);
            assertNull(chapters.get("3").novelNextUrl);

            List<String> first = chapters.get("0").novelTextList;
            // The title line plus SHORT paragraphs.
            assertEquals(SHORT + 1, first.size());
            assertTrue(first.get(1).startsWith("段1文"));
            assertTrue(first.get(SHORT).startsWith("段" + SHORT + "文"));
            // The long chapter is split after 20000 characters: part (2) goes on where it stopped.
            List<String> whole = new ArrayList<>(chapters.get("1").novelTextList);
            List<String> part = chapters.get("2").novelTextList;
            // The part's first line is its own title, so only its paragraphs are appended to
            // rebuild the full chapter.
            whole.addAll(part.subList(1, part.size()));
            assertEquals(LONG + 1, whole.size());
            for (int i = 1; i <= LONG; i++) {
                assertTrue(whole.get(i).startsWith("段" + i + "文"));
                assertEquals(1000, whole.get(i).length());
            }
            // Both halves must hold paragraphs, and the first must keep more than SPLIT_GAP of
            // them.
            assertTrue(part.size() > 1 && chapters.get("1").novelTextList.size() > LoadConfig.SPLIT_GAP);
            // A part is numbered 2 while an unsplit chapter has subTitleIndex 1.
            assertEquals(2, chapters.get("2").subTitleIndex);
            assertEquals(1, chapters.get("3").subTitleIndex);
            List<String> end = chapters.get("3").novelTextList;
            // The final line has no line break after it and must still be kept as the last
            // paragraph.
            assertEquals("完", end.get(end.size() - 1));

            for (String key : new String[]{"0", "1", "3"}) {
                BookModelNovel chapter = chapters.get(key);
                // characterIndex is compared with String.indexOf, so it counts decoded characters,
                // not bytes, even for the GBK file.
                int offset = text.indexOf(chapter.novelTitle);
                assertEquals(offset, chapter.characterIndex);
                assertEquals(paragraphsBefore(text, offset), chapter.paragraphIndex);
            }
            BookModelNovel partStart = chapters.get("2");
            // The part's title does not occur in the file, so the part starts at its first
            // paragraph instead.
            assertEquals(text.indexOf(part.get(1)), partStart.characterIndex);
        }
    }

    @Test
    public void catalogueMatchesContentChapterStartsAndIsCached() throws Exception {
        String text = bookText("\n");
        NovelRecord record = writeBook("big.txt", text, "UTF-8");
        // Guards the test's premise that the generated book is larger than
        // LoadConfig.TXT_MIN_SIZE.
        assertTrue(record.fileSize > LoadConfig.TXT_MIN_SIZE);

        Result content = loadContent(record);
        Result directory = loadDirectory(record);

        assertNull(directory.error);
        LinkedHashMap<String, BookModelNovel> entries = directory.directory;
        // Catalogue and content must have the same keys in the same order.
        assertEquals(new ArrayList<>(content.chapters.keySet()), new ArrayList<>(entries.keySet()));
        for (BookModelNovel entry : entries.values()) {
            BookModelNovel chapter = content.chapters.get(entry.chapterIndex);
            assertEquals(chapter.novelTitle, entry.novelTitle);
            assertEquals(chapter.chapterIndex, entry.chapterIndex);
            assertEquals(chapter.characterIndex, entry.characterIndex);
            assertEquals(chapter.paragraphIndex, entry.paragraphIndex);
            assertEquals(chapter.subTitleIndex, entry.subTitleIndex);
        }
        assertNull(entries.get("3").novelNextUrl);

        // One JSON line per entry, in catalogue order.
        List<String> lines = Files.readAllLines(new File(DirectoryCache.getDirPath(record)).toPath(),
                StandardCharsets.UTF_8);
        assertEquals(entries.size(), lines.size());
        int i = 0;
        for (BookModelNovel entry : entries.values()) {
            // Each cache line is parsed on its own as a DirEntry, so a line holding two entries or
            // none would fail here.
            DirectoryCache.DirEntry cached = new Gson().fromJson(lines.get(i++), DirectoryCache.DirEntry.class);
            assertEquals(entry.novelTitle, cached.title);
            assertEquals(entry.chapterIndex, cached.chapterIndex);
            assertEquals(entry.characterIndex, cached.characterIndex);
            assertEquals(entry.paragraphIndex, cached.paragraphIndex);
            assertEquals(entry.subTitleIndex, cached.subTitleIndex);
        }
    }

    @Test
    public void savedRecordResumesAtItsChapter() throws Exception {
        // A GBK book with CRLF, so resuming is tested on the harder encoding.
        NovelRecord book = writeBook("resume.txt", bookText("\r\n"), "GBK");
        LinkedHashMap<String, BookModelNovel> entries = loadDirectory(book).directory;
        LinkedHashMap<String, BookModelNovel> fromStart = loadContent(book).chapters;
        RecordDbHelper db = RecordDbHelper.getInstance(context);
        String hash = FileUtil.hash(book.novelUri);

        // Saved at a catalogue entry (a part, a chapter) with the current pattern key: no scan.
        for (String key : new String[]{"2", "3"}) {
            BookModelNovel entry = entries.get(key);
            NovelRecord saved = writeRecord(book, entry);
            // Stores the pattern key the loader treats as current, the same value it writes back
            // in the stale case below.
            saved.patternMd5 = FileUtil.hash(LoadConfig.BASE_URL + "200002");
            saved.readingIndex = 1;
            db.saveRecord(saved);

            NovelRecord found = db.findRecord(hash);
            assertNotNull(found);
            LinkedHashMap<String, BookModelNovel> chapters = loadContent(found).chapters;
            // Loading starts at the saved chapter instead of chapter "0".
            assertEquals(key, chapters.keySet().iterator().next());
            BookModelNovel chapter = chapters.get(key);
            assertEquals(entry.novelTitle, chapter.novelTitle);
            assertEquals(entry.characterIndex, chapter.characterIndex);
            assertEquals(entry.subTitleIndex, chapter.subTitleIndex);
            assertEquals(fromStart.get(key).novelTextList, chapter.novelTextList);
            assertEquals(1, chapter.readingIndex);
            // The back link stays the previous key, e.g. resuming at "2" still links to "1".
            assertEquals(String.valueOf(Integer.parseInt(key) - 1), chapter.novelPreUrl);
            // Loading continues from the resume point to the last chapter, whose text matches a
            // load from the start.
            assertEquals(fromStart.get("3").novelTextList, chapters.get("3").novelTextList);
            assertNull(chapters.get("3").novelNextUrl);
        }

        // An older pattern key: the position is found again from paragraphIndex + readingIndex.
        BookModelNovel last = entries.get("3");
        NovelRecord old = writeRecord(book, entries.get("0"));
        // With a stale key the saved chapter index and offset, taken from entry "0", are ignored
        // and only paragraphIndex and readingIndex are used.
        old.patternMd5 = "old-pattern";
        old.paragraphIndex = last.paragraphIndex;
        old.readingIndex = 2;
        db.saveRecord(old);

        NovelRecord found = db.findRecord(hash);
        LinkedHashMap<String, BookModelNovel> chapters = loadContent(found).chapters;
        // Only chapter "3" is loaded because it is the last chapter of the book.
        assertEquals(Arrays.asList("3"), new ArrayList<>(chapters.keySet()));
        assertEquals(fromStart.get("3").novelTextList, chapters.get("3").novelTextList);
        assertEquals(2, chapters.get("3").readingIndex);
        // The loader corrects the record it was given: offset, chapter index and pattern key are
        // rewritten to the found position.
        assertEquals(last.characterIndex, found.charIndex);
        assertEquals("3", found.chapterIndex);
        assertEquals(FileUtil.hash(LoadConfig.BASE_URL + "200002"), found.patternMd5);

        // Resumed at part (2) of a chapter in three parts: the part after it is (3).
        StringBuilder text = new StringBuilder();
        // 56 paragraphs of 1000 characters, 56000 characters in one chapter, which must come out
        // as three parts.
        chapter(text, "第一章 开始", 56, 1000, "\n");
        NovelRecord parts = writeBook("parts.txt", text.toString(), "UTF-8");
        entries = loadDirectory(parts).directory;
        // This record is passed to the loader directly without being saved, so only its fields
        // decide where loading resumes.
        NovelRecord atPart = writeRecord(parts, entries.get("1"));
        atPart.patternMd5 = FileUtil.hash(LoadConfig.BASE_URL + "200002");
        chapters = loadContent(atPart).chapters;
        assertEquals("第一章 开始(3)", entries.get("2").novelTitle);
        assertEquals(entries.get("2").novelTitle, chapters.get("2").novelTitle);
    }

    /**
     * Copies the file identity from the book and the position from a catalogue entry; patternMd5
     * and readingIndex are left for the caller.
     */
    private static NovelRecord writeRecord(NovelRecord book, BookModelNovel entry) {
        NovelRecord record = new NovelRecord();
        record.fileHashName = book.fileHashName;
        record.novelUri = book.novelUri;
        record.novelName = book.novelName;
        record.type = NovelType.TYPE_B;
        record.chapterIndex = entry.chapterIndex;
        record.charIndex = entry.characterIndex;
        record.paragraphIndex = entry.paragraphIndex;
        record.subTitleIndex = entry.subTitleIndex;
        record.chapterTitle = entry.novelTitle;
        return record;
    }

    @Test
    public void missingFileAndMissingPathReportErrors() throws Exception {
        NovelRecord missing = new NovelRecord();
        // The path is inside the temporary folder, but the file is never created.
        missing.novelUri = new File(folder.getRoot(), "gone.txt").getPath();
        Result content = loadContent(missing);
        assertEquals(LoadError.DO_CON_QUERY_FAIL, content.error);
        assertNull(content.chapters);
        assertEquals(LoadError.DIR_QUERY_FAIL, loadDirectory(missing).error);

        // A record with no uri at all gives the path errors instead of the query errors.
        assertEquals(LoadError.PATH_CON_NOT_EXIT, loadContent(new NovelRecord()).error);
        assertEquals(LoadError.PATH_DIR_NOT_EXIT, loadDirectory(new NovelRecord()).error);
    }

    /**
     * The fields are volatile because the loaders set them off the test thread; any callback that
     * never fires leaves its field null.
     */
    private static final class Result implements LoadCallback {
        volatile LinkedHashMap<String, BookModelNovel> chapters;
        volatile LinkedHashMap<String, BookModelNovel> directory;
        volatile LoadError error;

        @Override
        public void onLoaded(NovelRecord record, LinkedHashMap<String, BookModelNovel> chapters) {
            this.chapters = chapters;
        }

        @Override
        public void onDirectoryLoaded(NovelRecord record, LinkedHashMap<String, BookModelNovel> directory) {
            this.directory = directory;
        }

        @Override
        public void onError(LoadError error) {
            this.error = error;
        }
    }
}
