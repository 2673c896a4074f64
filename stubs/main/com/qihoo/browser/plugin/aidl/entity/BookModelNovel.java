/* Stand-in for the host browser's class: the host hands this type to the plug-in. */
package com.qihoo.browser.plugin.aidl.entity;

import java.util.List;

/** A book or chapter as the host and the plug-in exchange it. */
public class BookModelNovel {
    public int type;
    public String novelName;
    public String novelUrl;
    public String novelTitle;
    public String novelChapter;
    public String chapterIndex;
    public int characterIndex;
    public int paragraphIndex;
    public int subTitleIndex;
    public int readingIndex;
    public String novelPreUrl;
    public String novelNextUrl;
    public List<String> novelTextList;
    /** Chapter text as a JSON array of lines (parseTextData). */
    public String novelArticleData;
    /** Catalogue as JSON (parseDirectoryData). */
    public String novelCharacterData;
    public List<BookModelNovel> directoryList;
    public List<BookNavigation> navigationLists;
    public String nextNovelDirectoryPageUrl;
    public String homePageUrl;
    public String novelDirectorTitle;
    public String novelDirectoryUrl;
}
