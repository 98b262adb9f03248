/*
 * Builds the cribbage board and its four pegs, two per colour, as table game objects and moves the
 * pegs as scores change. The constructor reads layout numbers from the game object store's
 * properties for the board and the pegs, while the board itself goes to a fixed spot. Each side's
 * score is the higher of its two pegs, and a new, higher score moves the trailing peg past the
 * leading one. Each peg keeps its own score, turns it into a hole position relative to the board,
 * and adds, moves or removes its table object to match.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameObject;
import com.prilarex.cards.impl.games.GameObjectAddOperation;
import com.prilarex.cards.impl.games.GameObjectRemoveOperation;
import com.prilarex.cards.impl.games.SimpleGameObject;
import com.prilarex.utils.geometry.Point2DFloat;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.Serializable;
import java.util.Properties;
import java.util.UUID;

public class CribbageBoard implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String RED_PEG_ASSET_PATH = "/objects/cribbage_peg_red";
    private static final String BLUE_PEG_ASSET_PATH = "/objects/cribbage_peg_blue";
    private static final String BOARD_ASSET_PATH = "/objects/cribbage_board";

    private static final int PEG_ZORDER_BASE = 2;
    private static final int BOARD_ZORDER = 1;

    private final Peg redPeg1;
    private final Peg redPeg2;
    private final Peg bluePeg1;
    private final Peg bluePeg2;
    private final SimpleGameObject cribbageBoard;

    CribbageBoard(CribbageGame game) throws OperationRejectedException
    {
        GameContext gameContext = game.getContext();
        Properties boardProps = gameContext.getGameObjectStore().getGameObjectProperties("cribbage_board");
        Properties blueProps = gameContext.getGameObjectStore().getGameObjectProperties("cribbage_peg_blue");
        Properties redProps = gameContext.getGameObjectStore().getGameObjectProperties("cribbage_peg_red");

        // Y values are flipped against the board height; Integer.valueOf throws
        // NumberFormatException when a property is missing or not a number.
        int height = Integer.valueOf(boardProps.getProperty("height"));
        int blueX = Integer.valueOf(boardProps.getProperty("player1.x"));
        int blueY = height - Integer.valueOf(boardProps.getProperty("player1.y"));
        int redX = Integer.valueOf(boardProps.getProperty("player2.x"));
        int redY = height - Integer.valueOf(boardProps.getProperty("player2.y"));
        int dx = Integer.valueOf(boardProps.getProperty("dx"));
        int dy = Integer.valueOf(boardProps.getProperty("dy"));
        // dx spaces the holes within a group of five and dx2 spaces the groups, as used in
        // Peg.pos.
        int stepDx = Integer.valueOf(boardProps.getProperty("dx2"));


        int zOrder = PEG_ZORDER_BASE;
        // Each peg's origin is half its image width and its full height, read from that peg's own
        // properties; the pegs get z orders 2 to 5, apart from the board's 1.
        bluePeg1 = new Peg(CribbageGame.CRIBBAGE_PEG_BLUE1_ID, BLUE_PEG_ASSET_PATH, blueX, blueY, dx, dy, stepDx, Integer.valueOf(blueProps.getProperty("width"))/2, Integer.valueOf(blueProps.getProperty("height")), zOrder++);
        bluePeg2 = new Peg(CribbageGame.CRIBBAGE_PEG_BLUE2_ID, BLUE_PEG_ASSET_PATH, blueX, blueY, dx, dy, stepDx, Integer.valueOf(blueProps.getProperty("width"))/2, Integer.valueOf(blueProps.getProperty("height")), zOrder++);
        // Red pegs use -dy and blue pegs +dy, so each side's return row lies on the opposite side
        // of its start row from the other side's.
        redPeg1 = new Peg(CribbageGame.CRIBBAGE_PEG_RED1_ID, RED_PEG_ASSET_PATH, redX, redY, dx, -dy, stepDx, Integer.valueOf(redProps.getProperty("width"))/2, Integer.valueOf(redProps.getProperty("height")), zOrder++);
        redPeg2 = new Peg(CribbageGame.CRIBBAGE_PEG_RED2_ID, RED_PEG_ASSET_PATH, redX, redY, dx, -dy, stepDx, Integer.valueOf(redProps.getProperty("width"))/2, Integer.valueOf(redProps.getProperty("height")), zOrder++);

        // The pegs add the board's table position to their own coordinates, so they follow
        // wherever this board object sits.
        SimpleGameObject.State boardState = new SimpleGameObject.State()
                .withPosition(Points.newPoint2D(-250.0f, 463.0f))
                .withAssetPath(BOARD_ASSET_PATH)
                .withZOrder(BOARD_ZORDER);
        cribbageBoard = new SimpleGameObject(CribbageGame.CRIBBAGE_BOARD_ID, boardState);
    }

    GameObject getBoard()
    {
        return cribbageBoard;
    }

    int blueScore()
    {
        return Math.max(bluePeg1.score, bluePeg2.score);
    }

    int redScore()
    {
        return Math.max(redPeg1.score, redPeg2.score);
    }


    Peg trailingBluePeg()
    {
        // On a tie peg1 counts as trailing, so when both pegs are at 0, peg1 moves first.
        return bluePeg1.score > bluePeg2.score ? bluePeg2 : bluePeg1;
    }

    Peg trailingRedPeg()
    {
        return redPeg1.score > redPeg2.score ? redPeg2 : redPeg1;
    }

    /**
     * Only a higher score or 0 has any effect: a higher score moves the trailing peg there, so
     * pegs at 10 and 14 given 20 end at 20 and 14; 0 takes both pegs off; any other lower score is
     * ignored.
     */
    void setBlueScore(UUID principalId, Game game, int score) throws OperationRejectedException
    {
        if (blueScore() < score)
        {
            trailingBluePeg().setScore(principalId, game, score);
        } else if (score == 0)
        {
            bluePeg1.setScore(principalId, game, 0);
            bluePeg2.setScore(principalId, game, 0);
        }
    }

    /**
     * Same rules as setBlueScore, applied to the red pegs.
     */
    void setRedScore(UUID principalId, Game game, int score) throws OperationRejectedException
    {
        if (redScore() < score)
        {
            trailingRedPeg().setScore(principalId, game, score);
        } else if (score == 0)
        {
            redPeg1.setScore(principalId, game, 0);
            redPeg2.setScore(principalId, game, 0);
        }

    }

    private static class Peg implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private final UUID id;
        private final String assetPath;
        private final int startX;
        private final int startY;
        private final int dx;
        private final int dy;
        private final int stepDx;
        /**
         * A score of 0 or less means the peg is not on the table, as isVisible checks.
         */
        int score;
        private final int originX;
        private final int originY;
        private final int zOrder;

        Peg(UUID id, String assetPath, int startX, int startY, int dx, int dy, int stepDx, int originX, int originY, int zOrder)
        {
            this.id = id;
            this.assetPath = assetPath;
            this.startX = startX;
            this.startY = startY;
            this.dx = dx;
            this.dy = dy;
            this.stepDx = stepDx;
            score = 0;
            this.originX = originX;
            this.originY = originY;
            this.zOrder = zOrder;
        }

        boolean isVisible()
        {
            return score > 0;
        }

        // board holes: 60 per lap, out along the first row and back along the second
        Point2DFloat pos()
        {
            // Example: a score of 33 gives hole 32 and row 1, mirrored to hole 27, so x = startX +
            // 5*stepDx + 2*dx and y = startY + dy; a score of 61 wraps back to hole 0.
            int hole = (score-1) % 60;
            int row = hole / 30;
            if (hole >= 30)
            {
                hole = 60 - hole - 1;
            }
            int x = startX + (hole / 5) * stepDx + (hole % 5) * dx;
            int y = startY + dy * row;
            return Points.newPoint2D(x, y);
        }

        void setScore(UUID principalId, Game game, int newScore) throws OperationRejectedException
        {
            if (score != newScore)
            {
                // Expects the board object with CRIBBAGE_BOARD_ID to already be on the table,
                // since its position offsets the peg.
                Point2DFloat boardPos = game.getTable().getGameObject(CribbageGame.CRIBBAGE_BOARD_ID).getPosition();
                // score is set before every pos() call because pos() reads it. A hidden peg gets a
                // new table object under its fixed id, a visible peg is moved, and a visible peg
                // set to 0 is removed.
                if(!isVisible())
                {
                    score = newScore;
                    SimpleGameObject.State newState = new SimpleGameObject.State()
                            .withPosition(pos())
                            .withAssetPath(assetPath)
                            .withOrigin(Points.newPoint2D(originX, originY))
                            .withZOrder(zOrder)
                            .withPosition(pos().plus(boardPos));
                    // The add and remove operations each get a fresh random UUID, while the table
                    // object keeps the peg's own id.
                    game.getOperationProcessor().performOperation(principalId, game, new GameObjectAddOperation(UUID.randomUUID(), true, game, id, newState));
                } else if (newScore != 0)
                {
                    score = newScore;
                    SimpleGameObject gameObject = (SimpleGameObject) game.getTable().getGameObject(id);
                    gameObject.setPosition(principalId, game, pos().plus(boardPos), true);
                } else {
                    score = newScore;
                    game.getOperationProcessor().performOperation(principalId, game, new GameObjectRemoveOperation(UUID.randomUUID(), true, game, id));
                }


            }
        }
    }
}
