/*
 * Holds a ReadItemView text row for the adapter; its theme hook does nothing.
 */
package txtreader;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class ReadEmptyViewHolder extends RecyclerView.ViewHolder implements
        ThemeAware {
    public ReadEmptyViewHolder (View view) {
        super(view);
    }


    @Override
    public void applyTheme () {
    }
}
