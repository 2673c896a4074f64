/* Stand-in for the host framework's plug-in loader, which hands each plug-in its own context. */
package com.qihoo360.replugin;

import android.content.Context;

import com.qihoo.txtreader.ReaderApplication;

public class RePlugin {
    public static Context getPluginContext() {
        return ReaderApplication.getInstance();
    }
}
