/*
 * View holder for the end-of-chapter row. It looks up its background layout, cut icon and two
 * dividers, then paints them for the current theme: once in the constructor and again on every
 * applyTheme call, which the adapter makes on each bind.
 */
package txtreader;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qihoo.txtreader.R;

public final class ReadEndViewHolder extends RecyclerView.ViewHolder implements ThemeAware {
    private Context context;
    public ImageView cutIcon;
    public RelativeLayout layout;
    public View leftDivider;
    public View rightDivider;

    public ReadEndViewHolder (View view) {
        super(view);
        // Kept so applyTheme can load the icon drawables from resources.
        this.context = view.getContext();
        this.leftDivider = view
                .findViewById(R.id.item_novel_finish_left_division);
        this.rightDivider = view
                .findViewById(R.id.item_novel_finish_right_division);
        this.cutIcon = view
                .findViewById(R.id.item_novel_finish_tv);
        this.layout = view
                .findViewById(R.id.item_novel_finish_layout);
        this.applyTheme();
    }


    @Override
    public void applyTheme () {
        // Theming runs only when the layout was found. The icon and dividers are used without
        // their own null checks, so they must exist whenever the layout does.
        if (layout != null) {
            // The background comes from the current theme id; the icon and dividers depend only on
            // night mode.
            layout.setBackgroundColor(ReadConfig.getThemeBackground(ReadConfig.instance.getThemeId()));
            // Night mode picks the _n icon and divider drawables; any other mode picks the _d
            // ones.
            if (ReadConfig.instance.isNightMode()) {
                cutIcon.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_cut_n));
                leftDivider
                        .setBackgroundResource(R.drawable.read_chapter_division_n);
                rightDivider
                        .setBackgroundResource(R.drawable.read_chapter_division_n);
            } else {
                cutIcon.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_cut_d));
                leftDivider
                        .setBackgroundResource(R.drawable.read_chapter_division_d);
                rightDivider
                        .setBackgroundResource(R.drawable.read_chapter_division_d);
            }
        }
    }
}
