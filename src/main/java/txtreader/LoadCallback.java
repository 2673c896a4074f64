package txtreader;

import com.qihoo.browser.plugin.aidl.entity.BookModelNovel;

import java.util.LinkedHashMap;

/**
 * Results of NovelContentLoader and DirectoryLoader, keyed by chapterIndex.
 */
public interface LoadCallback {
    void onLoaded(NovelRecord record, LinkedHashMap<String, BookModelNovel> chapters);

    void onDirectoryLoaded(NovelRecord record, LinkedHashMap<String, BookModelNovel> directory);

    void onError(LoadError error);
}
