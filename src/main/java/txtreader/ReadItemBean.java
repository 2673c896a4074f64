/*
 * Represents one row of the reader list: a line of chapter text, a flag marking the chapter title,
 * and the view type the adapter switches on. fromTextList turns a chapter's lines into text rows
 * and marks only the first as the title. getDisplayText converts the stored text at read time to
 * simplified or traditional Chinese, following ReadConfig's text mode, so a mode change affects
 * rows that already exist.
 */
package txtreader;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The item to represent chapter text
 */
public final class ReadItemBean {
    public boolean isTitleText;
    /**
     * View type, per the adapter: 2 end, 3 loading, 4 error, and any other value a text row. It is
     * package-private so the adapter's updateItemState can change it in place.
     */
    int type;
    private String readText;

    /**
     * Leaves the text null, the title flag false and the type 0.
     */
    public ReadItemBean () {
    }

    private ReadItemBean (String readText, boolean isTitleText, int type) {
        this.readText = readText;
        this.isTitleText = isTitleText;
        this.type = type;
    }

    /**
     * Convert texts into items
     * 
     * @param chapterTexts : chapter texts from novel
     * @return : processed items
     */
    public static List<ReadItemBean> fromTextList (
            List<String> chapterTexts) {
        // Every row gets type 1. An empty input gives an empty list, with no title row.
        List<ReadItemBean> itemTextList = new ArrayList();
        for (int index = 0; index < chapterTexts.size(); index++) {
            itemTextList
                    .add(index == 0 ? create(chapterTexts.get(index), true,
                            1) : create(
                            chapterTexts.get(index), false,
                            1));
        }
        return itemTextList;
    }

    public static ReadItemBean create (String readText, boolean isTitleText,
            int type) {
        return new ReadItemBean(readText, isTitleText, type);
    }

    /**
     * Convert simplified and traditional chinese according to settings
     */
    public String getDisplayText () {
        String displayText = this.readText;
        // Any mode other than the two names returns the stored text unchanged.
        switch (ReadConfig.getTextMode()) {
            case "simplified_text":
                displayText = WordConversion.toSimplified(this.readText);
                // Falls back to the stored text when the conversion yields null or an empty
                // string.
                if (TextUtils.isEmpty(displayText)) {
                    displayText = this.readText;
                }
                break;
            case "traditional_text":
                displayText = WordConversion
                        .toTraditional(this.readText);
                if (TextUtils.isEmpty(displayText)) {
                    displayText = this.readText;
                }
                break;
            default:
                break;
        }
        return displayText;
    }

    @Override
    public String toString () {
        return "ReadItemBean{" +
                "isTitleText=" + isTitleText +
                ", mType=" + type +
                ", mReadText='" + readText + '\'' +
                '}';
    }
}
