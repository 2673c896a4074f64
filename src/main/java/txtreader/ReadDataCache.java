package txtreader;

import com.qihoo.txtreader.readlayoutmanager.ReadLayoutManager;

/**
 * Holds the ReadLayoutManager that the reader's list uses, for code that has no view at hand.
 */
public final class ReadDataCache {
    public static final ReadDataCache instance = new ReadDataCache();

    private ReadLayoutManager layoutManager;

    private ReadDataCache() {
    }

    public void setLayoutManager(ReadLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void setLayoutMode(int mode) {
        if (layoutManager != null) {
            layoutManager.setLayoutMode(mode);
        }
    }
}
