package txtreader;

import java.util.ArrayList;
import java.util.List;

/**
 * SKELETON
 */
public class PageManager {
    public PageBean currentPage;
    public final List<Integer> insertedPositions = new ArrayList<>();

    public void putPage(int key, PageBean page) { }
    public PageBean getPage(int key) { return null; }
    public int getCurrentPageKey() { return 0; }
    public int getPageKey(int position) { return 0; }
    public boolean createNextPage() { return false; }
    public void completePage(int key) { }
    public boolean isPageBreak(int position) { return false; }
    public void removeItems(int count) { }
    public void removeItemsAt(int oldCount, int count) { }
    public String getPageInfo(int key) { return ""; }
    public int getStartPosition(int key) { return 0; }
    public int getEndPosition(int key) { return 0; }
    public void setIndex(int key, int index) { }
    public void setStartPosition(int key, int position) { }
    public void setEndPosition(int key, int position) { }
    public void setOffset(int key, int offset) { }
    public void setFirstPage(int key, boolean firstPage) { }
    public void setLastPage(int key, boolean lastPage) { }
}
