package txtreader;

/**
 * One page of the page mode: the adapter positions it shows.
 */
public class PageBean {
    public int index;
    public int startPosition;
    public int endPosition = -1;
    public int offset;
    /** A next page follows this one. */
    public boolean complete;
    public boolean firstPage;
    public boolean lastPage;
}
