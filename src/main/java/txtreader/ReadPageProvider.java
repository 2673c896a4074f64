package txtreader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

/**
 * What the reader's list asks of its adapter to select text in the item views.
 */
public interface ReadPageProvider {
    /** The character offset under (x, y) in the item's text, or -1. */
    int getOffsetForTouch(View itemView, float x, float y);

    /** Where the character at offset stands, in the list's coordinates. */
    Point getPointForOffset(View itemView, int offset);

    /** Highlights start..end of the item's text (-1: open-ended). */
    void drawSelection(Canvas canvas, View itemView, Integer start, Integer end, Paint selectionPaint);

    /** The height of a text line, for the selection handles. */
    int getLineHeight();
}
