/*
 * Base hit testing for renderables: both the point query and the region query are answered purely
 * from getBounds(), so subclasses only need accurate bounds.
 */
package com.prilarex.cards.app.gameplay;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.utils.Collector;

import java.util.List;

abstract class AbstractRenderable implements Renderable {

    @Override
    public void getRenderablesAt(MotionEvent.PointerCoords position, List<? super Renderable> renderablesOut) {
        // Pointer coordinates are truncated to int before the test, so a touch at x=9.9 is tested
        // as x=9.
        if (getBounds().contains((int)position.x, (int)position.y)) {
            renderablesOut.add(this);
        }
    }

    @Override
    public void getRenderablesIn(Rect regionToIntersect, Collector<? super Renderable> hitsOut) {
        Rect bounds = getBounds();
        // Only the centre of the bounds must lie in the region, so a renderable half outside still
        // counts, while one that overlaps but has its centre outside does not.
        if (regionToIntersect.contains(bounds.centerX(), bounds.centerY())) {
            hitsOut.add(this);
        }
    }

}
