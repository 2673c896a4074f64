/*
 * Trims the oldest chapters from the front of the reader cache when run. Each chapter before the
 * last LoadConfig.MAX_CACHED_CHAPTERS is removed from the adapter's novels list, together with its
 * rows in items. The layout is then switched to removal-from-start mode, and the removed row count
 * is reported to ReadConfig.
 */
package txtreader;

import com.qihoo.browser.plugin.aidl.entity.BookModelNovel;
import com.qihoo.txtreader.readlayoutmanager.ReadLayoutManager;

public final class CacheTrimTask implements Runnable {
    final ReadPageAdapter adapter;

    public CacheTrimTask(ReadPageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run () {
        NovelLog.debug("readMode_UI",
                "delete cache, current count size: " + this.adapter.novels.size());
        int newStartIndex = 0;
        // Each dropped chapter spans its text lines plus one trailing row, which is the loading
        // item that buildItems appends. For example, dropping chapters of 10 and 5 lines gives
        // newStartIndex 11 + 6 = 17.
        for (int i = 0; i < this.adapter.novels.size() - LoadConfig.MAX_CACHED_CHAPTERS; i++) {
            BookModelNovel novel = this.adapter.novels.get(i);
            newStartIndex += novel.novelTextList.size() + 1;
        }
        this.adapter.novels.subList(0, this.adapter.novels.size() - LoadConfig.MAX_CACHED_CHAPTERS).clear();
        this.adapter.items.subList(0, newStartIndex).clear();
        // Novels and items are both trimmed before the layout mode and the removed count are set,
        // so the adapter data already matches when ReadConfig reacts.
        ReadDataCache.instance.setLayoutMode(ReadLayoutManager.LayoutMode.REMOVE_FROM_START);
        ReadConfig.instance.onItemsRemoved(newStartIndex);
    }
}
