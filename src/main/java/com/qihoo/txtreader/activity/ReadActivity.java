package com.qihoo.txtreader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.browser.plugin.aidl.entity.BookModelNovel;
import com.qihoo.browser.plugin.aidl.entity.IBookResult;
import com.qihoo.txtreader.R;
import com.qihoo.txtreader.readlayoutmanager.ReadLayoutManager;
import com.qihoo.txtreader.readrecyclerview.ReadRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import txtreader.CacheTrimTask;
import txtreader.DirectoryLoader;
import txtreader.FileUtil;
import txtreader.FontSizeSlider;
import txtreader.LoadCallback;
import txtreader.LoadConfig;
import txtreader.LoadError;
import txtreader.MainThread;
import txtreader.NovelContentLoader;
import txtreader.NovelLog;
import txtreader.NovelReaderManager;
import txtreader.NovelRecord;
import txtreader.NovelType;
import txtreader.ReadConfig;
import txtreader.ReadErrorListener;
import txtreader.ReadItemView;
import txtreader.ReadPageAdapter;
import txtreader.RecordDbHelper;

/**
 * The reader screen. A local .txt (extra file_path) is read by NovelContentLoader, ten chapters at a
 * time, and its catalogue built by DirectoryLoader; a web book (extra first_start_url) comes from
 * the host, chapter by chapter. The list shows one chapter and appends the next when the reader
 * reaches the last one; progress of a local book is saved on pause and restored on the next open.
 */
public class ReadActivity extends Activity implements ReadErrorListener {
    private static final String TAG = "readMode_UI";
    /** jump_from of a web book; 65536001 to 65536003 open local files. */
    private static final int JUMP_FROM_WEB = 65536004;
    private static final String[] TEXT_MODES = {"origin_text", "simplified_text", "traditional_text"};

    private ReadRecyclerView recyclerView;
    private ReadPageAdapter adapter;
    private View settingPanel;
    private ListView catalogueList;

    private boolean isWeb;
    private String firstUrl;
    private boolean existInDb;
    private NovelRecord record;
    /** Loaded chapters by key: chapterIndex for a local book, the chapter's URL for a web book. */
    private final LinkedHashMap<String, BookModelNovel> chapters = new LinkedHashMap<>();
    /** Catalogue entries, in order; null until loaded. */
    private List<BookModelNovel> catalogue;
    private boolean showCatalogueWhenLoaded;
    private final List<Thread> loaders = new ArrayList<>();
    /** The key of the chapter being loaded, or of the last one that failed. */
    private String loadingKey;
    private boolean loadFailed;
    /** Whether the failed chapter was to replace the list rather than be appended. */
    private boolean retryShow;
    /** Adapter position within the chapter to show once a chapter is set. */
    private int pendingOffset;
    /** Characters of the chapter's text before the item to show once a chapter is set. */
    private int pendingTextOffset;
    /** Whether the last catalogue load of a local book failed, so that 目录 loads it again. */
    private boolean catalogueFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        recyclerView = findViewById(R.id.read_recycler_view);
        settingPanel = findViewById(R.id.read_setting_panel);
        catalogueList = findViewById(R.id.read_catalogue_list);
        adapter = new ReadPageAdapter(this, recyclerView);
        adapter.errorListener = this;
        recyclerView.setLayoutManager(newLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                int position = ReadPageAdapter.getFirstItemPosition(view);
                ReadConfig.setReadPosition(position);
                adapter.preloadNextChapter(position);
            }
        });
        final GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only a tap in the middle third of the page opens or closes the settings.
                float x = e.getX() / recyclerView.getWidth();
                float y = e.getY() / recyclerView.getHeight();
                if (x > 1 / 3f && x < 2 / 3f && y > 1 / 3f && y < 2 / 3f) {
                    settingPanel.setVisibility(settingPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
                return false;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
                tapDetector.onTouchEvent(e);
                return false;
            }
        });
        setUpSettings();
        applyTheme();

        Intent intent = getIntent();
        String path = intent.getStringExtra("file_path");
        firstUrl = intent.getStringExtra("first_start_url");
        existInDb = intent.getBooleanExtra("exist_in_db", false);
        isWeb = intent.getIntExtra("jump_from", 0) == JUMP_FROM_WEB
                || (TextUtils.isEmpty(path) && !TextUtils.isEmpty(firstUrl));
        if (isWeb) {
            openWebBook();
        } else {
            openLocalBook(path);
        }
    }

    /** Page mode: horizontal pages; scroll mode: a vertical list. */
    private ReadLayoutManager newLayoutManager() {
        ReadLayoutManager layoutManager = new ReadLayoutManager();
        if (ReadConfig.getPageMode() != 0) {
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }
        return layoutManager;
    }

    private void applyTheme() {
        int background = ReadConfig.getThemeBackground(ReadConfig.getThemeId());
        recyclerView.setBackgroundColor(background);
        settingPanel.setBackgroundColor(background);
        catalogueList.setBackgroundColor(background);
        // The text mode and page mode in force stand out in the action colour.
        int textColor = ReadConfig.getTextColor(this, 1);
        int chosenColor = ReadConfig.getTextColor(this, 4);
        String textMode = ReadConfig.getTextMode();
        int[] options = {R.id.read_text_mode_origin, R.id.read_text_mode_simplified, R.id.read_text_mode_traditional,
                R.id.read_page_mode_page, R.id.read_page_mode_scroll, R.id.read_catalogue_button};
        boolean[] chosen = {textMode.equals(TEXT_MODES[0]), textMode.equals(TEXT_MODES[1]), textMode.equals(TEXT_MODES[2]),
                ReadConfig.getPageMode() == 0, ReadConfig.getPageMode() != 0, false};
        for (int i = 0; i < options.length; i++) {
            ((TextView) findViewById(options[i])).setTextColor(chosen[i] ? chosenColor : textColor);
        }
    }

    private void openLocalBook(String path) {
        if (TextUtils.isEmpty(path)) {
            showLoadFailed(getString(R.string.app_name));
            return;
        }
        String hash = FileUtil.hash(path);
        record = RecordDbHelper.getInstance(this).findRecord(hash);
        if (record == null) {
            record = new NovelRecord();
            record.fileHashName = hash;
            record.novelUri = path;
            record.type = NovelType.TYPE_B;
        }
        record.novelName = new File(path).getName().replaceFirst("\\.[^.]*$", "");
        pendingOffset = record.readingIndex;
        loadLocalChapters(record, record.chapterIndex, true);
        loadLocalCatalogue();
    }

    private void loadLocalCatalogue() {
        catalogueFailed = false;
        record.fileSize = new File(record.novelUri).length();
        DirectoryLoader directoryLoader = new DirectoryLoader(this);
        directoryLoader.setParams(copyOf(record), new LoadCallback() {
            @Override
            public void onLoaded(NovelRecord loaded, LinkedHashMap<String, BookModelNovel> map) {
            }

            @Override
            public void onDirectoryLoaded(NovelRecord loaded, LinkedHashMap<String, BookModelNovel> directory) {
                showCatalogue(new ArrayList<>(directory.values()));
            }

            @Override
            public void onError(LoadError error) {
                NovelLog.error(TAG, "directory load failed: " + error);
                catalogueFailed = true;
            }
        });
        startLoader(directoryLoader);
    }

    /**
     * Loads chapters from the one named key (from its catalogue entry; the saved record's position
     * when key is the record's own chapter) and shows or appends that chapter.
     */
    private void loadLocalChapters(NovelRecord from, final String key, final boolean show) {
        loadingKey = key;
        loadFailed = false;
        NovelContentLoader loader = new NovelContentLoader(this);
        loader.bind(from, new LoadCallback() {
            @Override
            public void onLoaded(NovelRecord loaded, LinkedHashMap<String, BookModelNovel> map) {
                record.charset = loaded.charset;
                chapters.putAll(map);
                BookModelNovel chapter = map.get(key != null ? key : loaded.chapterIndex);
                if (chapter == null) {
                    onError(LoadError.DO_CON_QUERY_FAIL);
                    return;
                }
                loadingKey = null;
                if (show) {
                    showChapter(chapter);
                } else {
                    appendChapter(chapter);
                }
            }

            @Override
            public void onDirectoryLoaded(NovelRecord loaded, LinkedHashMap<String, BookModelNovel> directory) {
            }

            @Override
            public void onError(final LoadError error) {
                // The path error is reported on the loader's thread.
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        NovelLog.error(TAG, "content load failed: " + error);
                        onChapterFailed(show);
                    }
                });
            }
        });
        startLoader(loader);
    }

    /** A record that starts reading at a catalogue entry. */
    private NovelRecord recordAt(BookModelNovel entry) {
        NovelRecord from = copyOf(record);
        from.chapterIndex = entry.chapterIndex;
        from.charIndex = entry.characterIndex;
        from.paragraphIndex = entry.paragraphIndex;
        from.subTitleIndex = entry.subTitleIndex;
        from.chapterTitle = entry.novelTitle;
        from.readingIndex = 0;
        from.patternMd5 = currentPatternKey();
        return from;
    }

    private static String currentPatternKey() {
        return FileUtil.hash(LoadConfig.BASE_URL + "200002");
    }

    private static NovelRecord copyOf(NovelRecord source) {
        NovelRecord copy = new NovelRecord();
        copy.fileHashName = source.fileHashName;
        copy.novelUri = source.novelUri;
        copy.novelName = source.novelName;
        copy.paragraphIndex = source.paragraphIndex;
        copy.readingIndex = source.readingIndex;
        copy.chapterIndex = source.chapterIndex;
        copy.subTitleIndex = source.subTitleIndex;
        copy.charIndex = source.charIndex;
        copy.patternMd5 = source.patternMd5;
        copy.chapterTitle = source.chapterTitle;
        copy.type = source.type;
        copy.charset = source.charset;
        copy.fileSize = source.fileSize;
        return copy;
    }

    private BookModelNovel catalogueEntry(String key) {
        if (catalogue != null) {
            for (BookModelNovel entry : catalogue) {
                if (TextUtils.equals(key, isWeb ? entry.novelDirectoryUrl : entry.chapterIndex)) {
                    return entry;
                }
            }
        }
        return null;
    }

    private void openWebBook() {
        BookModelNovel preload = NovelReaderManager.Companion.getPreloadData();
        if (!NovelReaderManager.Companion.isPreloadEmpty(preload)
                && (TextUtils.isEmpty(preload.novelUrl) || preload.novelUrl.equals(firstUrl))) {
            if (TextUtils.isEmpty(preload.novelUrl)) {
                preload.novelUrl = firstUrl;
            }
            chapters.put(preload.novelUrl, preload);
            showChapter(withTitleLine(preload));
        } else {
            loadWebChapter(firstUrl, true);
        }
    }

    private void loadWebChapter(final String url, final boolean show) {
        loadingKey = url;
        loadFailed = false;
        NovelReaderManager.Companion.loadBookData(url, null, new IBookResult() {
            @Override
            public void onResult(final BookModelNovel model) {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        NovelReaderManager.Companion.parseTextData(model);
                        if (model.novelTextList.isEmpty()) {
                            onChapterFailed(show);
                            return;
                        }
                        if (TextUtils.isEmpty(model.novelUrl)) {
                            model.novelUrl = url;
                        }
                        loadingKey = null;
                        chapters.put(url, model);
                        if (show) {
                            showChapter(withTitleLine(model));
                        } else {
                            appendChapter(withTitleLine(model));
                        }
                    }
                });
            }

            @Override
            public void onFailed(String message) {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        NovelLog.error(TAG, "web chapter failed: " + url);
                        onChapterFailed(show);
                    }
                });
            }
        });
    }

    /** The chapter's title goes first, as in a local chapter, unless its lines start with it. */
    private static BookModelNovel withTitleLine(BookModelNovel model) {
        BookModelNovel copy = copyOf(model);
        List<String> lines = ReadItemView.normalizeTextList(model.novelTextList);
        if (!TextUtils.isEmpty(model.novelTitle) && (lines.isEmpty() || !lines.get(0).equals(model.novelTitle))) {
            copy.novelTextList.add(0, model.novelTitle);
        }
        return copy;
    }

    private void loadWebCatalogue() {
        BookModelNovel current = adapter.getChapterAt(ReadConfig.getReadPosition());
        String url = current != null ? current.novelUrl : firstUrl;
        NovelReaderManager.Companion.queryBookInfo(url, new IBookResult() {
            @Override
            public void onResult(final BookModelNovel model) {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        NovelReaderManager.Companion.parseDirectoryData(model);
                        showCatalogue(model.directoryList);
                    }
                });
            }

            @Override
            public void onFailed(String message) {
                NovelLog.error(TAG, "web catalogue failed: " + message);
            }
        });
    }

    /** A copy of the chapter for the list, so that the list may re-cut its lines to the page. */
    private static BookModelNovel copyOf(BookModelNovel chapter) {
        BookModelNovel copy = new BookModelNovel();
        copy.type = chapter.type;
        copy.novelName = chapter.novelName;
        copy.novelUrl = chapter.novelUrl;
        copy.novelTitle = chapter.novelTitle;
        copy.novelChapter = chapter.novelChapter;
        copy.chapterIndex = chapter.chapterIndex;
        copy.characterIndex = chapter.characterIndex;
        copy.paragraphIndex = chapter.paragraphIndex;
        copy.subTitleIndex = chapter.subTitleIndex;
        copy.readingIndex = chapter.readingIndex;
        copy.novelPreUrl = chapter.novelPreUrl;
        copy.novelNextUrl = chapter.novelNextUrl;
        copy.novelTextList = new ArrayList<>(chapter.novelTextList);
        return copy;
    }

    /**
     * Replaces the list with the chapter, once the list has its size, at pendingOffset, or at the
     * item that holds the text at pendingTextOffset as the list cuts it now.
     */
    private void showChapter(final BookModelNovel chapter) {
        whenSized(new Runnable() {
            @Override
            public void run() {
                BookModelNovel copy = copyOf(chapter);
                // A new layout manager of the page mode in force, at the list's start.
                recyclerView.setLayoutManager(newLayoutManager());
                adapter.prepareChapter(recyclerView, copy);
                int item = 0;
                int chars = pendingTextOffset;
                while (item < copy.novelTextList.size() - 1 && chars >= copy.novelTextList.get(item).length()) {
                    chars -= copy.novelTextList.get(item++).length();
                }
                final int offset = pendingOffset + item;
                final int lineTop = chars > 0 ? ReadItemView.getLineTop(ReadActivity.this,
                        recyclerView.getWidth(), copy.novelTextList.get(item), chars) : 0;
                pendingOffset = 0;
                pendingTextOffset = 0;
                if (offset > 0 || lineTop > 0) {
                    afterNextLayout(new Runnable() {
                        @Override
                        public void run() {
                            int position = Math.min(offset, adapter.getItemCount() - 1);
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            // A vertical list shows the line that holds the text at its top; a page
                            // starts with the item.
                            if (layoutManager.canScrollVertically()) {
                                layoutManager.scrollToPositionWithOffset(position, -lineTop);
                            } else {
                                recyclerView.scrollToPosition(position);
                            }
                        }
                    });
                }
            }
        });
    }

    /** Appends the chapter after the last one; the last one's loading item becomes its end. */
    private void appendChapter(BookModelNovel chapter) {
        if (isInList(keyOf(chapter))) {
            return;
        }
        BookModelNovel copy = copyOf(chapter);
        copy.novelTextList = ReadItemView.normalizeTextList(copy.novelTextList);
        if (adapter.isDayMode()) {
            copy.novelTextList = ReadItemView.layoutTextList(this, recyclerView.getWidth(),
                    recyclerView.getHeight(), copy.novelTextList);
        }
        adapter.updateItemState(adapter.getItemCount() - 1, 2);
        adapter.novels.add(copy);
        adapter.items.addAll(ReadPageAdapter.buildItems(copy.novelTextList));
        adapter.refreshItems();
        if (adapter.novels.size() > LoadConfig.MAX_CACHED_CHAPTERS) {
            // Trimmed in a layout pass of its own, after the one that lays out the new chapter,
            // and after the posted change of the loading item, whose position it would move.
            afterNextLayout(new Runnable() {
                @Override
                public void run() {
                    MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            trimChapters();
                        }
                    });
                }
            });
        }
    }

    /** Drops the chapters before the last five; the page or line in view stays. */
    private void trimChapters() {
        int removed = 0;
        for (int i = 0; i < adapter.novels.size() - LoadConfig.MAX_CACHED_CHAPTERS; i++) {
            removed += adapter.novels.get(i).novelTextList.size() + 1;
        }
        new CacheTrimTask(adapter).run();
        adapter.notifyItemRangeRemoved(0, removed);
    }

    private String keyOf(BookModelNovel chapter) {
        return isWeb ? chapter.novelUrl : chapter.chapterIndex;
    }

    private boolean isInList(String key) {
        for (BookModelNovel novel : adapter.novels) {
            if (TextUtils.equals(key, keyOf(novel))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the adapter when the reader reaches the last chapter in the list: appends the
     * chapter under url, or ends the book when there is none.
     */
    public void loadNextChapter(int position, String url) {
        int last = adapter.getItemCount() - 1;
        // Only a list that ends in its loading item asks for more.
        if (last < 0 || adapter.getItemViewType(last) != 3) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            adapter.updateItemState(last, 2);
        } else if (isInList(url) || url.equals(loadingKey)) {
            return;
        } else if (chapters.containsKey(url)) {
            appendChapter(isWeb ? withTitleLine(chapters.get(url)) : chapters.get(url));
        } else if (isWeb) {
            loadWebChapter(url, false);
        } else if (catalogueEntry(url) != null) {
            loadLocalChapters(recordAt(catalogueEntry(url)), url, false);
        } else {
            // The catalogue is still loading: the next scroll asks again.
            NovelLog.info(TAG, "next chapter waits for the catalogue: " + url);
        }
    }

    /** The loading item that ends the list becomes the error item, with its three actions. */
    private void onChapterFailed(boolean show) {
        loadFailed = true;
        retryShow = show;
        if (adapter.novels.isEmpty()) {
            showLoadFailed(record != null ? record.novelName : firstUrl);
        } else {
            adapter.updateItemState(adapter.getItemCount() - 1, 4);
        }
    }

    /** A chapter with just a title, whose loading item shows the error. */
    private void showLoadFailed(String title) {
        final BookModelNovel empty = new BookModelNovel();
        empty.novelTitle = title;
        empty.novelTextList = new ArrayList<>();
        empty.novelTextList.add(title == null ? "" : title);
        whenSized(new Runnable() {
            @Override
            public void run() {
                adapter.prepareChapter(recyclerView, empty);
                adapter.updateItemState(adapter.getItemCount() - 1, 4);
            }
        });
    }

    @Override
    public void onBackMain() {
        finish();
    }

    @Override
    public void onTryAgain() {
        if (!loadFailed) {
            return;
        }
        // The error item shows loading again while the same chapter is asked for once more.
        adapter.updateItemState(adapter.getItemCount() - 1, 3);
        if (isWeb) {
            loadWebChapter(loadingKey, retryShow);
        } else if (record != null) {
            BookModelNovel entry = catalogueEntry(loadingKey);
            loadLocalChapters(entry != null ? recordAt(entry) : record, loadingKey, retryShow);
        }
    }

    @Override
    public void onBackCatalogue() {
        settingPanel.setVisibility(View.GONE);
        if (catalogue != null) {
            catalogueList.setVisibility(View.VISIBLE);
            return;
        }
        showCatalogueWhenLoaded = true;
        if (isWeb) {
            loadWebCatalogue();
        } else if (catalogueFailed) {
            loadLocalCatalogue();
        }
    }

    private void showCatalogue(List<BookModelNovel> entries) {
        catalogue = entries;
        List<String> titles = new ArrayList<>();
        for (BookModelNovel entry : entries) {
            titles.add(isWeb ? entry.novelDirectorTitle : entry.novelTitle);
        }
        final int textColor = ReadConfig.getTextColor(this, 1);
        catalogueList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(textColor);
                return view;
            }
        });
        catalogueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCatalogueEntry(catalogue.get(position));
            }
        });
        if (showCatalogueWhenLoaded) {
            catalogueList.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the picked chapter from its start. */
    private void openCatalogueEntry(BookModelNovel entry) {
        catalogueList.setVisibility(View.GONE);
        showCatalogueWhenLoaded = false;
        String key = isWeb ? entry.novelDirectoryUrl : entry.chapterIndex;
        pendingOffset = 0;
        if (loadFailed) {
            // The failed chapter's error item goes with the list: the picked chapter asks for its next afresh.
            loadingKey = null;
            loadFailed = false;
        }
        if (chapters.containsKey(key)) {
            showChapter(isWeb ? withTitleLine(chapters.get(key)) : chapters.get(key));
        } else if (isWeb) {
            loadWebChapter(key, true);
        } else {
            loadLocalChapters(recordAt(entry), key, true);
        }
    }

    private void setUpSettings() {
        final View sliderView = findViewById(R.id.read_font_size_slider);
        sliderView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft) {
                    v.setBackground(new FontSizeSlider(ReadActivity.this, right - left, bottom - top,
                            ReadConfig.getFontScale(), ReadConfig.DEFAULT_FONT_SCALE));
                }
            }
        });
        sliderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Six steps, 0 to 5, at the slider's ticks.
                    int step = Math.max(0, Math.min(5, Math.round(event.getX() * 5 / v.getWidth())));
                    if (v.getBackground() instanceof FontSizeSlider) {
                        ((FontSizeSlider) v.getBackground()).setProgress(step);
                    }
                    if (step != ReadConfig.getFontScale()) {
                        ReadConfig.setFontScale(step);
                        showAgain();
                    }
                }
                return true;
            }
        });
        int[] textModeIds = {R.id.read_text_mode_origin, R.id.read_text_mode_simplified, R.id.read_text_mode_traditional};
        for (int i = 0; i < textModeIds.length; i++) {
            final String mode = TEXT_MODES[i];
            findViewById(textModeIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReadConfig.saveTextMode(mode);
                    // In page mode the new text is cut to the page again.
                    showAgain();
                }
            });
        }
        int[] pageModeIds = {R.id.read_page_mode_page, R.id.read_page_mode_scroll};
        for (int i = 0; i < pageModeIds.length; i++) {
            final int pageMode = i;
            findViewById(pageModeIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPageMode(pageMode);
                }
            });
        }
        findViewById(R.id.read_catalogue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackCatalogue();
            }
        });
    }

    private void setPageMode(int pageMode) {
        if (pageMode != ReadConfig.getPageMode()) {
            ReadConfig.setPageMode(pageMode);
            showAgain();
        }
    }

    /**
     * Shows the current chapter again with the settings in force. Page mode and each font size cut
     * the text into other items, so the place is kept as the text before the item at the top.
     */
    private void showAgain() {
        applyTheme();
        int position = ReadConfig.getReadPosition();
        BookModelNovel shown = adapter.getChapterAt(position);
        View top = recyclerView.getLayoutManager().findViewByPosition(position);
        if (shown == null) {
            return;
        }
        BookModelNovel chapter = chapters.get(keyOf(shown));
        pendingTextOffset = 0;
        for (String line : shown.novelTextList.subList(0, adapter.getChapterOffset(position))) {
            pendingTextOffset += line.length();
        }
        if (top instanceof ReadItemView && top.getTop() < 0) {
            // A vertical list may show a long paragraph from a later line.
            pendingTextOffset += ((ReadItemView) top).getLineStartAt(-top.getTop());
        }
        showChapter(chapter == null ? shown : isWeb ? withTitleLine(chapter) : chapter);
    }

    private void whenSized(final Runnable action) {
        if (recyclerView.getWidth() > 0 && recyclerView.getHeight() > 0) {
            action.run();
        } else {
            afterNextLayout(action);
        }
    }

    private void afterNextLayout(final Runnable action) {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.run();
            }
        });
    }

    private void startLoader(Thread loader) {
        loaders.add(loader);
        loader.start();
    }

    /** Saves where the reader is: the chapter's start in the file and the position within it. */
    @Override
    protected void onPause() {
        super.onPause();
        int position = ReadConfig.getReadPosition();
        BookModelNovel chapter = adapter.getChapterAt(position);
        if (chapter == null) {
            return;
        }
        if (isWeb) {
            // A web book on the host's shelf keeps its place there.
            if (existInDb) {
                NovelReaderManager.Companion.saveBookmark(chapter.novelUrl);
            }
            return;
        }
        if (record == null || chapter.chapterIndex == null) {
            return;
        }
        record.chapterIndex = chapter.chapterIndex;
        record.charIndex = chapter.characterIndex;
        record.paragraphIndex = chapter.paragraphIndex;
        record.subTitleIndex = chapter.subTitleIndex;
        record.chapterTitle = chapter.novelTitle;
        record.readingIndex = adapter.getChapterOffset(position);
        record.patternMd5 = currentPatternKey();
        RecordDbHelper.getInstance(this).saveRecord(record);
    }

    @Override
    protected void onDestroy() {
        for (Thread loader : loaders) {
            loader.interrupt();
        }
        super.onDestroy();
    }
}
