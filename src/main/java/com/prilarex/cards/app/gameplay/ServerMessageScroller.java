/*
 * Stacks pushed messages in a column centred vertically on the parent view, with the newest at the
 * bottom. Each message goes through a fade-in, a hold, and a fade-out. pushMessage appends the
 * message and moves highlighting to it. It then either fades the message in at once or first
 * slides the older messages up to their recomputed slots and fades the new one in after the slide.
 * When a message finishes fading out it is removed from the shared list, and the caller's listener
 * hears that final animation.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;

import com.google.common.collect.Lists;
import com.prilarex.util.android.animation.AnimationManager;
import com.prilarex.util.android.graphics.TempCache;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Displays server messages as they get pushed. Ensures all messages are faded in and out one by one, but
 * distinct messages in quick succession get put in one after the other.
 */
public class ServerMessageScroller {
    private static final Logger log = Logger.getLogger(ServerMessageScroller.class.getName());

    private final View parentView;
    /**
     * A value in dp, multiplied by the display density wherever it is used.
     */
    private static final int MESSAGE_SPACING_DP = 8;

    private static final int MESSAGE_FADE_IN_MS = 250;
    private static final int MESSAGE_FADE_OUT_MS = 3000;
    private static final int MESSAGE_DELAY_MS = 6000;
    private static final int MESSAGE_SCROLL_MS = 250;

    /**
     * List order is the on-screen order from top to bottom. Both messageTop and the animator
     * callbacks read and change this list.
     */
    private final List<MessageRenderable> messages = Lists.newArrayList();

    public ServerMessageScroller(View parentView) {
        this.parentView = parentView;
    }

    private void fadeInMessage(MessageRenderable messageRenderable, Animator.AnimatorListener listener, int delayMs) {
        Rect bounds = TempCache.tempRects.allocDirty();

        // The message must already be in the list, which pushMessage ensures by adding it before
        // this is called.
        int messageTop = messageTop(messages.indexOf(messageRenderable));
        bounds.set(
                Math.round(parentCentreX() - messageRenderable.getIntrinsicWidth() * 0.5f),
                messageTop,
                Math.round(parentCentreX() + messageRenderable.getIntrinsicWidth() * 0.5f),
                messageTop + messageRenderable.getIntrinsicHeight());
        messageRenderable.setBounds(bounds);
        log.log(Level.FINER, "Showing message at {0}", bounds);

        // Opacity is zeroed before the start delay so the message is not visible while the older
        // messages slide.
        messageRenderable.setOpacity(0);

        ObjectAnimator anim = ObjectAnimator.ofFloat(messageRenderable,
                "opacity",
                0f,
                1f).setDuration(MESSAGE_FADE_IN_MS);
        anim.setStartDelay(delayMs);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The fade-out is chained to the end of the fade-in. The total lifetime of the
                // first message is 0 + 250 + 6000 + 3000 = 9250 ms.
                fadeOutMessage(messageRenderable, listener);
            }
        });
        anim.start();
    }

    private void fadeOutMessage(MessageRenderable messageRenderable, Animator.AnimatorListener listener) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(messageRenderable,
                "opacity",
                1f,
                0f).setDuration(MESSAGE_FADE_OUT_MS);
        anim.setStartDelay(MESSAGE_DELAY_MS);
        // The caller's listener is attached only to this last stage, so it fires when the whole
        // fade-in, hold and fade-out cycle is done.
        anim.addListener(listener);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                messages.remove(messageRenderable);
                // Highlighting is cleared only when the last message leaves. Otherwise the newest
                // message keeps the highlight that pushMessage gave it.
                if (messages.isEmpty()) {
                    messageRenderable.setHighlighting(false);
                }
            }
        });

        anim.start();
    }

    private float parentCentreX() {
        return 0.5f * (parentView.getLeft() + parentView.getRight());
    }

    private float parentCentreY() {
        return 0.5f * (parentView.getTop() + parentView.getBottom());
    }

    /**
     * The whole stack, every height plus its spacing, is centred on the parent. The message at idx
     * sits below the sum of the entries before it. With two 40px messages, density 2 and centre Y
     * 500, the spacing is 16 and the total is 112, so the tops are 444 and 500. An index of -1
     * yields the top of the stack.
     */
    private int messageTop(int idx) {
        float totalHeight = 0;
        float heightOfMessage = 0;
        float density = parentView.getResources().getDisplayMetrics().density;
        for (int i = 0; i < messages.size(); ++i) {
            MessageRenderable mr = messages.get(i);
            if (i == idx) {
                heightOfMessage = totalHeight;
            }
            totalHeight += mr.getIntrinsicHeight() + MESSAGE_SPACING_DP * density;
        }
        return (int) (parentCentreY() - totalHeight / 2 + heightOfMessage);
    }

    private void pushUpMessages(MessageRenderable messageRenderable, Animator.AnimatorListener listener) {
        float density = parentView.getResources().getDisplayMetrics().density;
        // The newest entry is skipped here, because fadeInMessage positions it.
        for (int i = 0; i < messages.size() - 1; ++i) {
            MessageRenderable mr = messages.get(i);
            int top = mr.getBounds().top;
            ObjectAnimator anim = ObjectAnimator.ofInt(mr,
                    "y",
                    top,
                    messageTop(i)).setDuration(MESSAGE_SCROLL_MS);
            anim.start();
            AnimationManager.get().registerAnimation(mr, anim);
        }
        // The fade-in is delayed by the scroll time so the newcomer appears once the older
        // messages have moved up.
        fadeInMessage(messageRenderable, listener, MESSAGE_SCROLL_MS);
     }

    void pushMessage(MessageRenderable messageRenderable, Animator.AnimatorListener listener) {
        // The previous newest message loses its highlight before the new one takes it.
        MessageRenderable oldMessage = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        if (oldMessage != null) {
            oldMessage.setHighlighting(false);
        }
        messages.add(messageRenderable);
        messageRenderable.setHighlighting(true);
        if (messages.size() > 1) {
            pushUpMessages(messageRenderable, listener);
        } else {
            fadeInMessage(messageRenderable, listener, 0);
        }
    }
}
