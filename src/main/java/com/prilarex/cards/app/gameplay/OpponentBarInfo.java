/*
 * Holds the opponent areas of one opponent bar and splits the bar's bounds evenly among them, side
 * by side for a horizontal bar type, otherwise stacked.
 */
package com.prilarex.cards.app.gameplay;

import android.graphics.Rect;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

public class OpponentBarInfo
{
    public final Map<UUID, OpponentAreaRenderable> renderables = Maps.newLinkedHashMap();
    Rect bounds = new Rect();
    int length;
    final GameController.OpponentBarType type;

    OpponentBarInfo(GameController.OpponentBarType type)
    {
        this.type = type;
    }

    void validateLayout()
    {
        if (!renderables.isEmpty()) {
            // Each area gets an equal integer share; width 1000 with 3 areas gives 333 each at
            // offsets 0, 333 and 666.
            int dx = type.isHorizontal() ? bounds.width() / renderables.size() : 0;
            int dy = type.isHorizontal() ? 0 : bounds.height() / renderables.size();
            Rect r = new Rect(bounds.left, bounds.top, bounds.left + (type.isHorizontal() ? dx : bounds.width()), bounds.top + (type.isHorizontal() ? bounds.height() : dy));

            for (OpponentAreaRenderable r2 : renderables.values()) {
                r2.setBounds(r);
                r.offset(dx, dy);
            }
        }
    }

}
