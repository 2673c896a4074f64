/*
 * Runs a process-wide entry point for a text-reader plugin, built on a companion object that keeps
 * shared state: the host's listeners, one preloaded book, the current read mode and a weak
 * Context. Most companion methods pass the call on to whatever client NovelClientFactory returns
 * at that moment; two parsers fill BookModelNovel lists from JSON strings. startServer publishes a
 * ReaderApiServer through ReMessenger, and the host then calls it to register listeners, hand over
 * preload data and launch the reader. startServer must run first, or the Context handed to
 * loadBookData and openBook stays null.
 */
package txtreader

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.qihoo.browser.plugin.aidl.entity.BookModelNovel
import com.qihoo.browser.plugin.aidl.entity.BookNavigation
import com.qihoo.browser.plugin.aidl.entity.ExtParameters
import com.qihoo.browser.plugin.aidl.entity.IBookResult
import com.qihoo.browser.plugin.aidl.entity.JumpModel
import com.qihoo.browser.plugin.aidl.entity.LocalBookShelfListener
import com.qihoo.browser.plugin.aidl.entity.QueryDataListener
import com.qihoo.browser.plugin.aidl.entity.ReadSettingListener
import com.qihoo.browser.plugin.aidl.entity.TxtReaderApi
import com.qihoo.browser.plugin.aidl.entity.WebBookShelfListener
import com.qihoo.messenger.replugin.ReMessenger
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NovelReaderManager private constructor() {
    companion object {
        private var bookShelfListener: LocalBookShelfListener? = null
        private var readSettingListener: ReadSettingListener? = null
        private var queryDataListener: QueryDataListener? = null
        private var webBookShelfListener: WebBookShelfListener? = null
        private var preloadData: BookModelNovel? = null
        /**
         * The one instance. The class body declares nothing beyond the companion and the nested
         * server, so callers use NovelReaderManager.method() directly rather than going through
         * this value.
         */
        val instance = NovelReaderManager()
        /**
         * Held weakly so this static field does not keep the Context alive. It is null before
         * startServer runs, and get() can return null once the Context has been collected.
         */
        private var contextRef: WeakReference<Context>? = null

        // Sample chapter text in the format read by parseTextData
        private var pageTextJson: String =
            "[\"\\n    \\n    \\n    \\n    \\n\", \"\\n        \\n        『章节错误，点此举报』\\n        \\n    \", \"\\n        天才一秒记住本站地址：[笔趣阁]https://m.ibiquge.net/最快更新！无广告！\\n    \", \"\\n        外传1 柯父。 (第1/3页)\", \"    微风吹过，远处的天空，夕阳的一缕红霞，似乎将苍穹分开成为了两部分，余晖中，整个大地成为了橘黄色，将那一片又一片的麦穗，映照成为了橘色的海浪。\", \"    很美。\", \"    尤其是当风吹起，麦穗之海摇晃时，那种壮观之感，更为磅礴，放眼看去，天地之间，如同没有云雾的仙境。\", \"    这是一片富饶的大陆，在这里，粮食很容易就会丰收，人们富足，这里也有凡人，虽然不多，分散的很广，可大都有庄园，自给自足。\", \"    在一处高地上，有一处庄园，居住着父子二人，那人子极为孝顺，哪怕家境殷实，也依旧没有任何纨绔之处，对于父亲那里，敬爱如天。\", \"    他的父亲，实际上年纪也不大，四十左右，是一个富家翁，每天在清晨时，他都喜欢坐在院子里，看着天空，看着远处的庄稼，直至夕阳时，看着那片橘黄色的海。\", \"    他很满足，因为只要庄稼在，就代表他们一家人有吃不完的粮食，而让他更满足的，则是他每次看到自己的儿子时。\", \"    他的儿子是一个孝子，这附近所有的邻居，都知道这一点，那种孝道，似乎在那人子的骨髓中就存在，于灵魂内传承，无论什么时候，无论什么事情，父亲永远是他心中的天。\", \"    他是柯云海，他的儿子，是柯九思！\", \"    他们父子二人，在这轮回转世时，在柯九思的执着下，在孟浩的帮助下，依旧是父子。\", \"    哪怕对于上一世的记忆，他们已经模糊，可这一世，无论是柯云海还是柯九思，他们都很快乐。\", \"    不久之后，这一世轮回后选择了与父亲一起成为凡人的柯九思，成亲了，他的父亲为他举办了一场盛大的宴席，邀请所有亲朋好友，那几天，整个庄园都热闹非凡。\", \"    随着时间的流逝，日复一日，年复一年。\", \"        （本章未完，请点击下一页继续阅读）    \", \"\\n\\n\\n\\n\", \"\\n        \\n        『加入书签，方便阅读』\\n        \\n    \"]"

        // Sample directory data in the format read by parseDirectoryData
        private var directoryJson: String =
            "{\"nextPageURL\":\"https://m.xbiquwx.la/74_74196/index_2.html\",\"selectList\":[{\"title\":\"第1 - 20章\",\"url\":\"https://m.xbiquwx.la/74_74196/\"},{\"title\":\"第21 - 40章\",\"url\":\"https://m.xbiquwx.la/74_74196/index_2.html\"}],\"content\":[{\"title\":\"第一卷 一切的开始 第一章 噩梦\",\"url\":\"https://m.xbiquwx.la/74_74196/14502555.html\"},{\"title\":\"第一卷 一切的开始 第二章 寒塘\",\"url\":\"https://m.xbiquwx.la/74_74196/14502556.html\"},{\"title\":\"第一卷 一切的开始 第三章 震撼\",\"url\":\"https://m.xbiquwx.la/74_74196/14502557.html\"}]}"

        /**
         * Stays TYPE_B until setReadMode changes it. doLauncher is the caller shown here that does
         * so.
         */
        private var readMode: Int = NovelType.TYPE_B

        fun getBookShelfListener(): LocalBookShelfListener? {
            return bookShelfListener
        }


        fun setReadMode(mode: Int) {
            readMode = mode
        }

        fun startServer(context: Context) {
            contextRef = WeakReference(context)
            // Each call builds a new ReMessenger and serves a new ReaderApiServer. That server
            // keeps a strong reference to the same context that contextRef holds only weakly.
            ReMessenger().asServer().serve(ReaderApiServer(context))
        }

        fun setPreloadData(data: BookModelNovel) {
            preloadData = data
        }


        fun queryBookShelf(data: BookModelNovel, callback: (status: Boolean) -> Unit) {
            // The client is fetched again on every call rather than cached, so none of these
            // wrapper methods keeps a client of its own; each one passes its arguments straight
            // through.
            val client = NovelClientFactory.getInstance().client()
            client.queryBookShelf(data, callback)
        }

        fun setBookShelfListener(listener: LocalBookShelfListener){
            bookShelfListener = listener
        }

        fun setQueryDataListener(listener: QueryDataListener) {
            queryDataListener = listener
        }


        fun setReadSettingListener(listener: ReadSettingListener) {
            readSettingListener = listener
        }


        fun setWebBookShelfListener(listener: WebBookShelfListener) {
            webBookShelfListener = listener
        }


        fun removeFromShelf(novelUrl: String?) {
            val client = NovelClientFactory.getInstance().client()
            client.removeFromShelf(novelUrl)
        }


        fun queryBook(url: String, listener: IBookResult) {
            val client = NovelClientFactory.getInstance().client()
            client.queryBook(url, listener)
        }

        fun loadBookData(
            url: String?,
            inputCharset: String?,
            listener: IBookResult
        ) {
            val client = NovelClientFactory.getInstance().client()
            // contextRef?.get() yields null if startServer never ran or the Context has been
            // collected, and the client receives that null as is.
            client.loadBookData(contextRef?.get(),url, inputCharset, listener)
        }


        fun checkBookUpdate(bookId: String, callback: (isUpdate: Boolean) -> Unit) {
            val client = NovelClientFactory.getInstance().client()
            client.checkBookUpdate(bookId, callback)
        }


        fun setBookShelfState(value: String, status: Boolean) {
            val client = NovelClientFactory.getInstance().client()
            client.setBookShelfState(value, status)
        }


        fun setExtParameters(parameters: HashMap<String, ExtParameters>) {
            val client = NovelClientFactory.getInstance().client()
            client.setExtParameters(parameters)
        }

        fun setEnableFlag(enableFlag: Boolean) {
            val client = NovelClientFactory.getInstance().client()
            client.setEnableFlag(enableFlag)
        }


        /**
         * Turns the JSON array string in novelArticleData into novelTextList, one entry per
         * element, and returns the same model it was given. The list is replaced with a fresh
         * empty one before parsing, so nothing stale survives. If the JSON is malformed, the
         * exception is logged and the model comes back with an empty list. For example, the array
         * ["a","b"] gives a list of two strings, "a" and "b".
         */
        fun parseTextData(model: BookModelNovel): BookModelNovel {
            model.novelTextList = java.util.ArrayList()
            try {
                val contentObjects = JSONArray(model.novelArticleData)
                if (contentObjects.length() > 0) {
                    for (i in 0 until contentObjects.length()) {
                        model.novelTextList.add(contentObjects.optString(i))
                    }

                }
                NovelLog.d("readModeJs", "parseTextData::::${model.novelArticleData}")
            } catch (e: JSONException) {
                NovelLog.d("readModeJs", "parseTextData__error::::${e.message}")
                e.printStackTrace()
            }

            return model
        }


        fun getReadSettingListener(): ReadSettingListener? {
            return readSettingListener
        }

        fun addBookToShelf(url: String?) {
            val client = NovelClientFactory.getInstance().client()
            client.addBookToShelf(url)
        }


        fun queryBookInfo(url: String, listener: IBookResult) {
            val client = NovelClientFactory.getInstance().client()
            client.queryBookInfo(url, listener)
        }


        /**
         * Reads the JSON object in novelCharacterData. Each "content" entry becomes a child
         * BookModelNovel holding a title and a url, each "selectList" entry becomes a
         * BookNavigation, and nextPageURL and homePage are copied as strings. Both lists are
         * replaced before parsing. A missing key leaves that list empty, because optJSONArray
         * returns null instead of throwing. The sample in directoryJson has no homePage key, so
         * optString's fallback is used for homePageUrl.
         */
        fun parseDirectoryData(model: BookModelNovel): BookModelNovel {
            model.directoryList = java.util.ArrayList<BookModelNovel>()
            model.navigationLists = java.util.ArrayList<BookNavigation>()
            try {
                val jDirObject = JSONObject(model.novelCharacterData)
                val contentObjects = jDirObject.optJSONArray("content")

                //目录列表下一页地址
                model.nextNovelDirectoryPageUrl = jDirObject.optString("nextPageURL");
                //书首页地址
                model.homePageUrl = jDirObject.optString("homePage");

                if (contentObjects != null && contentObjects.length() > 0) {
                    for (i in 0 until contentObjects.length()) {
                        // getJSONObject throws when an entry is not an object. The catch below
                        // then ends the parse, keeping the entries added before the bad one and
                        // dropping any navigation entries, since that loop never runs.
                        val jsonObject = contentObjects.getJSONObject(i)
                        val novel = BookModelNovel()
                        novel.novelDirectorTitle = jsonObject.optString("title")
                        novel.novelDirectoryUrl = jsonObject.optString("url")
                        model.directoryList.add(novel)
                    }
                }
                //顶部导航
                val navigationObjects = jDirObject.optJSONArray("selectList")
                if (navigationObjects != null && navigationObjects.length() > 0) {
                    for (j in 0 until navigationObjects.length()) {
                        val navigateObject = navigationObjects.getJSONObject(j)
                        val info = BookNavigation()
                        info.title = navigateObject.optString("title")
                        info.url = navigateObject.optString("url")
                        model.navigationLists.add(info)
                    }
                }
                NovelLog.d("readModeJs", "parseDirectoryData::::${model.novelCharacterData}")
            } catch (e: JSONException) {
                NovelLog.d("readModeJs", "parseDirectoryData__error::::${e.message}")
                e.printStackTrace()
            }

            return model
        }


        fun getQueryDataListener(): QueryDataListener? {
            return queryDataListener
        }


        fun saveBookmark(novelUrl: String?) {
            val client = NovelClientFactory.getInstance().client()
            client.saveBookmark(novelUrl)
        }


        fun getWebBookShelfListener(): WebBookShelfListener? {
            return webBookShelfListener
        }

        fun openBook(data: BookModelNovel) {
            val client = NovelClientFactory.getInstance().client()
            client.openBook(contextRef?.get(),data)
        }


        fun getPreloadData(): BookModelNovel? {
            return preloadData
        }

        /**
         * Returns true when the model is null or has no text lines. It also returns true when
         * novelUrl, novelPreUrl and novelNextUrl are all empty. A model with text ["x"] whose only
         * link is novelNextUrl is not empty, so this returns false.
         */
        fun isPreloadEmpty(bookModel: BookModelNovel?): Boolean {
            return bookModel == null || bookModel.novelTextList.isNullOrEmpty() || (TextUtils.isEmpty(
                bookModel.novelUrl
            ) && TextUtils.isEmpty(bookModel.novelPreUrl) && TextUtils.isEmpty(bookModel.novelNextUrl))
        }


        fun getReadMode(): Int {
            return readMode
        }


        fun isReady(): Boolean {
            val client = NovelClientFactory.getInstance().client()
            return client.isReady()
        }


        /**
         * Asks the client for its type instead of reading readMode, so the result can disagree
         * with getReadMode.
         */
        fun isDefaultReadMode(): Boolean {
            val client = NovelClientFactory.getInstance().client()
            return client.getNovelType() == NovelType.TYPE_A
        }
    }


    /**
     * Implements the TxtReaderApi interface served in startServer. Its setters store what they
     * receive in the companion, so later companion calls see the host's listeners and preloaded
     * book.
     */
    class ReaderApiServer(private val context: Context) : TxtReaderApi {
        override fun doLauncher(jumpModel: JumpModel?) {
            try {
                // A null jumpModel turns night mode off.
                ReadConfig.setNightMode(jumpModel != null && jumpModel.isNightMode)
                val intent = Intent()
                intent.setPackage("com.qihoo.browser")
                intent.setClassName("com.qihoo.txtreader", "com.qihoo.txtreader.activity.ReadActivity")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The file_path extra is added only when the URI is non-empty. A null jumpModel
                // counts as empty here.
                if (!TextUtils.isEmpty(jumpModel?.mUri)) {
                    intent.putExtra("file_path", jumpModel?.mUri)
                }
                val jumpFrom: Int? = jumpModel?.mJumpFrom
                // Only these five codes change the mode: 65536001, 65536002 and 65536003 select
                // TYPE_B, 65536004 selects TYPE_A and 65536005 selects TYPE_D. Any other code,
                // including null, keeps the current mode. For example, a launch from 65536004
                // followed by one from 65536099 stays in TYPE_A.
                if (jumpFrom == 65536001
                    || jumpFrom == 65536002
                    || jumpFrom == 65536003
                ) {
                    NovelReaderManager.setReadMode(NovelType.TYPE_B)
                } else if (jumpFrom == 65536004) {
                    NovelReaderManager.setReadMode(NovelType.TYPE_A)
                } else if (jumpFrom == 65536005) {
                    NovelReaderManager.setReadMode(NovelType.TYPE_D)
                }
                // Runs after the branch on every launch, so the factory is handed the current mode
                // even when no branch matched.
                NovelClientFactory.getInstance().setReadMode(NovelReaderManager.getReadMode())
                // These extras are added even when jumpModel is null, in which case they carry
                // null values.
                intent.putExtra("jump_from", jumpModel?.mJumpFrom)
                intent.putExtra("first_start_url", jumpModel?.mUrl)
                intent.putExtra("exist_in_db", jumpModel?.mAlreadyAdd)
                // FLAG_ACTIVITY_NEW_TASK, added above, is what Android requires when startActivity
                // is called from a Context that is not an Activity, such as the one passed to
                // startServer.
                context.startActivity(intent);
            } catch (e: Exception) {
            }
        }

        override fun setLocalBookShelfListener(listener: LocalBookShelfListener) {
            NovelReaderManager.setBookShelfListener(listener)
        }

        /**
         * A null model is ignored, leaving any earlier preload in place. A non-null model is
         * parsed before it is stored, so getPreloadData returns it with novelTextList already
         * filled.
         */
        override fun setPreloadData(bookModelNovel: BookModelNovel?) {
            if (bookModelNovel != null) {
                NovelReaderManager.setPreloadData(NovelReaderManager.parseTextData(bookModelNovel))
            }
        }

        override fun setQueryDataListener(listener: QueryDataListener) {
            NovelReaderManager.setQueryDataListener(listener)
        }

        override fun setSettingListener(listener: ReadSettingListener) {
            NovelReaderManager.setReadSettingListener(listener)
        }

        override fun setWebBookShelfListener(listener: WebBookShelfListener) {
            NovelReaderManager.setWebBookShelfListener(listener)
        }

    }

}
