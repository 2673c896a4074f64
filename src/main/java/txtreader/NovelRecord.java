package txtreader;

/**
 * A local book and where its reader left off, as stored in table novel_record.
 */
public class NovelRecord {
    public String fileHashName;
    public String novelUri;
    public String novelName;
    public int paragraphIndex;
    public int readingIndex;
    public String chapterIndex;
    public int subTitleIndex;
    /** Characters from the file start to the chapter start. */
    public int charIndex;
    /** The key of the chapter-cutting rules the positions were taken with. */
    public String patternMd5;
    public String chapterTitle;
    public int type;
    public String charset;
    public long fileSize;
}
