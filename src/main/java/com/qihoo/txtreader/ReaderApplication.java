package com.qihoo.txtreader;

import android.app.Application;

import txtreader.NovelReaderManager;

/**
 * The plug-in's application: at start it serves the reader API to the host.
 */
public class ReaderApplication extends Application {
    private static ReaderApplication instance;

    public static ReaderApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NovelReaderManager.Companion.startServer(this);
    }
}
