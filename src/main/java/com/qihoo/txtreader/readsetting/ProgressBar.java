package com.qihoo.txtreader.readsetting;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * The loading indicator: its background, turning.
 */
public class ProgressBar extends View {
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts the background's own animation, or turns the view when the background has none.
     */
    public void startLoading() {
        Drawable background = getBackground();
        if (background instanceof Animatable) {
            ((Animatable) background).start();
        } else if (getAnimation() == null) {
            RotateAnimation rotation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration(1000);
            rotation.setRepeatCount(Animation.INFINITE);
            rotation.setInterpolator(new LinearInterpolator());
            startAnimation(rotation);
        }
    }
}
