/*
 * Lets the player drag the dealer button. While dragging, the button follows the finger through a
 * temporary translate matrix. On release, the button's position is compared with the centres of
 * all opponent areas and of the hand area. If the hand area is nearest, the button animates back
 * home; otherwise a setDealer request is sent for the nearest opponent, and a non-success reply
 * sends the button home.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.HandAreaRenderable;
import com.prilarex.cards.app.gameplay.OpponentAreaRenderable;
import com.prilarex.cards.app.gameplay.OpponentBarInfo;
import com.prilarex.cards.app.gameplay.TableLayout;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;
import com.prilarex.util.android.graphics.Matrices;
import com.prilarex.util.android.graphics.TempCache;
import com.prilarex.utils.geometry.Point2DFloat;
import com.prilarex.utils.geometry.Points;

import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.Response;

public class DragDealerButtonTouchState extends TouchHandler {
    public DragDealerButtonTouchState(GameController controller, MotionEvent pointerDownEvent, Matrix transformMatrix) {
        super(controller, pointerDownEvent, transformMatrix);
    }

    @Override
    protected void onDrag(MotionEvent event, MotionEvent.PointerCoords coords) {
        // The matrix is borrowed from a shared pool and released right after the call.
        final Matrix posMatrix = TempCache.tempMatrices.allocDirty();
        posMatrix.setTranslate(coords.x, coords.y);
        // Relies on a hand area being present.
        assert(getController().getHandAreaRenderable().isPresent());
        getController().getHandAreaRenderable().get().setDealerButtonPos(posMatrix);
        TempCache.tempMatrices.release(posMatrix);
    }

    @Override
    protected void onRelease(MotionEvent event, MotionEvent.PointerCoords coords) {
        super.onRelease(event, coords);
        TableLayout opponentBarLayout = getController().getOpponentBarLayout();
        UUID targetId = null;
        // Squared distances keep the same ordering as real distances without a square root. With
        // no opponent areas this stays at Float.MAX_VALUE, so the hand is chosen.
        float minDistSq = Float.MAX_VALUE;
        assert(getController().getHandAreaRenderable().isPresent());
        final HandAreaRenderable handRenderable = getController().getHandAreaRenderable().get();
        Point2DFloat dealerButtonPos = Points.wrap(Matrices.getXYTranslate(handRenderable.getDealerButtonPos()));
        // Scans every opponent area in every bar; because the comparison is strict, the first area
        // found wins a tie.
        for (OpponentBarInfo bar : opponentBarLayout.opponentBars) {
            for (Map.Entry<UUID, OpponentAreaRenderable> entry : bar.renderables.entrySet()) {
                Rect bounds = entry.getValue().getBounds();
                float distSq = dealerButtonPos.distanceSq(bounds.exactCenterX(), bounds.exactCenterY());
                if (distSq < minDistSq) {
                    minDistSq = distSq;
                    targetId = entry.getKey();
                }
            }
        }
        Rect handBounds = handRenderable.getBounds();
        float distSq = dealerButtonPos.distanceSq(handBounds.exactCenterX(), handBounds.exactCenterY());
        // The hand wins only if it is strictly closer. For example, if the hand centre is 100 px
        // away (distSq 10000) and the nearest opponent is 80 px away (6400), that opponent becomes
        // dealer.
        if (distSq < minDistSq) {
            handRenderable.setDealerButtonPos(handRenderable.getDealerButtonHomePos(), true);
        } else {
            getController().getGameClient().setDealer(targetId, false)
                    .submit(new SimpleMainThreadCallback<Response>(getController().getActivity()) {
                        @Override
                        protected void completedImpl(Response r) {
                            // Until the reply arrives the button stays where it was dropped; a
                            // non-success status returns it home.
                            if (r.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                                handRenderable.setDealerButtonPos(handRenderable.getDealerButtonHomePos(), true);
                            }
                        }
                    });
        }
    }
}
