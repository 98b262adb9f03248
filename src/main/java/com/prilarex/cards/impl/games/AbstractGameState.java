package com.prilarex.cards.impl.games;

import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Persistable;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.List;

/**
 * Base for a persistable game state; while active, a state is registered on the game's event bus.
 */
public abstract class AbstractGameState<T extends AbstractGame<?>> implements Persistable {
    private static final long serialVersionUID = 1L;

    @Override
    public final void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        try {
            // A deserialized state is not registered with the bus, so entering it again restores
            // that registration.
            enter((T) context.getGame());
        } catch (OperationRejectedException ex) {
            throw new PostDeserializationException("Unable to post-deserialize", ex);
        }
    }

    protected void enter(T game) throws OperationRejectedException {
        // Subclasses that override enter or exit should call super so the registration stays
        // paired.
        game.getEventBus().register(this);
    }

    protected void exit(T game) throws OperationRejectedException {
        game.getEventBus().unregister(this);
    }

    protected void doAIActions(T game) throws OperationException {
    }

    /**
     * Return the list of actions available to the specified player.
     */
    public abstract List<? extends CardActionInfo> getActions(Player player);

    /**
     * Get a descriptive message to help players know what to do next.
     */
    public abstract String getWhatNext(Player player);

    /**
     * Legacy handler for game messages which have not been refactored into using redirect URLs. This wraps
     * the old html message in a hard-coded html preamble, and injects an OK button to work with the old
     * OK-cancel behaviour.
     *
     * @param message The message to be converted.
     */
    protected void convertLegacyGameMessageDTO(final GameMessageDTO message) {
        String body = message.getHtmlMessage();
        // Bit 1 of the supported actions marks an OK action, which gets the legacy OK markup
        // appended.
        if ((message.getSupportedActions() & 1) != 0) {
            body += Resources.getString("LegacyGameMessage.ok");
        }
        message.setHtmlMessage(String.format("<html><head><title>%s</title>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"../../../../../css/gameplayDialog.css\">"
                + "</head><body>%s</body></html>", message.getTitle(), body));

    }
}
