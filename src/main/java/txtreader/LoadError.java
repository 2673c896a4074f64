package txtreader;

/**
 * Why a content (CON) or directory (DIR) load failed.
 */
public enum LoadError {
    /** Reading the book's content failed. */
    DO_CON_QUERY_FAIL,
    /** The content loader got no book path. */
    PATH_CON_NOT_EXIT,
    /** Building the directory failed. */
    DIR_QUERY_FAIL,
    /** The directory loader got no book path. */
    PATH_DIR_NOT_EXIT
}
