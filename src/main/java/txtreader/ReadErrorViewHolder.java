/*
 * View holder for the load-error row. It finds the message text, the three action texts and the
 * layout, and themes them in the constructor. Each action click is forwarded to the
 * ReadErrorListener in the public listener field. The adapter sets that field on every bind, so
 * the listener in use is the one present when the click happens.
 */
package txtreader;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.txtreader.R;

public final class ReadErrorViewHolder extends RecyclerView.ViewHolder implements
        ThemeAware {
    public TextView backCatalogueText;
    public TextView backMainText;
    /**
     * Set by the adapter on bind. It may stay null, and then clicks do nothing.
     */
    public ReadErrorListener listener;
    public LinearLayout layout;
    public TextView tryAgainText;
    public TextView errorText;

    public ReadErrorViewHolder (View view) {
        super(view);
        this.errorText = view
                .findViewById(R.id.item_novel_error_tv);
        this.backMainText = view
                .findViewById(R.id.item_novel_error_back_main_tv);
        this.tryAgainText = view
                .findViewById(R.id.item_novel_error_try_again_tv);
        this.backCatalogueText = view
                .findViewById(R.id.item_novel_error_back_catalogue_tv);
        this.layout = view
                .findViewById(R.id.item_novel_error_layout);
        // Theming first does not depend on the listeners, because those only read the listener
        // field later.
        this.applyTheme();
        this.backMainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The field is read at click time, not captured here, so a listener assigned after
                // construction still receives clicks.
                if (listener != null) {
                    listener.onBackMain();
                }
            }
        });
        this.tryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                if (listener != null) {
                    listener.onTryAgain();
                }
            }
        });
        this.backCatalogueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                if (listener != null) {
                    listener.onBackCatalogue();
                }
            }
        });
    }


    @Override
    public void applyTheme () {
        // Nothing is themed if the layout id was not found. The four text views are used without
        // their own null checks.
        if (this.layout != null) {
            // Sizes are in pixels from ReadConfig: level 3 for the message, level 4 for the three
            // actions.
            this.errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ReadConfig.getFontSize(this.itemView.getContext(), 3));
            this.backMainText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ReadConfig.getFontSize(this.itemView.getContext(), 4));
            this.tryAgainText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ReadConfig.getFontSize(this.itemView.getContext(), 4));
            this.backCatalogueText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ReadConfig.getFontSize(this.itemView.getContext(), 4));
            
            // The message uses colour level 3, matching its size level.
            this.errorText.setTextColor(ReadConfig.getTextColor(itemView.getContext(), 3));
            
            // One level-4 colour is fetched once and shared by all three action texts.
            final int textColor = ReadConfig.getTextColor(itemView.getContext(), 4);
            this.backMainText.setTextColor(textColor);
            this.tryAgainText.setTextColor(textColor);
            this.backCatalogueText.setTextColor(textColor);
            // The background follows the current theme id, like the other reader rows.
            this.layout.setBackgroundColor(ReadConfig
                    .getThemeBackground(ReadConfig.instance.getThemeId()));
        }
    }
}
