/*
 * Splits a game view into opponent bars along its edges and a central table area, and decides
 * which opponents sit on which bar. Normal mode uses left, top and right bars, and table mode adds
 * a bottom bar. calculateOpponentBarLayout sizes every bar from the view and the button bar. If
 * the assignment was marked dirty, it places opponents on bars again, then shrinks the table
 * rectangle past each bar that holds opponents. setTableMode and makeOpponentAssignmentDirty only
 * set the flag, so a new assignment takes effect on the next layout call.
 */
package com.prilarex.cards.app.gameplay;

import android.graphics.Rect;
import android.view.View;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.cards.app.gameplay.GameController.OpponentBarType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TableLayout {
    private final OpponentBarInfo leftOpponentBar = new OpponentBarInfo(OpponentBarType.LEFT);
    private final OpponentBarInfo rightOpponentBar = new OpponentBarInfo(OpponentBarType.RIGHT);
    private final OpponentBarInfo topOpponentBar = new OpponentBarInfo(OpponentBarType.TOP);
    private final OpponentBarInfo bottomOpponentBar = new OpponentBarInfo(OpponentBarType.BOTTOM);
    /**
     * Bar order matters: assignOpponentsToBars fills indexes 0, 1, 2 and 3 as left, top, right and
     * bottom, and the greedy placement breaks ties toward the earlier bar.
     */
    private final List<OpponentBarInfo> normalBars = ImmutableList.of(leftOpponentBar, topOpponentBar, rightOpponentBar);
    private final List<OpponentBarInfo> tableModeBars = ImmutableList.of(leftOpponentBar, topOpponentBar, rightOpponentBar, bottomOpponentBar);

    /**
     * Points at one of the two lists above and is swapped only by setTableMode.
     */
    public List<OpponentBarInfo> opponentBars = normalBars;

    /**
     * The table area left after occupied bars are cut away; inclusiveBounds is the whole bounding
     * box, bars included.
     */
    Rect tableBounds = new Rect();
    Rect inclusiveBounds = new Rect();
    private boolean tableMode;

    /**
     * Searches only the active list, so BOTTOM yields null outside table mode.
     */
    OpponentBarInfo getOpponentBar(GameController.OpponentBarType type) {
        for (OpponentBarInfo oi : opponentBars)
            if (oi.type == type)
                return oi;
        return null;
    }

    /**
     * Returns the bar whose renderables hold this player, or null if the player is on no bar.
     */
    OpponentBarInfo getOpponentBar(UUID player) {
        for (OpponentBarInfo obi : opponentBars)
            if (obi.renderables.containsKey(player))
                return obi;
        return null;
    }

    void calculateOpponentBarLayout(View ctv, View buttonBar, boolean forcePortrait) {
        // In forced portrait the area is the left half of ctv and excludes the button bar's height
        // at the bottom.
        int boundingWidth;
        if (forcePortrait)
            boundingWidth = ctv.getWidth() / 2;
        else
            boundingWidth = ctv.getWidth();
        int boundingBottomPlaceholderHeight = buttonBar.getHeight();
        int boundingHeight;
        if (forcePortrait)
            boundingHeight = ctv.getHeight() - boundingBottomPlaceholderHeight;
        else
            boundingHeight = ctv.getHeight();
        int boundsLeft = ctv.getLeft();
        int boundsRight = boundsLeft + boundingWidth;
        int boundsBottom = ctv.getBottom();
        int boundsTop = boundsBottom - boundingHeight;
        // The button bar's height doubles as the thickness of every opponent bar. Example: with
        // ctv at 1000x600, a 200x50 button bar and no portrait, the left and right lengths are 550
        // and the top and bottom lengths are 800.
        int descentTextWidth = boundingBottomPlaceholderHeight;
        leftOpponentBar.length = boundingHeight - descentTextWidth;
        topOpponentBar.length = boundingWidth - (forcePortrait ? 0 : buttonBar.getWidth());
        rightOpponentBar.length = boundingHeight - descentTextWidth;
        bottomOpponentBar.length = topOpponentBar.length;

        // In table mode the side bars stop one bar thickness above the bottom so they do not
        // overlap the bottom bar.
        leftOpponentBar.bounds.set(boundsLeft, boundsTop + descentTextWidth, boundsLeft + descentTextWidth, boundsBottom - (tableMode ? descentTextWidth : 0));
        // Outside portrait the top bar starts at the button bar's right edge and shares the top
        // strip with it.
        topOpponentBar.bounds.set(forcePortrait ? 0 : buttonBar.getRight(), boundsTop, boundsRight, boundsTop + descentTextWidth);
        rightOpponentBar.bounds.set(boundsRight - descentTextWidth, boundsTop + descentTextWidth, boundsRight, boundsBottom - (tableMode ? descentTextWidth : 0));
        bottomOpponentBar.bounds.set(0, boundsBottom - descentTextWidth, boundsRight, boundsBottom);

        // Reassignment runs after the lengths are set because the greedy placement divides by
        // them.
        if (opponentAssignmentIsDirty) {
            opponentAssignmentIsDirty = false;
            assignOpponentsToBars();
        }

        // An empty bar gives its space back to the table; an empty top bar leaves the table
        // starting at the button bar's bottom.
        int tableLeft = leftOpponentBar.renderables.isEmpty() ? boundsLeft : leftOpponentBar.bounds.right;
        int tableRight = rightOpponentBar.renderables.isEmpty() ? boundsRight : rightOpponentBar.bounds.left;
        int tableTop = topOpponentBar.renderables.isEmpty() ? buttonBar.getBottom() : topOpponentBar.bounds.bottom;
        int tableBottom;
        if (tableMode)
            tableBottom = bottomOpponentBar.bounds.top;
        else
            tableBottom = boundsBottom;
        tableBounds.set(tableLeft, tableTop, tableRight, tableBottom);
        inclusiveBounds.set(boundsLeft, boundsTop, boundsRight, boundsBottom);
    }

    void setTableMode(boolean tableMode) {
        // An unchanged mode keeps the current assignment.
        if (tableMode != this.tableMode) {
            this.tableMode = tableMode;
            this.opponentBars = tableMode ? tableModeBars : normalBars;
            this.opponentAssignmentIsDirty = true;
        }
    }

    /**
     * Starts true so the first layout call assigns opponents.
     */
    private boolean opponentAssignmentIsDirty = true;

    void makeOpponentAssignmentDirty() {
        this.opponentAssignmentIsDirty = true;
    }

    private final GameController controller;

    TableLayout(GameController controller) {
        this.controller = controller;
    }

    private void assignOpponentsToBars() {
        List<OpponentBarInfo> opponentBars = this.opponentBars;
        // Clears all four bars, bottom included, so leaving table mode drops opponents placed
        // there.
        for (OpponentBarInfo bar : tableModeBars)
            bar.renderables.clear();
        Collection<UUID> opponents = GameController.Mixin.opponents(controller).get();
        Map<GameController.OpponentBarType, Integer> opponentCounts = Maps.newHashMap();
        // First decides how many opponents each bar gets; the loops below then hand out opponents
        // in iteration order.
        switch (opponents.size()) {
            case 0:
                break;
            case 1:
                opponentCounts.put(GameController.OpponentBarType.TOP, 1);
                break;
            case 2:
                if (tableMode) {
                    opponentCounts.put(GameController.OpponentBarType.TOP, 1);
                    opponentCounts.put(GameController.OpponentBarType.BOTTOM, 1);
                } else {
                    opponentCounts.put(GameController.OpponentBarType.LEFT, 1);
                    opponentCounts.put(OpponentBarType.RIGHT, 1);
                }
                break;
            default:
                // place each opponent on the bar with the fewest opponents per unit of length
                for (UUID opponent : opponents) {
                    // With the lengths above and four opponents in normal mode, the bars are
                    // picked as left, then top (0 beats 1/550), then right, then top again (1/800
                    // beats 1/550). That gives left 1, top 2 and right 1. A zero-length bar rates
                    // NaN or infinity and is never picked.
                    float leastCrowdednessRating = Float.MAX_VALUE;
                    OpponentBarType opponentType = OpponentBarType.TOP;
                    for (OpponentBarInfo bar : opponentBars) {
                        float barPopulation = MoreObjects.firstNonNull(opponentCounts.get(bar.type), 0);
                        float crowdednessRating = barPopulation / ((float) bar.length);
                        if (crowdednessRating < leastCrowdednessRating) {
                            opponentType = bar.type;
                            leastCrowdednessRating = crowdednessRating;
                        }
                    }
                    // Counts start absent, so firstNonNull supplies 0.
                    opponentCounts.put(opponentType, MoreObjects.firstNonNull(opponentCounts.get(opponentType), 0) + 1);
                }
        }
        // The counts sum to the number of opponents, so the loops below consume the iterator
        // exactly.
        Iterator<UUID> opponentIt = opponents.iterator();
        int max = MoreObjects.firstNonNull(opponentCounts.get(GameController.OpponentBarType.LEFT), 0);
        List<UUID> order = Lists.newArrayList();
        int i;
        for (i = 0; i < max; ++i) {
            order.add(opponentIt.next());
        }
        // the left bar is filled in reverse order
        for (i = order.size() - 1; i >= 0; --i) {
            UUID opp = order.get(i);
            // Index 0 is the left bar in either list, and each player becomes a renderable for
            // that side.
            opponentBars.get(0).renderables.put(opp, OpponentAreaRenderable.toOpponentAreaRenderable(controller, OpponentBarType.LEFT).apply(controller.getPlayer(opp).get()));
        }
        for (i = 0, max = MoreObjects.firstNonNull(opponentCounts.get(OpponentBarType.TOP), 0); i < max; ++i) {
            UUID opp = opponentIt.next();
            opponentBars.get(1).renderables.put(opp, OpponentAreaRenderable.toOpponentAreaRenderable(controller, OpponentBarType.TOP).apply(controller.getPlayer(opp).get()));
        }
        for (i = 0, max = MoreObjects.firstNonNull(opponentCounts.get(OpponentBarType.RIGHT), 0); i < max; ++i) {
            UUID opp = opponentIt.next();
            opponentBars.get(2).renderables.put(opp, OpponentAreaRenderable.toOpponentAreaRenderable(controller, OpponentBarType.RIGHT).apply(controller.getPlayer(opp).get()));
        }
        // The bottom count is nonzero only in table mode, so index 3 is reached only when the
        // four-bar list is active.
        for (i = 0, max = MoreObjects.firstNonNull(opponentCounts.get(OpponentBarType.BOTTOM), 0); i < max; ++i) {
            UUID opp = opponentIt.next();
            opponentBars.get(3).renderables.put(opp, OpponentAreaRenderable.toOpponentAreaRenderable(controller, OpponentBarType.BOTTOM).apply(controller.getPlayer(opp).get()));
        }

    }
}
