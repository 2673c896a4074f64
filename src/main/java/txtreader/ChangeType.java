package txtreader;

/**
 * How the adapter's chapters changed.
 */
public enum ChangeType {
    /** All chapters were replaced by one. */
    CLEAR
}
