/*
 * Draws and hit-tests a radial menu of action buttons centred at a point in the view. show()
 * stores the centre, the full action list and the pile, then lays out the top-level buttons.
 * showSubMenu() animates the current buttons away into transientButtons, removes each one when its
 * animation ends, and lays out the chosen item's child actions starting from that button's angle.
 * Actions are filtered by menu name, depth and type, ordered by sort order, and placed at
 * whole-degree angles: round a full circle, or across 180 to 360 degrees when the pile is one of
 * the player's piles.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.cards.R;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.util.android.graphics.Transformable;
import com.prilarex.util.android.graphics.Transformer;
import com.prilarex.utils.Collector;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

public class PieMenu extends AbstractRenderable implements Transformer {
    private final GameController controller;
    /**
     * Buttons still animating out after a submenu switch. They are drawn but never hit-tested.
     */
    private final List<PieMenuButtonRenderable> transientButtons = Lists.newArrayList();
    private final List<PieMenuButtonRenderable> pieMenuButtons = Lists.newArrayList();
    /**
     * Menu centre in view coordinates. getOffsetXY hands out this array itself, not a copy.
     */
    private final float [] xy = new float [] {0, 0};
    /**
     * A pure translation to the menu centre, rebuilt in show() and applied through transform().
     */
    private final Matrix toParentMatrix = new Matrix();
    /**
     * Name of the menu level currently shown; the empty string means the top level. actionsForMenu
     * reads it to pick the children to display.
     */
    private String menu = "";
    private final List<ActionInfoDTO> allActions = Lists.newArrayList();
    private UUID pileId;
    private static final float PIE_MENU_RADIUS_DP = 72;

    public PieMenu(GameController controller) {
        this.controller = controller;
    }

    @Override
    public Rect getBounds() {
        // A zero-size rectangle at the menu centre, matching the zero intrinsic width and height.
        return new Rect(Math.round(xy[0]), Math.round(xy[1]),
                Math.round(xy[0]), Math.round(xy[1]));
    }

    @Override
    public float[] getOffsetXY() {
        return xy;
    }

    @Override
    public int getIntrinsicHeight() {
        return 0;
    }

    @Override
    public int getIntrinsicWidth() {
        return 0;
    }

    @Override
    public void postDeferredDraws() {
        // Outgoing buttons are drawn first so the current buttons paint over them.
        for (Renderable r : transientButtons) {
            r.postDeferredDraws();
        }
        for (Renderable r : pieMenuButtons) {
            r.postDeferredDraws();
        }
    }

    @Override
    public void onDraw(CanvasWrapper canvas) {
        for (Renderable r : transientButtons) {
            r.onDraw(canvas);
        }
        for (Renderable r : pieMenuButtons) {
            r.onDraw(canvas);
        }
    }

    @Override
    public int getTouchZOrder() {
        return -1000;
    }

    @Override
    public void getRenderablesAt(MotionEvent.PointerCoords coords, List<? super Renderable> renderablesOut) {
        // Only the current buttons are offered for touches, so a button that is animating away
        // cannot be hit.
        for (Renderable r : pieMenuButtons) {
            r.getRenderablesAt(coords, renderablesOut);
        }
    }

    @Override
    public void getRenderablesIn(Rect rectIn, Collector<? super Renderable> renderablesOut) {
        for (Renderable r : pieMenuButtons) {
            r.getRenderablesIn(rectIn, renderablesOut);
        }
    }

    @Override
    public TouchState onFirstTouchEvent(GameController controller, MotionEvent event) {
        return null;
    }

    @Override
    public void transform(Transformable xformable) {
        xformable.transform(getChildToRoot());
    }

    @Override
    public Matrix getChildToRoot() {
        return toParentMatrix;
    }

    void hide() {
        for (PieMenuButtonRenderable pmbr: pieMenuButtons) {
            pmbr.dispose();
        }
        pieMenuButtons.clear();
        for (PieMenuButtonRenderable pmbr: transientButtons) {
            pmbr.dispose();
        }
        transientButtons.clear();
        invalidate();
    }

    /**
     * Copies and sorts all actions by sort order, then keeps only those that isChild places under
     * the current menu, that sit exactly one menu level deeper, and whose type is supported. The
     * multimap keeps keys in first-insertion order and values in insertion order, so the result
     * stays in sort order, including ties.
     */
    private Collection<ActionInfoDTO> actionsForMenu() {
        List<ActionInfoDTO> sortedActions = Lists.newArrayList(allActions);
        Collections.sort(sortedActions, ActionInfoDTO.bySortOrder);
        ImmutableListMultimap.Builder<Integer, ActionInfoDTO> builder = ImmutableListMultimap.builder();
        int menuLevel = ActionInfoDTO.menuLevel(menu);
        for (ActionInfoDTO action : sortedActions) {
            if (ActionInfoDTO.isChild(menu, action.getName())
                    && ActionInfoDTO.menuLevel(action.getName()) == menuLevel + 1
                    && supported(action)) {
                builder.put(action.getSortOrder(), action);
            }
        }
        return builder.build().values();
    }

    /**
     * Types 0 and 2 are always offered. Any type other than 0, 2 or 3 never is.
     */
    private boolean supported(ActionInfoDTO action) {
        boolean supported;
        switch (action.getType()) {
            case 0:
            case 2:
                supported = true;
                break;
            case 3:
                // only the "cut" action of this type is offered
                supported = "cut".equals(action.getName());
                break;
            default:
                supported = false;
                break;
        }
        return supported;
    }

    /**
     * Resets the menu to the top level for a new pile and lays out its buttons animating from
     * angle 0. The old current buttons are dropped from the list.
     */
    void show(PointF menuCentreView, List<ActionInfoDTO> actions, UUID pileId) {
        xy[0] = menuCentreView.x;
        xy[1] = menuCentreView.y;
        allActions.clear();
        allActions.addAll(actions);
        toParentMatrix.setTranslate(xy[0], xy[1]);
        pieMenuButtons.clear();
        this.pileId = pileId;
        menu = "";
        showMenu(0);
    }

    /**
     * The radius converts dp to pixels with the display density; 72 dp at density 2 gives 144 px.
     * Each button gets its angle converted from degrees to radians, starts its icon load, and
     * animates out from startRads.
     */
    private void showMenu(float startRads) {
        SortedMap<Integer, ActionInfoDTO> anglesToActions = pieMenuButtonAngles(pileId, actionsForMenu());
        float radiusPx = PIE_MENU_RADIUS_DP * controller.getActivity().getResources().getDisplayMetrics().density;
        for(Map.Entry<Integer, ActionInfoDTO> entry : anglesToActions.entrySet()) {
            // Degrees to radians: a key of 90 gives π/2.
            PieMenuButtonRenderable button = new PieMenuButtonRenderable(controller, this, pileId, entry.getValue(), radiusPx, (float) (entry.getKey() * Math.PI / 180));
            pieMenuButtons.add(button);
            new ImageLoader(controller.getActivity(), button, 240, entry.getValue().getIconPath(), R.drawable.overlay_wanger).loadImage(controller.getCardsClient());
            button.showFromTheta(startRads);
        }
        invalidate();
    }

    void showSubMenu(String name) {
        // Iterables.find throws NoSuchElementException when no current button has this name.
        PieMenuButtonRenderable button = Iterables.find(pieMenuButtons, Names.withName(name));
        float buttonRads = button.getThetaRads();
        transientButtons.addAll(pieMenuButtons);
        pieMenuButtons.clear();
        // The outgoing buttons sweep one full turn past the chosen button. A button at π/2 sends
        // them to 5π/2.
        float transientFinalRads = (float) (buttonRads + 2 * Math.PI);
        for (PieMenuButtonRenderable br: transientButtons) {
            br.hideToTheta(transientFinalRads, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Each button removes itself from transientButtons once its own hide animation
                    // finishes.
                    br.dispose();
                    transientButtons.remove(br);
                }
            });
        }
        // Must be set before showMenu, because actionsForMenu reads menu to choose the new
        // buttons.
        menu = name;
        showMenu(buttonRads);
    }


    /**
     * Assigns each action an angle in degrees, rounded to an int and keyed in a sorted map.
     * Normally the step is 360/n from 0, so 4 actions land at 0, 90, 180 and 270. For one of the
     * player's piles, 3 actions land at 180, 270 and 360, and a single action at 270. With no
     * actions the loop never runs and the map is empty. Two actions rounding to the same angle
     * would overwrite each other.
     */
    private SortedMap<Integer, ActionInfoDTO> pieMenuButtonAngles(UUID pileId, Collection<ActionInfoDTO> actions) {
        float alpha = 360.0f / actions.size();
        SortedMap<Integer, ActionInfoDTO> map = Maps.newTreeMap();
        float theta = 0;
        if (Iterables.tryFind(controller.getPlayerPiles(controller.getPlayerId()), Uuids.withId(pileId)).isPresent()) {
            // pile belongs to the player: the menu spans a half circle
            if (actions.size() == 1) {
                theta = 270;
            } else {
                // space the actions out evenly over 180 degrees
                theta = 180f;
                alpha = 180f / (actions.size() - 1);
            }

        }
        for (ActionInfoDTO info : actions) {
            map.put(Math.round(theta), info);
            theta += alpha;
        }
        return map;
    }

    @Override
    public RectF getViewClipRect(RectF rectOut) {
        // Returns the given rectangle unchanged; the menu does not narrow the clip.
        return rectOut;
    }

    @Override
    public void invalidate() {
        controller.invalidate(20000);
    }
}
