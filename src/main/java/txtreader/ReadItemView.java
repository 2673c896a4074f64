package txtreader;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

/**
 * SKELETON
 */
public class ReadItemView extends FrameLayout {
    public static int itemPaddingLeft;
    private final TextView itemContent;

    public ReadItemView(Context context) {
        super(context);
        itemContent = new TextView(context);
        addView(itemContent);
    }

    public TextView getItemContent() { return itemContent; }
    public void setReadItemBean(ReadItemBean bean) { itemContent.setText(bean.getDisplayText()); }
    public static int getItemPaddingTop() { return 0; }
    public static int getItemLineHeight() { return 0; }
    public static int getIndentLength() { return 2; }
    public static List<String> normalizeTextList(List<String> list) { return list; }
    public static List<String> layoutTextList(Context context, int width, int height, List<String> list) { return list; }
}
