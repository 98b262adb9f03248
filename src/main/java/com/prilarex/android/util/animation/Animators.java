/*
 * Builds slide animators for fragment transitions by animating an XFractionProperty value between
 * 0 and ±1, with no target set.
 */
package com.prilarex.android.util.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;

import com.prilarex.android.util.view.XFractionProperty;

public class Animators {
    /**
     * Bit flags for fragmentType that can be OR-ed, so 3 matches both the upper and the lower
     * branch of a transition.
     */
    public static final int FRAGMENT_UPPER = 1;
    public static final int FRAGMENT_LOWER = 2;

    /**
     * Picks one of four value ranges from transition, direction and flag. Any other combination,
     * such as TRANSIT_FRAGMENT_CLOSE entering with only FRAGMENT_UPPER, leaves anim null and
     * returns null.
     */
    public static Animator slideInOutFragmentTransition(int fragmentTransition, boolean enter, int duration, int fragmentType) {
        ObjectAnimator anim = null;
        if (fragmentTransition == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter && (fragmentType & FRAGMENT_LOWER) != 0) {
                anim = ObjectAnimator.ofFloat(null, new XFractionProperty(), -1.0f, 0f);
            } else if (!enter && (fragmentType & FRAGMENT_UPPER) != 0) {
                anim = ObjectAnimator.ofFloat(null, new XFractionProperty(), 0f, 1.0f);
            }
        } else if (fragmentTransition == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (!enter && (fragmentType & FRAGMENT_LOWER) != 0) {
                anim = ObjectAnimator.ofFloat(null, new XFractionProperty(), 0.0f, -1.0f);
            } else if (enter && (fragmentType & FRAGMENT_UPPER) != 0) {
                anim = ObjectAnimator.ofFloat(null, new XFractionProperty(), 1f, 0.0f);
            }
        }
        // setDuration returns the same animator, so the result can be returned directly.
        return (anim != null)? anim.setDuration(duration): null;
    }
}
