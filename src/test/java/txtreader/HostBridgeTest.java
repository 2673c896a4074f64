/*
 * Tests, under Robolectric, both directions of the bridge between a host and the reader plug-in.
 * The host side is the TxtReaderApi found through ReMessenger.lookup, and the plug-in side calls
 * back through listener slots held statically in NovelReaderManager. One Host stub implements
 * every listener interface and appends each call to the shared calls list as "name:[args]", so
 * each test compares that list with the exact order it expects. The read mode is kept in both the
 * manager and NovelClientFactory, and setMode changes the two together. tearDown empties the
 * static slots and preload data and restores TYPE_B, and setUp runs it first so no test inherits
 * another's state.
 */
package txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qihoo.browser.plugin.aidl.entity.*;
import com.qihoo.messenger.replugin.ReMessenger;
import com.qihoo.txtreader.activity.ReadActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's calls into the plug-in and the plug-in's calls to the host's listeners. */
@RunWith(RobolectricTestRunner.class)
public class HostBridgeTest {
    /**
     * Both are static singletons that outlive a single test, which is why every test begins and
     * ends by resetting them.
     */
    private static final NovelReaderManager.Companion MANAGER = NovelReaderManager.Companion;
    private static final NovelClientFactory FACTORY = NovelClientFactory.getInstance();
    /**
     * Prefix that the entry and page URLs parsed from directoryJson are expected to start with.
     */
    private static final String BOOK = "https://m.xbiquwx.la/74_74196/";

    /**
     * One ordered log shared by every Host and by the shelf answer callbacks, so assertions check
     * the interleaving of host calls and answers, not just their presence.
     */
    private final List<String> calls = new ArrayList<>();
    private TxtReaderApi api;

    /** Logs each call as "name:[args]" and answers true; as IBookResult, logs the answer. */
    private class Host implements LocalBookShelfListener, WebBookShelfListener, QueryDataListener,
            ReadSettingListener, IBookResult {
        private final String name;

        Host(String name) {
            this.name = name;
        }

        /**
         * ArrayList.add always returns true, so queryBookShelf and checkBookUpdate answer true,
         * which is why expectedShelf expects "answer:true" after each.
         */
        private boolean log(Object... args) {
            return calls.add(name + ":" + Arrays.toString(args));
        }

        /**
         * Logs the query, then answers synchronously with a model whose novelUrl is args[1], so
         * the host's line always comes before the answer's line; args[1] must be the url string.
         */
        private void answer(IBookResult result, Object... args) {
            log(args);
            result.onResult(model((String) args[1]));
        }

        @Override
        public boolean queryBookShelf(BookModelNovel b) {
            return log("has", b.novelUrl);
        }

        @Override
        public void addBookToShelf(String url) {
            log("add", url);
        }

        @Override
        public void removeFromShelf(String url) {
            log("remove", url);
        }

        @Override
        public void setBookShelfState(String v, boolean on) {
            log("state", v, on);
        }

        @Override
        public void saveBookmark(String url) {
            log("bookmark", url);
        }

        @Override
        public boolean checkBookUpdate(String id) {
            return log("update", id);
        }

        @Override
        public void queryBook(String url, IBookResult r) {
            answer(r, "book", url);
        }

        @Override
        public void queryBookInfo(String url, IBookResult r) {
            answer(r, "info", url);
        }

        @Override
        public void loadBookData(String url, String charset, IBookResult r) {
            answer(r, "bookData", url, charset);
        }

        /**
         * Only the key set is logged, so a map with key "k" shows up as "setting:[[k]]": the set
         * printed inside the argument array.
         */
        @Override
        public void setExtParameters(Map<String, ExtParameters> p) {
            log(p.keySet());
        }

        @Override
        public void setEnableFlag(boolean on) {
            log("enable", on);
        }

        @Override
        public void onResult(BookModelNovel m) {
            log("result", m.novelUrl);
        }

        /**
         * The message is left out so the assertion does not depend on its wording.
         */
        @Override
        public void onFailed(String message) {
            log("failed");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Cleans up before the first test too, in case an earlier test class left listeners or a
        // mode in the static manager.
        tearDown();
        api = ReMessenger.lookup(TxtReaderApi.class);
    }

    /** Empties the listener slots directly (the setters take no null) and sets local mode. */
    @After
    public void tearDown() throws Exception {
        // These are private static fields of NovelReaderManager, so set(null, null) clears them
        // without an instance; preloadData is included so setPreloadData's null case starts from
        // nothing.
        for (String name : new String[] {"bookShelfListener", "queryDataListener",
                "webBookShelfListener", "readSettingListener", "preloadData"}) {
            field(name).set(null, null);
        }
        // TYPE_B is the mode whose shelf calls go to the local listener, as
        // shelfCallsReachTheShelfOfTheMode shows.
        setMode(NovelType.TYPE_B);
    }

    private static Field field(String name) throws Exception {
        // Throws NoSuchFieldException if a listed field is renamed, failing every test at setUp.
        Field field = NovelReaderManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Manager and factory are set together because tests check both and a mismatch would route
     * calls differently from what the client reports.
     */
    private static void setMode(int mode) {
        MANAGER.setReadMode(mode);
        FACTORY.setReadMode(mode);
    }

    private static BookModelNovel model(String url) {
        BookModelNovel model = new BookModelNovel();
        model.novelUrl = url;
        return model;
    }

    /**
     * mAlreadyAdd is always true here, which is what makes the exist_in_db extra true; the
     * returned intent is null if doLauncher started nothing.
     */
    private Intent launch(int jumpFrom, String uri, String url, boolean night) {
        JumpModel jump = new JumpModel();
        jump.mJumpFrom = jumpFrom;
        jump.mUri = uri;
        jump.mUrl = url;
        jump.mAlreadyAdd = true;
        jump.isNightMode = night;
        api.doLauncher(jump);
        return started();
    }

    /**
     * Each call pops one intent from the shadow application's queue, so a second call does not see
     * the same activity again.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void doLauncherMapsJumpFromToReadMode() {
        // Each pair is a jumpFrom value and the read mode it must produce; 1 is outside the other
        // values and still expects TYPE_D, like 65536005.
        int[][] cases = {{65536004, NovelType.TYPE_A}, {65536001, NovelType.TYPE_B},
                {65536005, NovelType.TYPE_D}, {1, NovelType.TYPE_D}};
        for (int[] c : cases) {
            launch(c[0], null, null, false);
            // The jumpFrom value is the message so a failure names the case that broke.
            assertEquals("" + c[0], c[1], MANAGER.getReadMode());
            assertEquals("" + c[0], c[1], FACTORY.client().getNovelType());
        }
    }

    @Test
    public void doLauncherStartsReaderWithExtras() {
        Intent intent = launch(65536004, "/a.txt", "http://a/1", false);
        assertEquals(ReadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/a.txt", intent.getStringExtra("file_path"));
        assertEquals(65536004, intent.getIntExtra("jump_from", 0));
        assertEquals("http://a/1", intent.getStringExtra("first_start_url"));
        assertTrue(intent.getBooleanExtra("exist_in_db", false));
        // An empty uri leaves out the file_path extra entirely rather than storing an empty
        // string.
        assertFalse(launch(65536004, "", null, false).hasExtra("file_path"));
    }

    @Test
    public void doLauncherSetsNightMode() {
        launch(65536001, "/a.txt", null, true);
        assertTrue(ReadConfig.isNightMode());
    }

    @Test
    public void setPreloadDataParsesTextAndNullKeepsIt() throws Exception {
        // pageTextJson is a private static JSON array of lines inside the manager, read by
        // reflection; after setPreloadData its first 20 entries must appear in novelTextList in
        // the same order.
        JSONArray lines = new JSONArray((String) field("pageTextJson").get(null));
        BookModelNovel model = model("http://a/1");
        model.novelArticleData = lines.toString();
        api.setPreloadData(model);
        List<String> text = MANAGER.getPreloadData().novelTextList;
        assertEquals(20, text.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(lines.get(i), text.get(i));
        }
        // A null argument keeps the earlier preload data, so the url set just before is still
        // there.
        api.setPreloadData(null);
        assertEquals("http://a/1", MANAGER.getPreloadData().novelUrl);
    }

    @Test
    public void parseDirectoryDataReadsEntriesAndPages() throws Exception {
        BookModelNovel model = new BookModelNovel();
        // directoryJson is another private static sample; it must yield 3 entries and 2 navigation
        // pages, with the next page url equal to the second page's url.
        model.novelCharacterData = (String) field("directoryJson").get(null);
        MANAGER.parseDirectoryData(model);
        assertEquals(3, model.directoryList.size());
        assertEquals("第一卷 一切的开始 第二章 寒塘", model.directoryList.get(1).novelDirectorTitle);
        assertEquals(BOOK + "14502556.html", model.directoryList.get(1).novelDirectoryUrl);
        assertEquals(2, model.navigationLists.size());
        assertEquals("第21 - 40章", model.navigationLists.get(1).title);
        assertEquals(BOOK + "index_2.html", model.navigationLists.get(1).url);
        assertEquals(BOOK + "index_2.html", model.nextNovelDirectoryPageUrl);

        // A page without the navigation, or without the entries.
        model.novelCharacterData = "{\"content\": [{\"title\": \"第一章\", \"url\": \"u1\"}]}";
        // The navigation list drops from 2 to 0 and later the entry list from 1 to 0, so each
        // parse replaces both lists instead of appending.
        MANAGER.parseDirectoryData(model);
        assertEquals("u1", model.directoryList.get(0).novelDirectoryUrl);
        assertEquals(0, model.navigationLists.size());
        model.novelCharacterData = "{\"selectList\": [{\"title\": \"第1 - 20章\", \"url\": \"p1\"}]}";
        MANAGER.parseDirectoryData(model);
        assertEquals(0, model.directoryList.size());
        assertEquals("p1", model.navigationLists.get(0).url);
    }

    /** Each shelf call; returns what the host saw and answered. */
    private List<String> shelfCalls() {
        // The callback must return a value, so it returns null after logging the answer; both
        // answers are logged right after the host line because Host answers within the call.
        MANAGER.queryBookShelf(model("u1"), ok -> { calls.add("answer:" + ok); return null; });
        MANAGER.addBookToShelf("u2");
        MANAGER.removeFromShelf("u3");
        MANAGER.setBookShelfState("v", true);
        MANAGER.saveBookmark("u4");
        MANAGER.checkBookUpdate("b1", ok -> { calls.add("answer:" + ok); return null; });
        // Returns the shared list itself, so calls must be empty before each use.
        return calls;
    }

    private static List<String> expectedShelf(String name) {
        return Arrays.asList(name + ":[has, u1]", "answer:true", name + ":[add, u2]",
                name + ":[remove, u3]", name + ":[state, v, true]", name + ":[bookmark, u4]",
                name + ":[update, b1]", "answer:true");
    }

    @Test
    public void shelfCallsReachTheShelfOfTheMode() {
        api.setLocalBookShelfListener(new Host("local"));
        api.setWebBookShelfListener(new Host("web"));
        // Both shelf listeners are registered, so only the mode decides which one receives the six
        // calls.
        setMode(NovelType.TYPE_B);
        assertEquals(expectedShelf("local"), shelfCalls());
        calls.clear();
        setMode(NovelType.TYPE_A);
        assertEquals(expectedShelf("web"), shelfCalls());
    }

    @Test
    public void dataCallsReachQueryListenerAndAnswer() {
        // With no query listener yet, the call fails through the result's onFailed, and nothing is
        // logged as data.
        MANAGER.loadBookData("q0", null, new Host("answer"));
        api.setQueryDataListener(new Host("data"));
        MANAGER.queryBook("q1", new Host("answer"));
        MANAGER.queryBookInfo("q2", new Host("answer"));
        MANAGER.loadBookData("q3", "gbk", new Host("answer"));
        assertEquals(Arrays.asList("answer:[failed]", "data:[book, q1]", "answer:[result, q1]",
                "data:[info, q2]", "answer:[result, q2]",
                "data:[bookData, q3, gbk]", "answer:[result, q3]"), calls);
    }

    @Test
    public void settingCallsReachSettingListener() {
        api.setSettingListener(new Host("setting"));
        HashMap<String, ExtParameters> ext = new HashMap<>();
        ext.put("k", new ExtParameters());
        MANAGER.setExtParameters(ext);
        MANAGER.setEnableFlag(true);
        assertEquals(Arrays.asList("setting:[[k]]", "setting:[enable, true]"), calls);
    }

    @Test
    public void openBookStartsReaderForTheMode() {
        // openBook puts the url into file_path with jump_from 65536001 in TYPE_B, and into
        // first_start_url with 65536004 in TYPE_A, the same values doLauncher maps back to those
        // modes.
        setMode(NovelType.TYPE_B);
        MANAGER.openBook(model("/b.txt"));
        Intent local = started();
        assertEquals("/b.txt", local.getStringExtra("file_path"));
        assertEquals(65536001, local.getIntExtra("jump_from", 0));
        setMode(NovelType.TYPE_A);
        MANAGER.openBook(model("http://a/2"));
        Intent web = started();
        assertEquals("http://a/2", web.getStringExtra("first_start_url"));
        assertEquals(65536004, web.getIntExtra("jump_from", 0));
    }

    @Test
    public void isReadyFollowsListenersForTheMode() throws Exception {
        // TYPE_B is ready once the local shelf listener is set; TYPE_A needs both the web shelf
        // and the query data listener, so the local listener alone or the web one alone is not
        // enough.
        assertFalse(MANAGER.isReady());
        api.setLocalBookShelfListener(new Host("local"));
        assertTrue(MANAGER.isReady());
        setMode(NovelType.TYPE_A);
        api.setQueryDataListener(new Host("data"));
        assertFalse(MANAGER.isReady());
        // tearDown clears every listener and resets the mode to TYPE_B, so TYPE_A must be set
        // again.
        tearDown();
        setMode(NovelType.TYPE_A);
        api.setWebBookShelfListener(new Host("web"));
        assertFalse(MANAGER.isReady());
        api.setQueryDataListener(new Host("data"));
        assertTrue(MANAGER.isReady());
    }
}
