package txtreader;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a text item: one TextView with the reading settings of the moment. Body lines start
 * with an indent; the chapter title has none and is bold and larger.
 * <p>
 * The item has no top padding: the gap between paragraphs is its bottom padding, so the text starts
 * at the item's top, where ReadPageAdapter's touch mapping and drawSelection place it.
 */
public class ReadItemView extends FrameLayout {
    /** Two full-width spaces; getSelectedText takes getIndentLength() off the offsets. */
    private static final String INDENT = "\u3000\u3000";
    private static final float TITLE_SCALE = 1.2f;

    /** The left padding of the items last styled, which is where their text starts. */
    public static int itemPaddingLeft;
    private static int itemLineHeight;

    private final TextView itemContent;

    public ReadItemView(Context context) {
        super(context);
        itemContent = new TextView(context);
        addView(itemContent, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        applyStyle(false);
    }

    public TextView getItemContent() {
        return itemContent;
    }

    public void setReadItemBean(ReadItemBean bean) {
        setText(bean.getDisplayText(), bean.isTitleText);
    }

    /**
     * 0: the text starts at the item's top (see above).
     */
    public static int getItemPaddingTop() {
        return 0;
    }

    /**
     * The height of a body text line in px, as last styled.
     */
    public static int getItemLineHeight() {
        return itemLineHeight;
    }

    public static int getIndentLength() {
        return INDENT.length();
    }

    /**
     * The lines trimmed (LoaderThread.normalizeLine), blank ones dropped, in a new list.
     */
    public static List<String> normalizeTextList(List<String> list) {
        List<String> result = new ArrayList<>();
        for (String line : list) {
            String normalized = LoaderThread.normalizeLine(line);
            if (!normalized.isEmpty()) {
                result.add(normalized);
            }
        }
        return result;
    }

    /**
     * Splits the paragraphs that would not fit a page of width x height (page mode) into items that
     * do, at line ends, measured as ReadItemView lays them out. The first piece of a paragraph
     * takes the room left on its page, as ReadLayoutManager fills pages in order; the others take
     * a page each. list[0] is the chapter title and is kept whole. Returns a new list.
     */
    public static List<String> layoutTextList(Context context, int width, int height,
            List<String> list) {
        List<String> result = new ArrayList<>();
        if (width <= 0 || height <= 0) {
            result.addAll(list);
            return result;
        }
        ReadItemView view = new ReadItemView(context);
        int used = 0;
        for (int i = 0; i < list.size(); i++) {
            boolean title = i == 0;
            String text = list.get(i);
            int itemHeight = view.measureText(text, title, width);
            while (itemHeight > height && !title) {
                int end = view.fitText(text, height - used, width);
                if (end <= 0 && used > 0) {
                    used = 0;
                    continue;
                }
                if (end <= 0) {
                    // A single line taller than a page cannot be split.
                    break;
                }
                result.add(LoaderThread.normalizeLine(text.substring(0, end)));
                text = LoaderThread.normalizeLine(text.substring(end));
                itemHeight = view.measureText(text, false, width);
                used = 0;
            }
            if (used + itemHeight > height) {
                used = 0;
            }
            used += itemHeight;
            result.add(text);
        }
        return result;
    }

    /**
     * The top of the line that holds the character at offset of body text, in an item of the given
     * width.
     */
    public static int getLineTop(Context context, int width, String text, int offset) {
        ReadItemView view = new ReadItemView(context);
        view.measureText(text, false, width);
        Layout layout = view.itemContent.getLayout();
        return layout.getLineTop(layout.getLineForOffset(INDENT.length() + offset));
    }

    /**
     * Where the line at y of this body item starts, as an offset in its text.
     */
    public int getLineStartAt(int y) {
        Layout layout = itemContent.getLayout();
        return Math.max(0, layout.getLineStart(layout.getLineForVertical(y)) - INDENT.length());
    }

    /**
     * How many characters of body text fit, from its start, in an item no taller than room: the
     * text up to a line end (0 when not even one line fits).
     */
    private int fitText(String text, int room, int width) {
        measureText(text, false, width);
        Layout layout = itemContent.getLayout();
        int lines = 0;
        while (lines < layout.getLineCount()
                && layout.getLineBottom(lines) + getPaddingBottom() <= room) {
            lines++;
        }
        // A line break can move when the rest of the paragraph is cut off, so each piece is
        // measured again.
        for (; lines > 0; lines--) {
            int end = layout.getLineEnd(lines - 1) - INDENT.length();
            if (end > 0 && measureText(text.substring(0, end), false, width) <= room) {
                return end;
            }
        }
        return 0;
    }

    /**
     * Shows text as an item of the given kind at the given width; returns the item's height.
     */
    private int measureText(String text, boolean title, int width) {
        setText(text, title);
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }

    private void setText(String text, boolean title) {
        applyStyle(title);
        itemContent.setText(title ? text : INDENT + text);
    }

    /**
     * Applies the current font scale and colours. Called on every bind, since the reader's
     * settings may have changed since the view was made.
     */
    private void applyStyle(boolean title) {
        Context context = getContext();
        int fontScale = ReadConfig.getFontScale();
        int padding = ReadConfig.getScaledPadding(context);
        setPadding(padding, 0, padding, ReadConfig.getLineHeightPx(context, fontScale));
        int textSize = ReadConfig.getTextSizePx(context, fontScale);
        itemContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, title ? textSize * TITLE_SCALE
                : textSize);
        itemContent.setTypeface(Typeface.DEFAULT, title ? Typeface.BOLD : Typeface.NORMAL);
        itemContent.setLineSpacing(0, ReadConfig.getLineSpacingMultiplier());
        itemContent.setTextColor(ReadConfig.getTextColor(context, title ? 0 : 1));
        itemPaddingLeft = padding;
        if (!title) {
            itemLineHeight = itemContent.getLineHeight();
        }
    }
}
