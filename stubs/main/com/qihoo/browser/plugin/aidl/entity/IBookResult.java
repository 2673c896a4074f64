/* Stand-in for the host browser's class: the host hands this type to the plug-in. */
package com.qihoo.browser.plugin.aidl.entity;

/** The host answers a data query through this. */
public interface IBookResult {
    void onResult(BookModelNovel model);

    void onFailed(String message);
}
