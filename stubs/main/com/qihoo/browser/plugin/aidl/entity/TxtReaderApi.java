/* Stand-in for the host browser's class: the host hands this type to the plug-in. */
package com.qihoo.browser.plugin.aidl.entity;

/** The API that the plug-in serves to the host. */
public interface TxtReaderApi {
    void doLauncher(JumpModel jumpModel);

    void setLocalBookShelfListener(LocalBookShelfListener listener);

    void setPreloadData(BookModelNovel bookModelNovel);

    void setQueryDataListener(QueryDataListener listener);

    void setSettingListener(ReadSettingListener listener);

    void setWebBookShelfListener(WebBookShelfListener listener);
}
