package txtreader;

/**
 * Loading constants: those the content and directory loaders share, so that both cut a book into
 * the same chapters, and how many loaded chapters the reader keeps.
 */
public final class LoadConfig {
    /** Chapters kept in the reader's list; more are trimmed from the front (CacheTrimTask). */
    public static final int MAX_CACHED_CHAPTERS = 5;
    /** Chapters read by one content load. */
    public static final int DEFAULT_MAX_CHAPTERS = 10;
    /**
     * A chapter title, or a new part of a long chapter, is taken only more than this many
     * paragraphs after the previous chapter start.
     */
    public static final int SPLIT_GAP = 5;
    /** Prefix of the key that names the current chapter-cutting rules. */
    public static final String BASE_URL = "txtreader://pattern/";
    /** Catalogues of files larger than this many bytes are cached. */
    public static final long TXT_MIN_SIZE = 100 * 1024;

    private LoadConfig() {
    }
}
