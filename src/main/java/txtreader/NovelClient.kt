package txtreader

import android.content.Context
import android.content.Intent
import com.qihoo.browser.plugin.aidl.entity.BookModelNovel
import com.qihoo.browser.plugin.aidl.entity.ExtParameters
import com.qihoo.browser.plugin.aidl.entity.IBookResult
import com.qihoo.txtreader.ReaderApplication

/**
 * Does the reader's shelf, data and setting calls through the listeners that the host registered.
 * Shelf calls go to the local shelf for local books (TYPE_B) and to the web shelf otherwise. A
 * call whose listener is missing does nothing, answers false, or reports a failure.
 */
class NovelClient {
    private var novelType: Int = NovelType.TYPE_B

    fun getNovelType(): Int = novelType

    fun setNovelType(type: Int) {
        novelType = type
    }

    private fun shelf() = if (novelType == NovelType.TYPE_B) {
        NovelReaderManager.getBookShelfListener()?.let { ShelfCalls(it::queryBookShelf, it::addBookToShelf, it::removeFromShelf, it::setBookShelfState, it::saveBookmark, it::checkBookUpdate) }
    } else {
        NovelReaderManager.getWebBookShelfListener()?.let { ShelfCalls(it::queryBookShelf, it::addBookToShelf, it::removeFromShelf, it::setBookShelfState, it::saveBookmark, it::checkBookUpdate) }
    }

    /** The local and the web shelf listener have the same calls but no common type. */
    private class ShelfCalls(
        val query: (BookModelNovel) -> Boolean,
        val add: (String?) -> Unit,
        val remove: (String?) -> Unit,
        val state: (String, Boolean) -> Unit,
        val bookmark: (String?) -> Unit,
        val update: (String) -> Boolean
    )

    fun queryBookShelf(data: BookModelNovel, callback: (status: Boolean) -> Unit) {
        callback(shelf()?.query?.invoke(data) ?: false)
    }

    fun addBookToShelf(url: String?) {
        shelf()?.add?.invoke(url)
    }

    fun removeFromShelf(url: String?) {
        shelf()?.remove?.invoke(url)
    }

    fun setBookShelfState(value: String, status: Boolean) {
        shelf()?.state?.invoke(value, status)
    }

    fun saveBookmark(url: String?) {
        shelf()?.bookmark?.invoke(url)
    }

    fun checkBookUpdate(bookId: String, callback: (isUpdate: Boolean) -> Unit) {
        callback(shelf()?.update?.invoke(bookId) ?: false)
    }

    fun queryBook(url: String, listener: IBookResult) {
        val query = NovelReaderManager.getQueryDataListener() ?: return listener.onFailed("no query listener")
        query.queryBook(url, listener)
    }

    fun queryBookInfo(url: String, listener: IBookResult) {
        val query = NovelReaderManager.getQueryDataListener() ?: return listener.onFailed("no query listener")
        query.queryBookInfo(url, listener)
    }

    fun loadBookData(context: Context?, url: String?, inputCharset: String?, listener: IBookResult) {
        val query = NovelReaderManager.getQueryDataListener() ?: return listener.onFailed("no query listener")
        query.loadBookData(url, inputCharset, listener)
    }

    fun setExtParameters(parameters: HashMap<String, ExtParameters>) {
        NovelReaderManager.getReadSettingListener()?.setExtParameters(parameters)
    }

    fun setEnableFlag(enableFlag: Boolean) {
        NovelReaderManager.getReadSettingListener()?.setEnableFlag(enableFlag)
    }

    /** Whether the listeners that the mode uses are registered. */
    fun isReady(): Boolean = if (novelType == NovelType.TYPE_B) {
        NovelReaderManager.getBookShelfListener() != null
    } else {
        NovelReaderManager.getQueryDataListener() != null && NovelReaderManager.getWebBookShelfListener() != null
    }

    /** Opens the reader on the book: a local file by its path, a web book by its URL. */
    fun openBook(context: Context?, data: BookModelNovel) {
        val from = context ?: ReaderApplication.getInstance()
        val intent = Intent()
        intent.setClassName(from.packageName, "com.qihoo.txtreader.activity.ReadActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (novelType == NovelType.TYPE_B) {
            intent.putExtra("file_path", data.novelUrl)
            intent.putExtra("jump_from", 65536001)
        } else {
            intent.putExtra("first_start_url", data.novelUrl)
            intent.putExtra("jump_from", 65536004)
        }
        from.startActivity(intent)
    }
}
