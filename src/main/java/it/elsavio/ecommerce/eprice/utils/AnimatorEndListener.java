/*
 * Lets a lambda or anonymous class react only to an animation's end, because the other three
 * callbacks get empty defaults.
 */
package it.elsavio.ecommerce.eprice.utils;

import android.animation.Animator;

/**
 * Call onAnimationEnd when the animator ends
 */
public interface AnimatorEndListener extends Animator.AnimatorListener {
    @Override
    default void onAnimationStart(Animator animation) {}

    @Override
    default void onAnimationCancel(Animator animation) {}

    @Override
    default void onAnimationRepeat(Animator animation) {}

}
