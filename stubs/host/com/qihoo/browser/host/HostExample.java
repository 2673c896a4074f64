/* Stands in for the host browser: it does the host's part of loading the reader, and no more. */
package com.qihoo.browser.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.browser.plugin.aidl.entity.*;
import com.qihoo.messenger.replugin.ReMessenger;
import com.qihoo.txtreader.activity.ReadActivity;
import com.qihoo.txtreader.readrecyclerview.ReadRecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import txtreader.ReadPageAdapter;

/**
 * Opens the reader on -Dtxt=book.txt, or on -Dweb=chapter.json ({"novelName", "novelTitle",
 * "novelNextUrl": next chapter's file, a name read beside this chapter's file, "novelArticleData":
 * [lines], as an array or its text}; a web chapter's url is its file's path). Prints what the reader
 * shows; saves target/reader.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample implements LocalBookShelfListener, WebBookShelfListener,
        QueryDataListener, ReadSettingListener {
    /** The shelf, in memory, for local and web books alike. */
    private final Set<String> shelf = new HashSet<>();

    @Override
    public boolean queryBookShelf(BookModelNovel data) {
        return shelf.contains(data.novelUrl);
    }

    @Override
    public void addBookToShelf(String url) {
        shelf.add(url);
    }

    @Override
    public void removeFromShelf(String url) {
        shelf.remove(url);
    }

    @Override
    public void setBookShelfState(String value, boolean status) {
        print("shelf state " + value + " " + status);
    }

    @Override
    public void saveBookmark(String url) {
        print("bookmark " + url);
    }

    @Override
    public boolean checkBookUpdate(String bookId) {
        return false;
    }

    /** Web book data, read from the chapter files. */
    @Override
    public void queryBook(String url, IBookResult result) {
        loadBookData(url, null, result);
    }

    @Override
    public void loadBookData(String url, String charset, IBookResult result) {
        try {
            result.onResult(chapter(url));
        } catch (Exception e) {
            result.onFailed(e.toString());
        }
    }

    /** The catalogue: the chapters from url on, following novelNextUrl. */
    @Override
    public void queryBookInfo(String url, IBookResult result) {
        try {
            JSONArray content = new JSONArray();
            for (String next = url; next != null && new File(next).isFile(); ) {
                BookModelNovel chapter = chapter(next);
                content.put(new JSONObject().put("title", chapter.novelTitle).put("url", next));
                next = chapter.novelNextUrl;
            }
            BookModelNovel book = new BookModelNovel();
            book.novelCharacterData = new JSONObject().put("content", content)
                    .put("selectList", new JSONArray()).toString();
            result.onResult(book);
        } catch (Exception e) {
            result.onFailed(e.toString());
        }
    }

    @Override
    public void setExtParameters(Map<String, ExtParameters> parameters) {
        print("ext " + parameters.keySet());
    }

    @Override
    public void setEnableFlag(boolean enableFlag) {
        print("enable " + enableFlag);
    }

    private void print(String call) {
        System.out.println("host: " + call);
    }

    static BookModelNovel chapter(String path) throws Exception {
        JSONObject json = new JSONObject(Files.readString(new File(path).toPath()));
        BookModelNovel chapter = new BookModelNovel();
        chapter.novelName = json.optString("novelName");
        chapter.novelTitle = json.optString("novelTitle");
        chapter.novelUrl = path;
        String next = json.optString("novelNextUrl", null);
        chapter.novelNextUrl = next == null ? null : new File(path).toPath().resolveSibling(next).toString();
        chapter.novelArticleData = String.valueOf(json.opt("novelArticleData"));
        return chapter;
    }

    @Test
    public void openReader() throws Exception {
        String txt = System.getProperty("txt"), web = System.getProperty("web");
        assertTrue("give -Dtxt=book.txt or -Dweb=chapter.json", txt != null || web != null);
        TxtReaderApi api = ReMessenger.lookup(TxtReaderApi.class);
        api.setLocalBookShelfListener(this);
        api.setWebBookShelfListener(this);
        api.setQueryDataListener(this);
        api.setSettingListener(this);
        JumpModel jump = new JumpModel();
        jump.mJumpFrom = txt != null ? 65536001 : 65536004;
        if (txt != null) {
            jump.mUri = new File(txt).getAbsolutePath();
        } else {
            jump.mUrl = new File(web).getAbsolutePath();
            api.setPreloadData(chapter(jump.mUrl));
        }
        api.doLauncher(jump);
        ReadActivity activity = Robolectric.buildActivity(ReadActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        View decor = activity.getWindow().getDecorView();
        ReadRecyclerView list = findList(decor);
        ReadPageAdapter adapter = (ReadPageAdapter) list.getAdapter();
        for (int i = 0; i < 100 && adapter.getItemCount() == 0; i++) {
            Thread.sleep(50); // the loader threads
            shadowOf(Looper.getMainLooper()).idle();
        }
        BookModelNovel shown = adapter.getChapterAt(ReadPageAdapter.getFirstItemPosition(list));
        System.out.println("chapter: " + (shown == null ? "-" : shown.novelTitle));
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            System.out.println(adapter.getItemViewType(position) + " "
                    + adapter.getItems().get(position).getDisplayText());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/reader.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    static ReadRecyclerView findList(View view) {
        ReadRecyclerView found = view instanceof ReadRecyclerView ? (ReadRecyclerView) view : null;
        ViewGroup group = view instanceof ViewGroup ? (ViewGroup) view : null;
        for (int i = 0; found == null && group != null && i < group.getChildCount(); i++) {
            found = findList(group.getChildAt(i));
        }
        return found;
    }
}
