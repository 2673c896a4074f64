package com.qihoo.txtreader.activity;

import android.app.Activity;

/**
 * SKELETON
 */
public class ReadActivity extends Activity {
    public void loadNextChapter(int position, String url) { }
}
