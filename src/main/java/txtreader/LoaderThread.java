package txtreader;

import com.qihoo.browser.plugin.aidl.entity.BookModelNovel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The rules that the content and directory loaders share, so that both cut a book alike.
 */
public class LoaderThread extends Thread {
    /**
     * A heading: 第, a number in digits or Chinese numerals, then 章 回 节 卷 集 部 or 篇, then at
     * most 30 characters of title.
     */
    private static final Pattern CHAPTER_TITLE =
            Pattern.compile("^第[0-9０-９零〇一二两三四五六七八九十百千万]+[章回节卷集部篇].{0,30}$");

    /**
     * Whether the line is a chapter heading such as "第一章 开始" or "第12回".
     */
    public static boolean isChapterTitle(String line) {
        return line != null && CHAPTER_TITLE.matcher(normalizeLine(line)).matches();
    }

    /**
     * The line without its leading and trailing white space (full-width spaces and a byte order
     * mark included).
     */
    public static String normalizeLine(String line) {
        int start = 0;
        int end = line.length();
        while (start < end && isBlank(line.charAt(start))) {
            start++;
        }
        while (end > start && isBlank(line.charAt(end - 1))) {
            end--;
        }
        return line.substring(start, end);
    }

    private static boolean isBlank(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\uFEFF';
    }

    /**
     * Marks the loaded chapters as ready to show.
     */
    public static void prepareChapters(LinkedHashMap<String, BookModelNovel> chapters) {
        for (BookModelNovel chapter : chapters.values()) {
            chapter.type = NovelType.NOVEL;
        }
    }

    /**
     * The chapter under lastKey is the book's last: it has no next chapter to ask for.
     */
    public static void markLastChapter(LinkedHashMap<String, BookModelNovel> chapters, String lastKey) {
        BookModelNovel last = chapters.get(lastKey);
        if (last != null) {
            last.novelNextUrl = null;
        }
    }

    /**
     * Puts the entries in the order of their numeric chapterIndex.
     */
    public static void sortNovelMap(LinkedHashMap<String, BookModelNovel> chapters) {
        List<BookModelNovel> sorted = new ArrayList<>(chapters.values());
        Collections.sort(sorted, new Comparator<BookModelNovel>() {
            @Override
            public int compare(BookModelNovel a, BookModelNovel b) {
                return Integer.compare(Integer.parseInt(a.chapterIndex), Integer.parseInt(b.chapterIndex));
            }
        });
        chapters.clear();
        for (BookModelNovel chapter : sorted) {
            chapters.put(chapter.chapterIndex, chapter);
        }
    }
}
