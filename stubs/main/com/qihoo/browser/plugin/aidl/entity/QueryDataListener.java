/* Stand-in for the host browser's class: the host hands this type to the plug-in. */
package com.qihoo.browser.plugin.aidl.entity;

/** The host fetches web book data for the plug-in and answers through the IBookResult. */
public interface QueryDataListener {
    void queryBook(String url, IBookResult result);

    void queryBookInfo(String url, IBookResult result);

    void loadBookData(String url, String inputCharset, IBookResult result);
}
