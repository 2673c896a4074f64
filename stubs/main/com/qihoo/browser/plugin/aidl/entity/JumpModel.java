/* Stand-in for the host browser's class: the host hands this type to the plug-in. */
package com.qihoo.browser.plugin.aidl.entity;

/** What the host asks the reader to open. */
public class JumpModel {
    public String mUri;
    public String mUrl;
    public int mJumpFrom;
    public boolean mAlreadyAdd;
    public boolean isNightMode;
}
