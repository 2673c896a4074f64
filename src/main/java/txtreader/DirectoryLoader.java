/*
 * Builds a novel's chapter list on a background thread and hands it to a LoadCallback on the main
 * thread. setParams must supply the record and callback first. run then tries a cached list, read
 * as JSON lines before Android Q; on Q and later the list is always rebuilt. If no entries are
 * found, loadDirectory scans the text with LineCountingReader and turns heading lines and long
 * stretches of text into entries through addChapter, which shares novelMap, chapterCount and
 * lastDirIndex with the scan. A fresh scan of a large enough file is written back through
 * DirectoryCache.
 */
package txtreader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qihoo.browser.plugin.aidl.entity.BookModelNovel;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.loader.p.PluginProviderClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class DirectoryLoader extends LoaderThread {
    private final String loadTag = "novel_load";
    private final Context context;
    private NovelRecord record;
    private LoadCallback callback;
    /**
     * Entries keyed by the string form of their running index, kept in insertion order. run
     * replaces this map with the cached map or a new one before scanning, and the posted callback
     * reads the field itself rather than a copy.
     */
    private LinkedHashMap<String, BookModelNovel> novelMap = new LinkedHashMap<>();
    /**
     * Next index handed out by addChapter; it only grows, so keys added during one scan never
     * repeat.
     */
    private int chapterCount = 0;
    /**
     * Non-empty line index of the most recent entry, used to keep entries more than
     * LoadConfig.SPLIT_GAP lines apart.
     */
    private int lastDirIndex = 0;

    public DirectoryLoader(Context context) {
        this.context = context;
    }

    /**
     * Opens the Uri read-only through the content resolver and returns null when the resolver
     * gives no descriptor. A failure to create the stream becomes FileNotFoundException. The
     * caller owns the stream, which loadDirectory closes through its reader.
     */
    private InputStream openUriStream(Uri uri) throws FileNotFoundException {
        ContentResolver resolver = this.context.getContentResolver();
        AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r", null);
        FileInputStream inputStream = null;
        if (descriptor != null) {
            try {
                inputStream = descriptor.createInputStream();
            } catch (IOException ex) {
                throw new FileNotFoundException("Unable to create stream");
            }
        }
        return inputStream;
    }

    /**
     * Scans the whole text once, adding entries to novelMap, and returns false if the file can't
     * be found or opened or if reading throws. lineIndex counts only non-empty lines, while
     * currentCharacterIndex counts every raw character the reader consumed, so each entry carries
     * both a line position and a character offset. An interrupt stops the loop early and still
     * returns true.
     */
    private Boolean loadDirectory() {
        String novelPath = this.record.novelUri;
        // The detected charset is stored back on the record, so detection runs only when the
        // record has none.
        if (TextUtils.isEmpty(this.record.charset)) { // get charset
            this.record.charset = FileUtil.detectCharset(novelPath);
        }
        String charset = this.record.charset;
        NovelLog.debug(loadTag, "start load directory,charset:" + charset);
        LineCountingReader reader = null;
        try {
            long startTime = System.currentTimeMillis();
            // From Android Q the path is opened as a Uri (a file Uri for a plain path) through the
            // content resolver. Older versions use a document reference for a content URI, and a
            // plain file stream otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File file = new File(novelPath);
                Uri uri = FileUtil.isContentUri(novelPath) ? Uri.parse(novelPath) : Uri.fromFile(file);
                InputStream input = openUriStream(uri);
                reader = new LineCountingReader(new InputStreamReader(input, charset));
            } else {
                if (FileUtil.isContentUri(novelPath)) {
                    DocumentFile df = FileUtil.findDocument(this.context, novelPath);
                    if (df == null) {
                        // A content path with no matching document ends the scan as a failure; the
                        // finally block then has no reader to close.
                        return false;
                    }
                    Uri uri = df.getUri();
                    InputStream inputStream = PluginProviderClient.openInputStream(RePlugin.getPluginContext(), uri);
                    reader = new LineCountingReader(new InputStreamReader(inputStream, charset));
                } else {
                    FileInputStream fis = new FileInputStream(novelPath);
                    reader = new LineCountingReader(new InputStreamReader(fis, charset));
                }
            }
            String chapterTitle = "目录"; // default title
            String subTitle;
            int subTitleIndex = 1;
            // Character threshold for the next part split of the current chapter; it rises by
            // 20000 with each part and resets with each accepted heading.
            int subSplitCounts = 20000;
            int chapterCharacterCount = 0;
            int currentCharacterIndex = 0;

            try {
                String lineText;
                int lineIndex = 0;
                while ((lineText = reader.readLine()) != null) {
                    if (isInterrupted()) {
                        break;
                    }

                    int lineCharCount = reader.lineCharCount;
                    // Blank lines still advance the character offset but not lineIndex, so they
                    // never count toward SPLIT_GAP.
                    if (lineText.length() == 0) {
                        currentCharacterIndex += lineCharCount;
                        continue;
                    }

                    if (isChapterTitle(lineText)) {
                        // A heading is taken on the first lines. After that, it is taken only more
                        // than LoadConfig.SPLIT_GAP lines after the previous entry, so headings
                        // packed together don't each become a chapter.
                        if (lineIndex == lastDirIndex || lineIndex == 1 ||
                                (lineIndex - lastDirIndex > LoadConfig.SPLIT_GAP)) {

                            chapterTitle = normalizeLine(lineText);

                            // The heading entry starts at the offset before this line, so the
                            // heading opens its chapter. The counters reset after the call, and
                            // the heading's own characters then count toward the new chapter.
                            addChapter(currentCharacterIndex, lineIndex, chapterTitle, 1);

                            subTitleIndex = 1;
                            subSplitCounts = 20000;
                            chapterCharacterCount = 0;
                        }
                    }

                    // When the first line is not a heading, a default entry at offset 0 keeps the
                    // text before the first heading reachable; if it is a heading, the map is
                    // already non-empty and nothing is added twice.
                    if (lineIndex == 0 && novelMap.size() == 0) {
                        addChapter(currentCharacterIndex, lineIndex, chapterTitle, subTitleIndex);
                    }
                    currentCharacterIndex += lineCharCount;
                    chapterCharacterCount += lineCharCount;

                    // split long chapters into numbered parts
                    if ((chapterCharacterCount - subSplitCounts) > 0 &&
                            (lineIndex - lastDirIndex > LoadConfig.SPLIT_GAP)) {
                        subTitleIndex++;
                        subTitle = normalizeLine(chapterTitle) + "(" + subTitleIndex + ")";
                        subSplitCounts += 20000;
                        addChapter(currentCharacterIndex, lineIndex, subTitle, subTitleIndex);
                    }

                    lineIndex += 1;
                }
                NovelLog.debug(loadTag, "read directory time:" + (System.currentTimeMillis() - startTime));
                return true;

            } catch (Exception e) {
                NovelLog.debug(loadTag, "Exception3:" + e);
                return false;
            }
        } catch (Exception e) {
            NovelLog.debug(loadTag, "Exception4:" + e);
            return false;
        } finally {
            // Closing the reader also closes the stream under it, whichever of the three ways it
            // was opened.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one entry and moves lastDirIndex to its line, which the heading and split checks
     * measure from. The previous and next links are the neighbouring index strings, so the first
     * entry links back to "-1" and the last links forward to an index with no entry. The title
     * goes into both the chapter and title fields.
     */
    private void addChapter(int characterIndex, int paragraphIndex,
                            String novelChapter, int subTitleIndex) {
        lastDirIndex = paragraphIndex;
        int index = this.chapterCount;
        BookModelNovel entry = new BookModelNovel();
        entry.characterIndex = characterIndex;
        entry.chapterIndex = String.valueOf(index);
        entry.novelNextUrl = String.valueOf(index + 1);
        entry.novelPreUrl = String.valueOf(index - 1);
        entry.paragraphIndex = paragraphIndex;
        entry.novelChapter = novelChapter;
        entry.novelTitle = novelChapter;
        entry.subTitleIndex = subTitleIndex;
        novelMap.put(entry.chapterIndex, entry);

        this.chapterCount += 1;
    }

    /**
     * Must be called before the thread starts; when the record or its path is missing, run reports
     * PATH_DIR_NOT_EXIT.
     */
    public final void setParams(NovelRecord record, LoadCallback callback) {
        this.callback = callback;
        this.record = record;
    }

    /**
     * Loads the list, falls back to a scan, then posts the result. success stays true when the
     * cache supplied entries, so only a failed scan produces DIR_QUERY_FAIL.
     */
    @Override
    public final void run() {
        super.run();
        setName("novel_dir");
        if (this.record != null && this.record.novelUri != null) {
            LinkedHashMap<String, BookModelNovel> dirMap = null;
            if (this.record != null) {
                LinkedHashMap<String, BookModelNovel> loadedMap = new LinkedHashMap<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The interrupt flag is read once here and passed by value.
                    List<String> dirList = FileUtil.readLines(this.context, isInterrupted(),
                            this.record.novelUri, "UTF-8");
                    if (dirList != null) {
                        // no cached entries are taken on this path, so the directory is rebuilt below
                        dirMap = loadedMap;
                    } else {
                        NovelLog.debug(loadTag, "getDirFromSdcard dirList is null");
                    }
                } else {
                    String dirPath = DirectoryCache.getDirPath(this.record);
                    NovelLog.debug(loadTag, "getDirFromSdcard path:" + dirPath);
                    List<String> dirList = FileUtil.readLines(null, isInterrupted(), dirPath, "UTF-8");
                    if (dirList != null) {
                        Gson gson = new Gson();
                        for (String line : dirList) {
                            // Each cache line holds one JSON entry. Lines that parse to null are
                            // skipped, and a repeated chapterIndex replaces the earlier entry
                            // while keeping its first position.
                            DirectoryCache.DirEntry dirEntry = gson.fromJson(line, DirectoryCache.DirEntry.class);
                            if (dirEntry != null) {
                                BookModelNovel novel = new BookModelNovel();
                                novel.novelTitle = dirEntry.title;
                                novel.chapterIndex = dirEntry.chapterIndex;
                                novel.characterIndex = dirEntry.characterIndex;
                                novel.paragraphIndex = dirEntry.paragraphIndex;
                                novel.subTitleIndex = dirEntry.subTitleIndex;
                                loadedMap.put(novel.chapterIndex, novel);
                            }
                        }
                        NovelLog.debug(loadTag, "getDirFromSdcard map size:" + loadedMap.size());
                        dirMap = loadedMap;
                    } else {
                        NovelLog.debug(loadTag, "getDirFromSdcard dirList is null");
                    }
                }
            }
            this.novelMap = dirMap;
            boolean success = true;
            if (this.novelMap == null || this.novelMap.size() == 0) {
                this.novelMap = new LinkedHashMap<>();
                success = loadDirectory();
                // Only successful scans of files larger than LoadConfig.TXT_MIN_SIZE are cached,
                // with the values copied in insertion order.
                if (success && this.record.fileSize > LoadConfig.TXT_MIN_SIZE) {
                    boolean saveDirResult = DirectoryCache.saveDir(this, this.record,
                            new ArrayList<>(this.novelMap.values()));
                    NovelLog.debug(loadTag, "saveDirToSdcard result:" + saveDirResult);
                }
            }
            final boolean result = success;
            // Nothing is posted once the thread is interrupted. Sorting and marking the last entry
            // run on the main thread against novelMap itself, just before the callback receives
            // it; size - 1 is the last key only when keys run from 0 without gaps.
            if (this.callback != null && !isInterrupted()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        if (result) {
                            sortNovelMap(novelMap);
                            markLastChapter(novelMap, String.valueOf(novelMap.size() - 1));
                            callback.onDirectoryLoaded(record, novelMap);
                        } else {
                            callback.onError(LoadError.DIR_QUERY_FAIL);
                        }
                    }
                });
            }
        } else {
            if (this.callback != null) {
                // Unlike the posted results, this error is reported directly on the loader thread.
                this.callback.onError(LoadError.PATH_DIR_NOT_EXIT);
            }
        }
    }
}
