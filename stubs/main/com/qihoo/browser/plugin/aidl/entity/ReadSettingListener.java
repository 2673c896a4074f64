/* Stand-in for the host browser's class: the host hands this type to the plug-in. */
package com.qihoo.browser.plugin.aidl.entity;

import java.util.Map;

/** The host's side of the reader settings. */
public interface ReadSettingListener {
    void setExtParameters(Map<String, ExtParameters> parameters);

    void setEnableFlag(boolean enableFlag);
}
