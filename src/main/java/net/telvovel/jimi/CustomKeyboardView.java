/*
 * Keyboard view that can be shown with an animation and becomes visible only when that animation
 * ends.
 */
package net.telvovel.jimi;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.animation.Animation;

public class CustomKeyboardView extends KeyboardView {

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts a listener on the animation that makes this view visible when it ends, then starts
     * the animation on the view. setAnimationListener replaces any listener the caller had already
     * set on the same Animation object.
     */
    public void showWithAnimation(Animation animation) {

        //Add a listener to make the view visible after animation ends
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the end callback acts; start and repeat do nothing, so the view's
                // visibility is unchanged while the animation plays.
                setVisibility(VISIBLE);
            }
        });

        //Start the Animation
        startAnimation(animation);
    }
}
