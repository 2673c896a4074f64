/*
 * View holder for the loading row shown after a chapter's text. It finds its progress bar, tip
 * text and layout, and themes them in the constructor and on every applyTheme call.
 */
package txtreader;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.txtreader.R;
import com.qihoo.txtreader.readsetting.ProgressBar;

public final class ReadLoadingViewHolder extends RecyclerView.ViewHolder implements
        ThemeAware {
    public Context context;
    public LinearLayout layout;
    public ProgressBar progressBar;
    public TextView tipText;

    public ReadLoadingViewHolder (View view) {
        super(view);
        this.progressBar = view
                .findViewById(R.id.item_progress_loadweb_next);
        this.layout = view
                .findViewById(R.id.item_loading_next_layout);
        this.tipText = view.findViewById(R.id.item_progress_tip);
        // Kept so applyTheme can read colour resources.
        this.context = view.getContext();
        this.applyTheme();
    }


    @Override
    public void applyTheme () {
        // Themes only when the layout was found; the progress bar and tip text are used without
        // their own null checks.
        if (this.layout != null) {
            this.layout
                    .setBackgroundColor(ReadConfig
                            .getThemeBackground(ReadConfig.instance.getThemeId()));
            this.progressBar.setBackgroundResource(ReadConfig
                    .getLoadingDrawable());
            // Runs on every theme pass, and the adapter applies the theme on each bind, so
            // startLoading is called again whenever this row is rebound.
            this.progressBar.startLoading();
            // The tip colour is c18 in night mode and c07 otherwise.
            if (ReadConfig.instance.isNightMode()) {
                this.tipText
                        .setTextColor(context.getResources().getColor(R.color.c18));
            } else {
                this.tipText
                        .setTextColor(context.getResources().getColor(R.color.c07));
            }
        }
    }
}
