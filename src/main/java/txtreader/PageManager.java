package txtreader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * The pages that ReadLayoutManager has laid out in page mode, in order. Keys run from 1 (the first
 * page, starting at position 0) to the current page's key, which is always the last page: pages
 * are only added after it, and each starts right after the page before.
 */
public class PageManager {
    private final List<PageBean> pages = new ArrayList<>();
    /**
     * The page the layout manager is working on; it sets this itself before use.
     */
    public PageBean currentPage;
    /**
     * Last positions of chapters that had another appended after them: the next chapter starts a
     * page.
     */
    public final List<Integer> insertedPositions = new ArrayList<>();

    /**
     * Puts page at key and makes it the current page; the pages after it are dropped, as they
     * followed from the page replaced. key is at most one past the last page.
     */
    public void putPage(int key, PageBean page) {
        pages.subList(Math.min(key - 1, pages.size()), pages.size()).clear();
        pages.add(page);
        currentPage = page;
    }

    public PageBean getPage(int key) {
        return key >= 1 && key <= pages.size() ? pages.get(key - 1) : null;
    }

    /**
     * The key of the last page, 0 when there is none.
     */
    public int getCurrentPageKey() {
        return pages.size();
    }

    /**
     * The key of the page whose start..end holds position; a position after the last completed
     * page belongs to the current page (0 when there are no pages).
     */
    public int getPageKey(int position) {
        for (int key = 1; key < pages.size(); key++) {
            if (position <= pages.get(key - 1).endPosition) {
                return key;
            }
        }
        return pages.size();
    }

    /**
     * Adds the page after the current one and makes it current. A page that ends where a chapter
     * was appended counts as complete, since the next chapter starts a page anyway.
     *
     * @return false when there is no current page or it is not complete
     */
    public boolean createNextPage() {
        PageBean last = getPage(getCurrentPageKey());
        if (last == null || !(last.complete || isPageBreak(last.endPosition))) {
            return false;
        }
        last.complete = true;
        PageBean page = new PageBean();
        page.index = last.index + 1;
        page.startPosition = last.endPosition + 1;
        putPage(pages.size() + 1, page);
        return true;
    }

    public void completePage(int key) {
        PageBean page = getPage(key);
        if (page != null) {
            page.complete = true;
        }
    }

    public boolean isPageBreak(int position) {
        return insertedPositions.contains(position);
    }

    /**
     * count items were removed at the front: positions and page indexes move down, and the pages
     * that lay wholly in the removed items are dropped.
     */
    public void removeItems(int count) {
        int dropped = 0;
        for (Iterator<PageBean> it = pages.iterator(); it.hasNext(); ) {
            PageBean page = it.next();
            if (Math.max(page.startPosition, page.endPosition) < count) {
                it.remove();
                dropped++;
            } else {
                page.startPosition = Math.max(0, page.startPosition - count);
                page.endPosition -= count;
                page.index -= dropped;
            }
        }
        if (!pages.isEmpty()) {
            pages.get(0).firstPage = true;
        }
        for (ListIterator<Integer> it = insertedPositions.listIterator(); it.hasNext(); ) {
            int position = it.next() - count;
            if (position < 0) {
                it.remove();
            } else {
                it.set(position);
            }
        }
        currentPage = getPage(getCurrentPageKey());
    }

    /**
     * count items were removed at the end of oldCount: the pages past the new last item are
     * dropped and the page holding it ends there, as the last page.
     */
    public void removeItemsAt(int oldCount, int count) {
        int lastPosition = oldCount - count - 1;
        for (Iterator<PageBean> it = pages.iterator(); it.hasNext(); ) {
            PageBean page = it.next();
            if (page.startPosition > lastPosition) {
                it.remove();
            } else if (page.endPosition >= lastPosition) {
                page.endPosition = lastPosition;
                page.complete = false;
                page.lastPage = true;
            }
        }
        // The last item breaks no page; a chapter appended later records it again.
        for (Iterator<Integer> it = insertedPositions.iterator(); it.hasNext(); ) {
            if (it.next() >= lastPosition) {
                it.remove();
            }
        }
        currentPage = getPage(getCurrentPageKey());
    }

    /**
     * A short description of the page, for the log.
     */
    public String getPageInfo(int key) {
        PageBean page = getPage(key);
        if (page == null) {
            return "page " + key + ": none";
        }
        return "page " + key + " (index " + page.index + "): " + page.startPosition + ".."
                + page.endPosition + ", offset " + page.offset
                + (page.complete ? ", complete" : "") + (page.firstPage ? ", first" : "")
                + (page.lastPage ? ", last" : "");
    }

    public int getStartPosition(int key) {
        PageBean page = getPage(key);
        return page == null ? 0 : page.startPosition;
    }

    /**
     * The page's last position, -1 while it is not laid out (or there is no such page).
     */
    public int getEndPosition(int key) {
        PageBean page = getPage(key);
        return page == null ? -1 : page.endPosition;
    }

    public void setIndex(int key, int index) {
        PageBean page = getPage(key);
        if (page != null) {
            page.index = index;
        }
    }

    public void setStartPosition(int key, int position) {
        PageBean page = getPage(key);
        if (page != null) {
            page.startPosition = position;
        }
    }

    public void setEndPosition(int key, int position) {
        PageBean page = getPage(key);
        if (page != null) {
            page.endPosition = position;
        }
    }

    public void setOffset(int key, int offset) {
        PageBean page = getPage(key);
        if (page != null) {
            page.offset = offset;
        }
    }

    public void setFirstPage(int key, boolean firstPage) {
        PageBean page = getPage(key);
        if (page != null) {
            page.firstPage = firstPage;
        }
    }

    public void setLastPage(int key, boolean lastPage) {
        PageBean page = getPage(key);
        if (page != null) {
            page.lastPage = lastPage;
        }
    }
}
