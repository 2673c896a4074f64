package txtreader;

import com.qihoo.browser.plugin.aidl.entity.BookModelNovel;

/**
 * Told once about the adapter's next data change or failed load.
 */
public interface NovelDataCallback {
    void onNovelDataChanged(BookModelNovel novel, ChangeType changeType);

    void onNovelChangeFailed(String url);
}
