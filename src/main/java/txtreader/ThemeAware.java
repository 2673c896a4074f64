/*
 * Implemented by each reader view holder; the adapter calls applyTheme on every bind.
 */
package txtreader;

public interface ThemeAware {
    void applyTheme ();
}
