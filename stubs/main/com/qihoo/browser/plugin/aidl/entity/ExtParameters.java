/* Stand-in for the host browser's class: the host hands this type to the plug-in. */
package com.qihoo.browser.plugin.aidl.entity;

/** Extra parameters the plug-in hands on to the host by name. */
public class ExtParameters {
}
