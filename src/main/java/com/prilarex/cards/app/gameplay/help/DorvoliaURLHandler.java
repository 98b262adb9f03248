/*
 * Turns in-app help links into on-screen hints for a game. The first path segment picks the kind
 * of hint. "piles" gathers matching piles from the table, the players and the partnerships held by
 * the GameController, and marks each pile's renderable as a gesture target for four seconds.
 * "actions" asks the controller to highlight one named action. In both cases the owning button
 * model is deselected before the hint appears; any other first segment, or no segment at all, does
 * nothing.
 */
package com.prilarex.cards.app.gameplay.help;

import android.net.Uri;
import android.os.Handler;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.app.gameplay.AbstractPileRenderable;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.util.android.button.SimpleButtonModel;
import com.prilarex.util.android.spannable.ClickableURL;
import com.prilarex.utils.name.Names;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class DorvoliaURLHandler implements ClickableURL.URLHandler {
    private final GameController controller;
    /**
     * The button whose panel showed the link; it is deselected before any highlight is applied.
     */
    private final SimpleButtonModel model;

    public DorvoliaURLHandler(GameController controller, SimpleButtonModel model) {
        this.controller = controller;
        this.model = model;
    }

    @Override
    public void handle(Uri url) {
        List<String> pathSegments = url.getPathSegments();
        if (!pathSegments.isEmpty()) {
            switch (pathSegments.get(0)) {
                case "piles":
                    // The filter starts by matching every pile. A name segment replaces it, and a
                    // non-empty prefix parameter narrows it by ANDing in Names.startsWith(prefix).
                    Predicate<? super PileDTO> pilePredicate = Predicates.alwaysTrue();
                    // Null means no owner restriction, so table piles and the piles of every
                    // player and partnership are all searched.
                    UUID owner = null;
                    List<PileDTO> pilesToHighlight = Lists.newArrayList();
                    // With a second segment, as in piles/discard, piles are selected by that name
                    // alone and the prefix and owner query parameters are not read.
                    if (pathSegments.size() > 1) {
                        pilePredicate = Names.withName(pathSegments.get(1));
                    } else {
                        String prefix = url.getQueryParameter("prefix");
                        if (!Strings.isNullOrEmpty(prefix)) {
                            pilePredicate = Predicates.and(pilePredicate, Names.startsWith(prefix));
                        }
                        String ownerString = url.getQueryParameter("owner");
                        if (!Strings.isNullOrEmpty(ownerString)) {
                            try {
                                owner = UUID.fromString(ownerString);
                            } catch(IllegalArgumentException iae) {
                                Logger.getLogger(WhatsNext.class.getName()).log(Level.WARNING, "Invalid owner ID in help URL {0}", ownerString);
                            }
                        }
                    }
                    // Table piles have no owner, so they are included only when no owner was
                    // given.
                    if (owner == null) {
                        Iterables.addAll(pilesToHighlight, Iterables.filter(controller.getTablePiles(), pilePredicate));
                    }
                    for (UUID playerId : controller.getPlayerIds()) {
                        if (owner == null || playerId.equals(owner)) {
                            Iterables.addAll(pilesToHighlight, Iterables.filter(controller.getPlayerPiles(playerId), pilePredicate));
                        }
                    }
                    for (String partnership : controller.getPartnerships()) {
                        // With an owner set, only the partnership whose name matches the one the
                        // controller returns for that owner contributes piles.
                        if (owner == null || controller.getPartnership(owner).getName().equals(partnership)) {
                            Iterables.addAll(pilesToHighlight, Iterables.filter(controller.getPartnershipPiles(partnership), pilePredicate));
                        }
                    }
                    // Deselects the owning help button before any pile is marked.
                    model.setSelected(false);

                    for (PileDTO pile : pilesToHighlight) {
                        AbstractPileRenderable pileRenderable = controller.getView().getPileRenderable(pile);
                        if (pileRenderable != null) {
                            // The pile's card count is passed as the gesture target. Piles that
                            // have no renderable in the current view are skipped.
                            pileRenderable.setGestureTarget(pile.getCards().size());
                        }
                    }
                    // The highlights are cleared after 4000 ms on the activity's main looper.
                    // Renderables are looked up again at that point, and any that are gone are
                    // skipped.
                    new Handler(controller.getActivity().getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (PileDTO pile : pilesToHighlight) {
                                AbstractPileRenderable pileRenderable = controller.getView().getPileRenderable(pile);
                                if (pileRenderable != null) {
                                    pileRenderable.clearGestureTarget();
                                }
                            }
                        }
                    }, 4000);
                    break;
                case "actions":
                    // An actions link with no action name is ignored and leaves the button
                    // selected.
                    if (pathSegments.size() > 1) {
                        model.setSelected(false);
                        controller.highlightAction(pathSegments.get(1));
                    }
                    break;
            }
        }
    }
}
