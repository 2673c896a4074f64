/* Stand-in for the host browser's class: the host hands this type to the plug-in. */
package com.qihoo.browser.plugin.aidl.entity;

/** The host's book shelf for web books. */
public interface WebBookShelfListener {
    boolean queryBookShelf(BookModelNovel data);

    void addBookToShelf(String url);

    void removeFromShelf(String url);

    void setBookShelfState(String value, boolean status);

    void saveBookmark(String url);

    boolean checkBookUpdate(String bookId);
}
