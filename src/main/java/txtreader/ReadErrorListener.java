/*
 * Receives the error row's three actions: back to main, retry, catalogue.
 */
package txtreader;

public interface ReadErrorListener {
    void onBackMain ();
    void onTryAgain ();
    void onBackCatalogue ();
}
