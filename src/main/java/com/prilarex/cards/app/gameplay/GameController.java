/*
 * Defines what the gameplay screen offers to renderables, touch states, dialogs and helper
 * controllers. It gives access to the current game's players, piles, partnerships and layout, to
 * the table and overlay views, and to sub-controllers for new piles, the console, pie menus and
 * pan/zoom. It also holds the OpponentBarType screen edges and a Mixin helper that works out
 * opponent seat order from getPlayerIds and getPlayerId.
 */
package com.prilarex.cards.app.gameplay;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawables;
import com.prilarex.cards.app.gameplay.displaysettings.BackgroundStore;
import com.prilarex.cards.app.gameplay.displaysettings.CardBackStore;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.app.lobby.GameContextListener;
import com.prilarex.cards.app.sound.AudioController;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.client.NetworkStatus;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.GestureTargetDTO;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.NonPlayerDTO;
import com.prilarex.cards.rest.api.PartnershipDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.util.android.button.RadioButtonModel;
import com.prilarex.util.android.graphics.Transformer;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface GameController
{
    EventBus getDeferredEventBus();

    void setTouch(TouchState touch);
    void cancelTouch();
    TouchState getTouch();
    AudioController getAudioController();

    PileDTO getHand(UUID playerId);

    /**
     * Names the four screen edges an opponent bar can occupy; TOP and BOTTOM report isHorizontal
     * true, LEFT and RIGHT report false.
     */
    enum OpponentBarType
    {
        LEFT(false),
        TOP(true),
        RIGHT(false),
        BOTTOM(true);

        private boolean isHorizontal;
        OpponentBarType(boolean isHorizontal)
        {

            this.isHorizontal = isHorizontal;
        }

        public boolean isHorizontal()
        {
            return isHorizontal;
        }
    }

    List<PileDTO> getPlayerPiles(UUID playerId);

    List<PileDTO> getTablePiles();

    List<PileDTO> getPartnershipPiles(String partnership);

    /**
     * Order matters here: Mixin.opponents reads this list as seat order and indexes into it at
     * getPlayerId's position.
     */
    List<? extends UUID> getPlayerIds();

    /**
     * Static helpers built only on other GameController methods, so they work with any
     * implementation.
     */
    class Mixin
    {
        /**
         * Returns a Supplier rather than a list, so each get() recomputes the order from the
         * current getPlayerIds and getPlayerId instead of keeping a snapshot.
         */
        public static Supplier<? extends Collection<UUID>> opponents(final GameController gc)
        {
            return new Supplier<Collection<UUID>>()
            {
                @Override
                public Collection<UUID> get()
                {
                    List<UUID> ids = Lists.newArrayList();
                    List<? extends UUID> playerIds = gc.getPlayerIds();
                    // indexOf yields -1 when the controller's own id is not among the players;
                    // both loop bounds then shift down by one, and the check below makes up for
                    // that.
                    int playerIndex = playerIds.indexOf(gc.getPlayerId());
                    // Walks the seats after the own one, wrapping with the modulo, and stops one
                    // short of a full circle so the own id is skipped. Example with [A, B, C, D]
                    // and own id B at index 1: i runs 2, 3, 4 and yields C, D, A.
                    for (int i = playerIndex + 1; i < gc.getPlayerIds().size() + playerIndex; i++)
                    {
                        ids.add(playerIds.get(i % playerIds.size()));
                    }
                    // With index -1 the loop covers i from 0 to size - 2, so every player but the
                    // last was added; appending the last gives the full list in seat order. An
                    // empty player list yields an empty result.
                    if (playerIndex == -1 && !playerIds.isEmpty())
                    {
                        ids.add(playerIds.get(playerIds.size() - 1));
                    }
                    return ids;
                }
            };
        }
    }

    Activity getActivity();

    CardTableView getView();

    OverlayView getOverlayView();

    TableLayout getOpponentBarLayout();

    TableLayout calculateOpponentBarLayout();

    boolean isTableMode();

    boolean isSideBySideMode();

    /**
     * GameObjectRenderable.invalidate calls this with its own z-order to request a redraw for that
     * z-order.
     */
    void invalidate(int zOrder);

    void invalidateAll();

    CardsClient getCardsClient();

    GameTypeDTO getGameType();

    GameClient getGameClient();

    HostedGameDTO getHostedGame();

    Map<UUID, LayoutInfoDTO> getTableLayout();

    void postMessage(String body);

    void postGameEvent(Object message);

    Context getContext();

    void setDrawerLockedOpen(boolean lock);

    void setDrawerOpen(boolean open);

    Optional<PlayerDTO> getPlayer(UUID playerId);

    Optional<NonPlayerDTO> getNonPlayer(UUID playerId);

    PartnershipDTO getPartnership(UUID playerId);

    interface NewPileController
    {
        void createNewPile(PileDTO pile, UUID templatePileId, SimpleMainThreadCallback<String> callback);

        void setNewPileSelection(Iterable<? extends SimpleCardRenderable> selection);

        void setNewPileGestureTarget(float x, float y);

        void clearNewPileGestureTarget();

    }

    NewPileController getNewPileController();

    interface ConsoleController
    {
        boolean isConsoleVisible();
        void setConsoleVisible(boolean visible);
    }

    ConsoleController getConsoleController();

    interface PieMenuController
    {
        void showPieMenu(PointF pt, List<ActionInfoDTO> actions, UUID pileId);
        void hidePieMenu();
    }

    PieMenuController getPieMenuController();

    interface PanZoomController
    {
        void resetZoomToZoomedOut();
        float[] getPan(float[] result);
        float getZoom();
        void applyPanZoom();

        void setPanAndZoom(float x, float y, float zoom, boolean animated);
    }

    PanZoomController getPanZoomController();

    /**
     * Mixin.opponents treats this id as the seat to start after; an id absent from getPlayerIds
     * makes it return every player.
     */
    UUID getPlayerId();

    void animateCardSnapBack(SimpleCardRenderable card);

    void animateCardFlip(SimpleCardRenderable oldCard, SimpleCardRenderable newCard);

    void setHandHidden(boolean hidden);

    RadioButtonModel getHelpButtons();

    void setCandidateGestureTargets(List<GestureTargetDTO> gestureTargets);

    void updateGestureTargets(float viewX, float viewY);

    Optional<HandRenderable> getHandRenderable();

    Renderable getHighlighted();

    void setHighlighted(Renderable renderable);

    CardBackStore getCardBackStore();

    NetworkStatus getNetworkStatus();

    ButtonBarController getButtonBarController();

    <T> T getSetting(String settingName, Class<T> clazz);

    void refreshCardBacks();

    CardDrawables.DrawableCache getDrawableCache();

    Optional<HandAreaRenderable> getHandAreaRenderable();

    boolean isPileStateValid();

    BackgroundStore getBackgroundStore();

    void performAction(PileDTO pileDTO, String actionName);

    void addGameContextListener(GameContextListener listener);

    void removeGameContextListener(GameContextListener listener);

    void highlightAction(String actionName);

    Iterable<Renderable> getRenderablesInViewRect(RectF viewRect, Function<Renderable, Renderable> transform, Predicate<Renderable> filter, Comparator<? super Renderable> comparator);

    List<? extends Renderable> getRenderablesAt(MotionEvent.PointerCoords coords);

    void invalidatePileState(UUID pileIds);

    void addDeferredDraw(DeferredDraw deferredDraw, Transformer localToViewTransformer);
    void maybeDoFrameEnd();

    Collection<String> getPartnerships();

    Iterable<GameObjectRenderable> getGameObjectRenderables();

    AbstractPileRenderable getPileRenderable(UUID pileId);

    AbstractPileRenderable getPileRenderable(PileDTO pileDto);
}
