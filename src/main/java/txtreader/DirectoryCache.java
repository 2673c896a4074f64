package txtreader;

import com.google.gson.Gson;
import com.qihoo.browser.plugin.aidl.entity.BookModelNovel;
import com.qihoo.txtreader.ReaderApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A book's catalogue kept on disk, one JSON DirEntry a line.
 */
public final class DirectoryCache {
    private DirectoryCache() {
    }

    /** One catalogue entry: where a chapter or part starts. */
    public static final class DirEntry {
        public String title;
        public String chapterIndex;
        public int characterIndex;
        public int paragraphIndex;
        public int subTitleIndex;
    }

    /**
     * The cache file of a book, in the plug-in's own storage, named by the hash of its path.
     */
    public static String getDirPath(NovelRecord record) {
        File dir = new File(ReaderApplication.getInstance().getFilesDir(), "novel_dir");
        return new File(dir, FileUtil.hash(record.novelUri) + ".dir").getPath();
    }

    /**
     * Writes the entries; false when writing failed or thread was interrupted.
     */
    public static boolean saveDir(Thread thread, NovelRecord record, List<BookModelNovel> entries) {
        File file = new File(getDirPath(record));
        file.getParentFile().mkdirs();
        Gson gson = new Gson();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (BookModelNovel novel : entries) {
                if (thread.isInterrupted()) {
                    break;
                }
                DirEntry entry = new DirEntry();
                entry.title = novel.novelTitle;
                entry.chapterIndex = novel.chapterIndex;
                entry.characterIndex = novel.characterIndex;
                entry.paragraphIndex = novel.paragraphIndex;
                entry.subTitleIndex = novel.subTitleIndex;
                writer.write(gson.toJson(entry));
                writer.write('\n');
            }
        } catch (IOException e) {
            NovelLog.error("novel_dir", "saveDir:" + e);
            return false;
        }
        if (thread.isInterrupted()) {
            file.delete();
            return false;
        }
        return true;
    }
}
