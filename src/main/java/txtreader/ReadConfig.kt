/*
 * Keeps the reader's settings (night mode, font scale, theme, page mode, reading position and text
 * mode) in the private SharedPreferences file "read_config", and turns them into pixel sizes,
 * colours and drawables. Getters read mPref on each call, and setters pass an editor to
 * applyEditor, so the next read sees a value just set. The font scale indexes textSizeTable and
 * also sets padding and line spacing; the theme id indexes themeColors. Night styling follows
 * either the night-mode flag or a theme id of 12 to 14.
 */
package txtreader

import android.content.Context
import android.content.SharedPreferences

import com.qihoo.txtreader.R
import com.qihoo.txtreader.ReaderApplication

import java.util.Arrays

/**
 * Reading settings, kept in the plug-in's SharedPreferences, and the sizes and colours that follow
 * from them.
 */
object ReadConfig {
    /**
     * Gives Java callers ReadConfig.instance as a handle on the object.
     */
    @JvmField
    val instance = this

    /**
     * These names are what is stored on disk; renaming one leaves the saved value unread, and its
     * getter falls back to its default.
     */
    private const val KEY_NIGHT_MODE = "perf_read_night_mode"
    private const val KEY_FONT_SCALE = "perf_read_font_scale"
    private const val KEY_THEME_ID = "perf_read_theme_id"
    private const val KEY_PAGE_MODE = "perf_read_page_mode"
    private const val KEY_READ_POSITION = "perf_read_position"

    /** Font scale used until the reader picks one: the slider's "default" step. */
    const val DEFAULT_FONT_SCALE = 2

    /**
     * Fetches the preferences file from the application on every access instead of holding it, so
     * each getter and setter goes through getSharedPreferences.
     */
    @JvmStatic
    val mPref: SharedPreferences
        get() = ReaderApplication.getInstance().getSharedPreferences("read_config", Context.MODE_PRIVATE)

    @JvmStatic
    fun applyEditor(editor: SharedPreferences.Editor) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after a set returns the new value.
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

    /** An index into themeColors. */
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

    /**
     * 字号列表
     *
     *
     * [0][0] 字号大小 [0][1]行高
     *
     */
    private val textSizeTable = arrayOf(intArrayOf(24, 18), intArrayOf(26, 20), intArrayOf(28, 22), intArrayOf(30, 24), intArrayOf(34, 28), intArrayOf(38, 32))


    /**
     * Theme ids that count as night themes, filled in init.
     */
    private val nightThemeIds: MutableList<Int>

    @JvmField
    var themeColors: IntArray
    /**
     * The same resources as the first five entries of themeColors.
     */
    @JvmField
    var basicThemeColors = intArrayOf(R.color.g07_d, R.color.reading_theme_bg_1, R.color.reading_theme_bg_2, R.color.reading_theme_bg_3, R.color.g07_n)

    @JvmStatic
    fun getThemeColor(position: Int): Int {
        // No range check here: a position outside 0 to 14 throws on the array access, while
        // getBackgroundColor clamps before calling.
        return ReaderApplication.getInstance().resources.getColor(themeColors[position])
    }

    init {
        // Ids 12, 13 and 14 are the themeColors entries reading_theme_bg_new_8 to
        // reading_theme_bg_new_10.
        nightThemeIds = Arrays.asList(12, 13, 14)

        // Fifteen colours in all; index 4 (g07_n) is the one getBackgroundColor uses in night
        // mode.
        themeColors = intArrayOf(R.color.g07_d, R.color.reading_theme_bg_1, R.color.reading_theme_bg_2, R.color.reading_theme_bg_3, R.color.g07_n, R.color.reading_theme_bg_new_1, R.color.reading_theme_bg_new_2, R.color.reading_theme_bg_new_3, R.color.reading_theme_bg_new_4,
                R.color.reading_theme_bg_new_5, R.color.reading_theme_bg_new_6, R.color.reading_theme_bg_new_7, R.color.reading_theme_bg_new_8, R.color.reading_theme_bg_new_9, R.color.reading_theme_bg_new_10)
    }


    @JvmStatic
    fun getScaledPadding(context: Context): Int {
        val padding=context.resources.getDimension(R.dimen.read_item_padding)
        // Each font step adds a tenth of the base padding: at scale 2 the factor is 0.7, so a
        // read_item_padding of 40 px gives 28; at scale 5 it is the full 40.
        return (padding * (0.5f + 0.1f * ReadConfig.getFontScale())).toInt()
    }

    /**
     * 根据字号索引，获取字号像素值
     */
    @JvmStatic
    fun getTextSizePx(context: Context, fontScale: Int): Int {
        // Column 0 of the row for fontScale, in dp: scale 2 gives 28 dp. fontScale must be 0 to 5,
        // or the array access throws.
        return DensityUtils.dpToPxInt(context, textSizeTable[fontScale][0])
    }

    @JvmStatic
    fun saveTextMode(textMode: String) {
        // The same key that getTextMode reads.
        val editor = ReadConfig.mPref.edit().putString("perf_read_text_mode", textMode)
        ReadConfig.applyEditor(editor)
    }

    @JvmStatic
    fun isNightTheme(): Boolean {
        return nightThemeIds.contains(ReadConfig.getThemeId())
    }

    @JvmStatic
    fun getLoadingDrawable(): Int {
        // Either the night-mode flag or a night theme picks the night drawable.
        return if (ReadConfig.isNightMode() || isNightTheme()) {
            R.drawable.readmode_web_loading_nigth
        } else {
            R.drawable.readmode_web_loading_day
        }
    }

    /**
     * 根据字号索引，获取行高像素值
     */
    @JvmStatic
    fun getLineHeightPx(context: Context, fontScale: Int): Int {
        // Column 1, in dp: scale 2 gives 22 dp. ReadItemView uses it as an item's bottom padding,
        // which is the gap between paragraphs.
        return DensityUtils.dpToPxInt(context, textSizeTable[fontScale][1])
    }


    /**
     * 获取主题背景色
     */
    @JvmStatic
    fun getThemeBackground(position: Int): Int {
        // Same as getBackgroundColor, clamping included.
        return getBackgroundColor(position)

    }

    @JvmStatic
    fun getLineSpacingMultiplier(): Float {
        // 0.12 more per font step: scale 0 gives 1.0, scale 2 about 1.24, scale 5 about 1.6.
        val lineSpacingMultiplier = 1.0f + 0.120000005f * ReadConfig.getFontScale()
        return lineSpacingMultiplier
    }

    /**
     * 获取文字颜色
     */
    @JvmStatic
    fun getTextColor(context: Context, position: Int): Int {
        val isNightMode = ReadConfig.isNightMode()
        var color: Int
        // Positions 0 to 4 pick the _n resource when night mode is on or the theme is a night
        // theme, and the _d one otherwise; ReadItemView asks for 0 on titles and 1 on body text.
        // Any other position gets c12_1A either way.
        when (position) {
            0 -> color = if (isNightMode || isNightTheme()) R.color.g4_n else R.color.g4_d
            1 -> color = if (isNightMode || isNightTheme()) R.color.g1_n else R.color.g1_d
            2 -> color = if (isNightMode || isNightTheme()) R.color.g3_n else R.color.g3_d
            3 -> color = if (isNightMode || isNightTheme()) R.color.g5_n else R.color.g5_d
            4 -> color = if (isNightMode || isNightTheme()) R.color.g20_n else R.color.g20_d
            else -> color = R.color.c12_1A
        }
        return context.resources.getColor(color)
    }

    /**
     * 获取背景颜色
     */
    @JvmStatic
    fun getBackgroundColor(position: Int): Int {
        var position = position
        // An id outside the fifteen themes, such as 20 or -1, falls back to theme 0.
        if (position >= themeColors.size || position < 0) {
            position = 0
        }
        // Night mode overrides the theme: every position then gives theme 4.
        return if (ReadConfig.isNightMode()) {
            getThemeColor(4)
        } else getThemeColor(position)
    }

    @JvmStatic
    fun getFontSize(context: Context, position: Int): Float {
        var resource: Int
        // Positions 2 to 4 share one size; 0 and any position not listed share novel_9_sp.
        when (position) {
            0 -> resource = R.dimen.novel_9_sp
            1 -> resource = R.dimen.novel_8_sp
            2 -> resource = R.dimen.novel_14_sp
            3 -> resource = R.dimen.novel_14_sp
            4 -> resource = R.dimen.novel_14_sp
            else-> resource = R.dimen.novel_9_sp
        }
        return context.resources.getDimension(resource)
    }



    /**
     * @return the saved text mode, "origin_text" by default
     */
    @JvmStatic
    fun getTextMode(): String {
        // The stored string, or "origin_text" when none is saved; the elvis only covers the
        // nullable platform type.
        return ReadConfig.mPref.getString("perf_read_text_mode", "origin_text") ?: ""
    }
}
