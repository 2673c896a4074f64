package txtreader

import android.content.Context
import android.content.SharedPreferences
import com.qihoo.txtreader.ReaderApplication

/**
 * Reading settings, kept in the plug-in's SharedPreferences.
 */
object ReadConfig {
    @JvmField
    val instance = this

    private const val KEY_NIGHT_MODE = "perf_read_night_mode"
    private const val KEY_FONT_SCALE = "perf_read_font_scale"
    private const val KEY_THEME_ID = "perf_read_theme_id"
    private const val KEY_PAGE_MODE = "perf_read_page_mode"
    private const val KEY_READ_POSITION = "perf_read_position"

    /** Font scale used until the reader picks one: the slider's "default" step. */
    const val DEFAULT_FONT_SCALE = 2

    @JvmStatic
    val mPref: SharedPreferences
        get() = ReaderApplication.getInstance().getSharedPreferences("read_config", Context.MODE_PRIVATE)

    @JvmStatic
    fun applyEditor(editor: SharedPreferences.Editor) {
        editor.apply()
    }

    @JvmStatic
    fun isNightMode(): Boolean = mPref.getBoolean(KEY_NIGHT_MODE, false)

    @JvmStatic
    fun setNightMode(nightMode: Boolean) = applyEditor(mPref.edit().putBoolean(KEY_NIGHT_MODE, nightMode))

    /** 0 (smallest) to 5. */
    @JvmStatic
    fun getFontScale(): Int = mPref.getInt(KEY_FONT_SCALE, DEFAULT_FONT_SCALE)

    @JvmStatic
    fun setFontScale(fontScale: Int) = applyEditor(mPref.edit().putInt(KEY_FONT_SCALE, fontScale))

    /** An index into ReadConfig2.themeColors. */
    @JvmStatic
    fun getThemeId(): Int = mPref.getInt(KEY_THEME_ID, 0)

    /** 0: horizontal pages, 1: vertical scrolling. */
    @JvmStatic
    fun getPageMode(): Int = mPref.getInt(KEY_PAGE_MODE, 0)

    @JvmStatic
    fun setPageMode(pageMode: Int) = applyEditor(mPref.edit().putInt(KEY_PAGE_MODE, pageMode))

    /** The adapter position the reader is at. */
    @JvmStatic
    fun getReadPosition(): Int = mPref.getInt(KEY_READ_POSITION, 0)

    @JvmStatic
    fun setReadPosition(position: Int) = applyEditor(mPref.edit().putInt(KEY_READ_POSITION, position))

    /** Items were removed from the front of the list: the stored position moves down with them. */
    @JvmStatic
    fun onItemsRemoved(count: Int) = setReadPosition(maxOf(0, getReadPosition() - count))
}
