/*
 * Keeps one Animator per target object in a process-wide singleton, held in a two-way map so a
 * target can be found from its animator as well as the other way round. Registering a new animator
 * for a target cancels the one it replaces. The shared listener removes an animator from the map
 * when it is cancelled or ends.
 */
package com.prilarex.util.android.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

public class AnimationManager {
    private static final AnimationManager instance = new AnimationManager();
    private final BiMap<Object,Animator> animators = HashBiMap.create();
    private final Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationCancel(Animator animation) {
            animators.inverse().remove(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animators.inverse().remove(animation);
        }
    };

    private AnimationManager() {}

    public static AnimationManager get() {
        return instance;
    }

    public void registerAnimation(Object target, Animator animator) {
        // A BiMap value can belong to only one key, so an animator already held under this or
        // another target is rejected here before the map itself would refuse it.
        if(animators.containsValue(animator)) {
            throw new IllegalArgumentException("ANIMATOR REUSE DETECTED");
        }
        // The entry is removed before cancel, so the cancel and end callbacks that cancel triggers
        // find nothing left to remove.
        Animator removed = animators.remove(target);
        if(removed != null) {
            removed.cancel();
        }
        animators.put(target, animator);
        animator.addListener(listener);
    }

    public void onTargetDisposed(Object target) {
        Animator removed = animators.remove(target);
        if(removed != null) {
            removed.cancel();
        }
    }
}
