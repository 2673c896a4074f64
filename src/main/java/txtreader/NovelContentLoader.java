/*
 * Reads a plain-text novel from a file path or content URI and splits it into chapter records
 * keyed by chapter index, then posts them to a callback on the main looper. After bind supplies
 * the book and callback, run may first rescan the text from the start to rebuild the saved reading
 * position, when the book's stored pattern key is set and differs from the current one.
 * loadContent then resumes at the saved character offset and fills the map. A line becomes a
 * chapter break when isChapterTitle accepts it and enough paragraphs have passed since the last
 * break, and long chapters are cut into numbered parts every 20000 characters. The scan loops and
 * addChapter share chapterCount, lastParagraphIndex and currentTextList.
 */
package txtreader;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.os.Looper;
import android.text.TextUtils;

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

/**
 * bind must be called before the thread starts: run first checks bookInfo and its URI, and reports
 * PATH_CON_NOT_EXIT when either is missing.
 */
public final class NovelContentLoader extends LoaderThread {
    private final String tag = "novel_load";
    private LoadCallback listener;

    private NovelRecord bookInfo;
    /**
     * Holds the index the next record will get; loadContent seeds it from the saved chapter index,
     * and addChapter and recordFirstChapter each increment it after use.
     */
    private int chapterCount;//当前章节数字
    /**
     * Starts as the per-load chapter limit, but loadContent adds the starting chapter index to it,
     * so it becomes an absolute index at which both title breaks and part splits stop the scan.
     * Example: resuming at chapter 12 with a limit of 5 gives 17, so chapters 12 to 16 are read.
     */
    private int maxChapters;
    /**
     * Holds the paragraph index where the latest chapter or part started. Title lines and
     * 20000-character splits are held back until more than SPLIT_GAP paragraphs have passed since
     * it.
     */
    private int lastParagraphIndex;
    private final LinkedHashMap<String, BookModelNovel> chapters;//章节单
    /**
     * Holds the body lines being collected. addChapter stores this same list object in the new
     * record, so lines appended later land in the newest chapter until a break swaps in a fresh
     * list.
     */
    private List<String> currentTextList;

    /**
     * A single record reused by the position rescan in run: each break overwrites its fields and
     * reinserts it under key "0".
     */
    private final BookModelNovel progressRecord;
    private final Context context;

    /*
     * init 方法
     */
    public NovelContentLoader(Context context) {
        // Insertion order is kept, so the first key is the first chapter read; run relies on this
        // when no chapter index was saved.
        chapters = new LinkedHashMap<>(10);
        currentTextList = new ArrayList<>();
        chapterCount = 0;
        maxChapters = LoadConfig.DEFAULT_MAX_CHAPTERS; //单次加载的章节数上限
        lastParagraphIndex = 0;
        progressRecord = new BookModelNovel();
        this.context = context;
    }

    /**
     * Stores the book whose position fields loadContent reads and run may rewrite, together with
     * the callback that receives the result.
     */
    public final void bind(NovelRecord bookInfo, LoadCallback listener) {
        this.bookInfo = bookInfo;
        this.listener = listener;
    }

    /**
     * 获取文件文件流
     *
     * @param uri uri or file
     * @return 文件流，无法打开时为 null
     * @throws FileNotFoundException 无法创建文件流时
     */
    private InputStream openUriStream(final Uri uri) throws FileNotFoundException {
        // On Android Q and later this is used for both content and file URIs. A null descriptor
        // yields null rather than an exception, and an IOException while creating the stream
        // becomes the declared FileNotFoundException.
        AssetFileDescriptor assetFileDescriptor =
                context.getContentResolver().openAssetFileDescriptor(uri, "r", null);
        if (assetFileDescriptor != null) {
            try {
                return assetFileDescriptor.createInputStream();
            } catch (IOException e) {
                throw new FileNotFoundException("Unable to create stream");
            }
        } else {
            return null;
        }
    }

    /**
     * 读取主线程
     *
     * @return 是否读取成功
     */
    private Boolean loadContent() {
        // Clearing drops any earlier entries, including the "0" entry that the position rescan in
        // run leaves behind.
        chapters.clear();
        final String path = bookInfo.novelUri;

        //文本编码
        if (TextUtils.isEmpty(bookInfo.charset)) {
            // The detected charset is saved on the book, so it is not detected again on later
            // loads.
            bookInfo.charset = FileUtil.detectCharset(path);
        }
        String charset = bookInfo.charset;
        NovelLog.debug(tag, "start to do load content,charset:" + charset);

        long startTime = System.currentTimeMillis();
        LineCountingReader r = null;
        try {
            // From Android Q, plain paths are wrapped as file URIs and opened through
            // openUriStream like content URIs. Earlier versions resolve content URIs through a
            // DocumentFile and the plugin provider client, and open paths directly as files.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri uri = FileUtil.isContentUri(path) ? Uri.parse(path) : Uri.fromFile(new File(path));
                r = new LineCountingReader(new InputStreamReader(openUriStream(uri), charset));
            } else {//content://
                if (FileUtil.isContentUri(path)) {
                    DocumentFile documentRef = FileUtil.findDocument(context, path); // 查找document
                    if (documentRef == null) {
                        // A content URI with no matching document fails the load before any
                        // chapter is added.
                        return Boolean.FALSE;
                    }
                    Uri finalUri = documentRef.getUri();
                    InputStream is = PluginProviderClient.openInputStream(RePlugin.getPluginContext(), finalUri);
                    r = new LineCountingReader(new InputStreamReader(is, charset));
                } else {
                    File file = new File(path);
                    r = new LineCountingReader(new InputStreamReader(new FileInputStream(file), charset));
                }
            }
            //不同文本恢复信息
            String title = bookInfo.chapterTitle; //章节标题
            int page = bookInfo.paragraphIndex; //段落下标
            // Numbering resumes at the saved chapter index. An index that cannot be parsed throws
            // into the outer catch and fails the load.
            chapterCount = TextUtils.isEmpty(bookInfo.chapterIndex) ? 0 : Integer.parseInt(bookInfo.chapterIndex); //章节数
            maxChapters = chapterCount + maxChapters;//章节阈值
            int charIndex = bookInfo.charIndex; //上次读到的字符位置
            int subTitleIndex = bookInfo.subTitleIndex; //小标题下标
            if (TextUtils.isEmpty(title)) { //标题为空，使用默认标题
                // With no saved title, reading starts at part 1 under the default heading.
                title = "目录";
                subTitleIndex = 1;
            } else {//不为空，恢复上次数据
                // A saved paragraph above 1 becomes the last break, so the first lines read are
                // measured against it in the gap checks.
                if (page > 1) {
                    lastParagraphIndex = page;
                }
            }

            String novelTitle = title;
            // When resuming inside a later part, the saved title carries its "(n)" suffix and is
            // cut back to the bare title. Example: "Chapter 3(2)" with subTitleIndex 2 becomes
            // "Chapter 3".
            if (subTitleIndex > 1) {
                if (novelTitle.lastIndexOf("(") > 0) {
                    novelTitle = title.substring(0, title.lastIndexOf("("));
                }
            }


            // 跳到上次读到的位置
            if (charIndex != 0) {
                try {
                    // Jumps to the saved character offset. A failure is only logged, and reading
                    // continues from wherever the reader stands.
                    long skipResult = r.skip(charIndex);
                    NovelLog.debug(tag, "skipResult:" + skipResult);
                } catch (Exception e) {
                    NovelLog.debug(tag, "Exception0:" + e);
                }
            }

            String readText;
            String partTitle;
            // readingOnceChar counts characters since the chapter start, reReadingIndex is the
            // next split threshold, and readingIndex is the current part number.
            int readingOnceChar = 0;
            int reReadingIndex = 20000;
            int readingIndex = subTitleIndex;

            try {
                while ((readText = r.readLine()) != null) {

                    // An interrupted thread fails the load; run then also returns without calling
                    // the listener.
                    if (isInterrupted()) {
                        NovelLog.debug(tag, "content interrupted");
                        return false; //中断读取
                    }
                    // Blank lines still advance the character offset so stored offsets match the
                    // file for skip, but they add no text and do not advance the paragraph index.
                    if (readText.length() == 0) {
                        charIndex += r.lineCharCount;
                        continue;
                    }

                    //判断当前文本是章节标题
                    if (isChapterTitle(readText)) {
                        // A title counts as a break only on the first line after a break, on
                        // paragraph 1, or more than SPLIT_GAP paragraphs after the last break;
                        // otherwise it is kept as ordinary text.
                        if (page == lastParagraphIndex || page == 1 || page - lastParagraphIndex > LoadConfig.SPLIT_GAP) {

                            //当前标题
                            novelTitle = normalizeLine(readText);

                            // At the limit the scan stops before the new chapter is added.
                            // Otherwise the chapter is recorded at the title line's own offset,
                            // because charIndex has not yet counted this line.
                            if (chapterCount == maxChapters) {
                                break;
                            }
                            //新章节章节内容置空，加载新章节
                            currentTextList = new ArrayList<>();
                            //添加章节
                            addChapter(charIndex, page, novelTitle, 1);
                            // A new chapter restarts part numbering and the 20000-character count.
                            reReadingIndex = 20000;
                            readingIndex = 1; //小标题下标
                            readingOnceChar = 0;
                        } else {
                            currentTextList.add(normalizeLine(readText));
                        }
                    } else {
                        currentTextList.add(normalizeLine(readText));
                    }

                    //chapters 为0代表第一条数据
                    if (chapters.size() == 0) {
                        // The part number goes on this entry only: later parts number from the bare title.
                        addChapter(charIndex, page, readingIndex > 1 ? novelTitle + "(" + readingIndex + ")" : novelTitle, readingIndex);
                    }
                    // Offsets advance only after the line is stored, so a part split below is
                    // recorded just past this line.
                    charIndex += r.lineCharCount;
                    readingOnceChar += r.lineCharCount;

                    //如果一次阅读超过20000字，则做切分
                    if (readingOnceChar - reReadingIndex > 0 && page - lastParagraphIndex > LoadConfig.SPLIT_GAP) {
                        // readingOnceChar is never reset within a chapter; the threshold rises by
                        // 20000 instead. Example: at 20050 characters part 2 starts and the next
                        // split waits for 40000. At the chapter limit the scan stops instead of
                        // splitting.
                        if (chapterCount == maxChapters) {
                            break;
                        }
                        //步数
                        readingIndex++;
                        //标题+小标题下标
                        partTitle = normalizeLine(novelTitle) + "(" + readingIndex + ")";
                        //记录每次读取字的多少
                        reReadingIndex += 20000;
                        //记录新的文章
                        currentTextList = new ArrayList<>();
                        // The part takes the crossing line's paragraph index, and addChapter moves
                        // lastParagraphIndex there.
                        addChapter(charIndex, page, partTitle, readingIndex);
                    }
                    // page counts only non-blank lines; these are the paragraph indexes stored in
                    // records and compared against SPLIT_GAP.
                    page++;
                }

                r.mark(charIndex);
                r.reset();

                // markLastChapter runs only when the file ended before the limit, with the last
                // chapter's index. Example: chapters 0 to 7 give "7".
                if (chapterCount != maxChapters) {
                    markLastChapter(chapters, String.valueOf(chapterCount - 1));
                }

                NovelLog.debug(tag, "read content time:" + (System.currentTimeMillis() - startTime));

                // Both reaching the end of the text and reaching the chapter limit count as
                // success.
                return Boolean.TRUE;
            } catch (Exception e) {
                NovelLog.debug(tag, "Exception1:" + e);
                // Any error while reading fails the whole load, but records already added stay in
                // the map.
                return Boolean.FALSE;
            }

        } catch (Exception e) {
            NovelLog.debug(tag, "Exception2:" + e);
            return Boolean.FALSE;
        } finally {
            // The reader is closed on every path, including the early returns above.
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 添加章节，
     *
     * @param charIndex 章节开始的字符位置
     * @param page      段落下标
     * @param title     章节名
     * @param reading   小标题下标
     */
    private void addChapter(int charIndex, int page, String title, int reading) {
        // Every new chapter or part becomes the reference point for the SPLIT_GAP checks in the
        // scan.
        lastParagraphIndex = page;
        BookModelNovel record = new BookModelNovel();
        //设置章节
        record.type = NovelType.NOVEL - 1;
        record.characterIndex = charIndex;
        record.paragraphIndex = page;
        record.novelTitle = title;//大章节标题
        record.novelChapter = title;//章节标题
        record.subTitleIndex = reading;
        // The key and the stored index are the current chapterCount, and the neighbour links are
        // the adjacent indexes as strings, so chapter 0 gets "-1" as its previous link.
        record.chapterIndex = String.valueOf(chapterCount);//当前章节下标
        record.novelNextUrl = String.valueOf(chapterCount + 1); //下一章节url
        record.novelPreUrl = String.valueOf(chapterCount - 1); //上一章节url
        // The record holds the live list itself, which the scan keeps appending to.
        record.novelTextList = currentTextList; //当前篇章的具体内容

        record.novelName = bookInfo.novelName;
        record.novelUrl = bookInfo.novelUri;

        //加入章节单
        chapters.put(record.chapterIndex, record);
        // Because the counter is incremented after use, chapterCount is one past the last stored
        // index, which is why loadContent passes chapterCount - 1 to markLastChapter.
        chapterCount++;
    }

    /**
     * The rescan counterpart of addChapter: instead of creating records, it overwrites
     * progressRecord and stores it under "0", so the single entry describes the latest break.
     * readingIndex goes back to 0, and run then adds one for each non-blank line after the break.
     */
    private void recordFirstChapter(int charIndex, int page, String title, int reading) {
        progressRecord.readingIndex = 0;
        lastParagraphIndex = page;
        progressRecord.characterIndex = charIndex;
        progressRecord.paragraphIndex = page;
        progressRecord.chapterIndex = String.valueOf(chapterCount);
        progressRecord.novelTitle = title;
        progressRecord.subTitleIndex = reading;
        chapterCount++;
        chapters.put("0", progressRecord);
    }

    @Override
    public final void run() {
        super.run();
        setName("novel_cont");

        if (bookInfo != null && bookInfo.novelUri != null) {
            chapters.clear();

            int page;
            // The expected key is the hash of a fixed URL. A book whose saved key is set but
            // different gets the new key before its position is recomputed by rescanning from the
            // start.
            String wantedUrl = LoadConfig.BASE_URL + "200002";
            String wantedKey = FileUtil.hash(wantedUrl);

            if (!TextUtils.isEmpty(bookInfo.patternMd5) && !TextUtils.equals(bookInfo.patternMd5, wantedKey)) {
                bookInfo.patternMd5 = wantedKey;

                final String path = bookInfo.novelUri;

                if (TextUtils.isEmpty(bookInfo.charset)) {
                    bookInfo.charset = FileUtil.detectCharset(path);
                }
                String charset = bookInfo.charset;
                NovelLog.debug(tag, "start to reRecord");
                LineCountingReader r = null;

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Uri uri = FileUtil.isContentUri(path) ? Uri.parse(path) : Uri.fromFile(new File(path));
                        r = new LineCountingReader(new InputStreamReader(openUriStream(uri), charset));
                    } else {
                        //content://
                        if (FileUtil.isContentUri(path)) {
                            DocumentFile documentRef = FileUtil.findDocument(context, path); // 查找document
                            if (documentRef != null) {
                                Uri finalUri = documentRef.getUri();
                                InputStream is = PluginProviderClient.openInputStream(RePlugin.getPluginContext(), finalUri);
                                r = new LineCountingReader(new InputStreamReader(is, charset));
                            }
                        } else {
                            File file = new File(path);
                            r = new LineCountingReader(new InputStreamReader(new FileInputStream(file), charset));
                        }
                    }

                    int charIndex = 0;
                    int reReadingIndex = 20000;
                    int readingOnceChar = 0;
                    int subTitleIndex = 1;
                    page = 0;
                    String title = "目录";
                    chapterCount = 0;
                    // The rescan stops at the saved reading point. Example: paragraphIndex 100 and
                    // readingIndex 5 give 106, so it stops after 106 non-blank lines.
                    int maxCount = bookInfo.paragraphIndex + bookInfo.readingIndex + 1;
                    String novelTitle;
                    String partTitle;
                    String readText;

                    try {
                        while ((readText = r.readLine()) != null) {
                            if (isInterrupted()) {
                                NovelLog.debug(tag, "content interrupted");
                                break;
                            }
                            if (readText.length() == 0) {
                                charIndex += r.lineCharCount;
                                continue;
                            }
                            // 添加章节标题
                            if (isChapterTitle(readText)) {
                                // The same break rule as in loadContent, but here a break only
                                // updates progressRecord.
                                if (page == lastParagraphIndex || page == 1 || page - lastParagraphIndex > LoadConfig.SPLIT_GAP) {
                                    novelTitle = normalizeLine(readText);
                                    title = novelTitle;
                                    recordFirstChapter(charIndex, page, title, 1);
                                    subTitleIndex = 1;
                                    readingOnceChar = 0;
                                    reReadingIndex = 20000;
                                }
                            }

                            //是否添加第一章的记录
                            if (chapters.size() == 0) {
                                if (subTitleIndex > 1) {
                                    title += "(" + subTitleIndex + ")";
                                }
                                recordFirstChapter(charIndex, page, title, subTitleIndex);
                            }

                            //超过20000字则做切分
                            charIndex += r.lineCharCount;
                            readingOnceChar += r.lineCharCount;
                            // Splits use the same 20000-character rule as loadContent, but without
                            // a chapter limit.
                            if (readingOnceChar - reReadingIndex > 0 && page - lastParagraphIndex > LoadConfig.SPLIT_GAP) {
                                subTitleIndex++;
                                partTitle = normalizeLine(title) + "(" + subTitleIndex + ")";
                                reReadingIndex += 20000;
                                recordFirstChapter(charIndex, page, partTitle, subTitleIndex);
                            }

                            page++;
                            // At the stop point, the latest break's fields become the book's saved
                            // position, with readingIndex as the number of lines read past that
                            // break; loadContent then resumes from it.
                            if (page == maxCount) {
                                //记录当前章节应该是那个；标题；位置；
                                bookInfo.charIndex = progressRecord.characterIndex;
                                bookInfo.paragraphIndex = progressRecord.paragraphIndex;
                                bookInfo.chapterTitle = progressRecord.novelTitle;
                                bookInfo.chapterIndex = progressRecord.chapterIndex;
                                bookInfo.subTitleIndex = progressRecord.subTitleIndex;
                                bookInfo.readingIndex = progressRecord.readingIndex;
                                NovelLog.info(tag, "reRecord:" + bookInfo.chapterTitle + " chapterIndex:" + bookInfo.chapterIndex +
                                        " paragraph:" + bookInfo.paragraphIndex + " reading:" + bookInfo.readingIndex + " subTitle:" + bookInfo.subTitleIndex + " charIndex:" + bookInfo.charIndex);
                                break;
                            }
                            progressRecord.readingIndex++;
                        }
                    } catch (Exception e) {
                        NovelLog.debug(tag, "2301 Exception5:" + e);
                    }
                } catch (Exception e) {
                    NovelLog.debug(tag, "2302 Exception6:" + e);
                } finally {
                    if (r != null) {
                        try {
                            r.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }


            //正式开始读取小说
            boolean loaded = loadContent();
            if (chapters.size() != 0) {
                //当前阅读的章节赋值下标
                if (TextUtils.isEmpty(bookInfo.chapterIndex)) {
                    // With no saved index, the first key read is used.
                    bookInfo.chapterIndex = chapters.keySet().iterator().next();
                }
                BookModelNovel record = chapters.get(bookInfo.chapterIndex);
                if (record != null) {
                    // Only the current chapter receives the saved line position.
                    record.readingIndex = bookInfo.readingIndex;
                }

                prepareChapters(chapters);

                //每章正文首行插入标题
                for (BookModelNovel recordNovel : chapters.values()) {
                    // Break titles are not stored as text during the scan, so each record's title,
                    // including a part's "(n)" title, is put at the top of its list here.
                    recordNovel.novelTextList.add(0, recordNovel.novelTitle);
                }
            }


            // An interrupted thread gets no callback at all, even when chapters were loaded.
            if (isInterrupted()) {
                NovelLog.debug(tag, "content interrupted");
                return;
            }
            if (listener == null) {
                return;
            }

            // The result is posted to the main looper; a failed load reports DO_CON_QUERY_FAIL
            // even if some chapters were read.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (loaded) {
                        listener.onLoaded(bookInfo, chapters);
                    } else {
                        listener.onError(LoadError.DO_CON_QUERY_FAIL);
                    }
                }
            });
        } else {
            // A missing book or URI is reported directly on the thread running run, not posted to
            // the main looper.
            if (listener != null) {
                listener.onError(LoadError.PATH_CON_NOT_EXIT);
            }
        }
    }
}
