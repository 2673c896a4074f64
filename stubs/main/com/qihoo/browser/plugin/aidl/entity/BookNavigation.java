/* Stand-in for the host browser's class: the host hands this type to the plug-in. */
package com.qihoo.browser.plugin.aidl.entity;

/** One page of a web book's catalogue. */
public class BookNavigation {
    public String title;
    public String url;
}
