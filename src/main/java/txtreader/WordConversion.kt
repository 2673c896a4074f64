/*
 * Wraps the WordsHelper simplified and traditional Chinese conversion, logging any Throwable and
 * returning an empty string instead of throwing.
 */
package txtreader

import toolgood.words.WordsHelper

object WordConversion {
    /**
     * 转换为简体中文
     */
    @JvmStatic
    fun toSimplified(text: String): String {
        // Starting empty means a failed conversion returns "" rather than the original text.
        var result = ""
        try {
            result = WordsHelper.ToSimplifiedChinese(text)
        } catch (e: Throwable) {
            NovelLog.error("WordConversion", "WordConversion toSimplified error: ${e.message}")
        }
        return result
    }

    /**
     * 转换为繁体中文
     */
    @JvmStatic
    fun toTraditional(text: String): String {
        var result = ""
        try {
            result = WordsHelper.ToTraditionalChinese(text)
        } catch (e: Throwable) {
            NovelLog.error("WordConversion", "WordConversion toTraditional error: ${e.message}")
        }
        return result
    }
}
