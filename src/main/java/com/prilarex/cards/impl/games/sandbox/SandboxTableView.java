/*
 * Table view for the sandbox game that creates SandboxTablePile views bound to the game, refuses
 * new piles while the templateLock setting is true, and converts piles to and from template DTOs.
 * Export copies every shared pile plus one player's own piles. Restore adds each shared template
 * once without an owner and each owner template once for every player in the game context. The
 * game reference is transient and postDeserialize sets it again from the context.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.impl.games.sandbox.templatedto.GameTemplateDTO;
import com.prilarex.cards.impl.games.sandbox.templatedto.PileTemplateDTO;
import com.prilarex.utils.geometry.Points;

public class SandboxTableView extends TableView {
    private static final long serialVersionUID = 1L;
    private transient SandboxGame game;

    public SandboxTableView(EventBus eventBus, SandboxGame game) {
        super(eventBus);
        this.game = game;
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        super.postDeserialize(context);
        game = (SandboxGame)context.getGame();
    }

    @Override
    public boolean offer(TablePileView pile, Player player) {
        // The pile and player are ignored; the answer depends only on the templateLock setting.
        return !(Boolean)game.getSetting("templateLock");
    }

    @Override
    public TablePileView createTablePileView(TablePile backingPile) {
        // Piles created without a stated policy allow either face.
        return new SandboxTablePile(backingPile, PileView.Policy.EITHER, game);
    }

    public TablePileView createTablePileView(TablePile backingPile, PileView.Policy policy) {
        return new SandboxTablePile(backingPile, policy, game);
    }

    public void addPiles(GameTemplateDTO dtoOut, Player owner) {
        for (TablePileView pile: getPiles()) {
            PileTemplateDTO pileDto = templateDto(pile);
            dtoOut.getPiles().add(pileDto);
        }
        // Only the given player's piles are exported as owner piles; on restore each one becomes a
        // template for every player.
        for (TablePileView pile: getPilesForPlayer(owner)) {
            PileTemplateDTO pileDto = templateDto(pile);
            dtoOut.getOwnerPiles().add(pileDto);
        }
    }

    private PileTemplateDTO templateDto(TablePileView pile) {
        PileTemplateDTO pileDto = new PileTemplateDTO();
        pileDto.setCardOrientation(pile.getCardOrientation());
        pileDto.setPileOrientation(pile.getOrientation());
        pileDto.setName(pile.getName());
        pileDto.setPileX(pile.getPos().getX());
        pileDto.setPileY(pile.getPos().getY());
        // For a SandboxTablePile with no explicit size, this stores the orientation default, such
        // as 52 for a stack, so the restored pile has that value set explicitly.
        pileDto.setPreferredSize(pile.getPreferredSize());
        pileDto.setPolicy(pile.getPolicy());
        return pileDto;
    }

    public void restoreFromTemplate(SandboxGame game, GameTemplateDTO templateData) {
        for (PileTemplateDTO pileTemplate: templateData.getPiles()) {
            TablePileView pile = pileFromTemplateDto(game, pileTemplate, null);
            addPile(pile);
        }
        for (PileTemplateDTO pileTemplate: templateData.getOwnerPiles()) {
            // Owner templates are copied per player: 2 templates and 3 players give 6 piles.
            for (Player p: game.getContext().getPlayers()) {
                TablePileView pile = pileFromTemplateDto(game, pileTemplate, p);
                addPile(p, pile);
            }
        }
    }

    /**
     * owner is null for shared piles. The card orientation is applied before the pile orientation,
     * and both come before position and size.
     */
    private TablePileView pileFromTemplateDto(SandboxGame game, PileTemplateDTO pileTemplate, Player owner) {
        TablePile backingPile = new SimpleTablePile(game.getEventBus(), pileTemplate.getName(), owner);
        TablePileView pile = createTablePileView(backingPile, pileTemplate.getPolicy());
        pile.setCardOrientation(pileTemplate.getCardOrientation());
        pile.setOrientation(pileTemplate.getPileOrientation());
        pile.setPos(Points.newPoint2D(pileTemplate.getPileX(), pileTemplate.getPileY()));
        pile.setPreferredSize(pileTemplate.getPreferredSize());
        return pile;
    }
}
