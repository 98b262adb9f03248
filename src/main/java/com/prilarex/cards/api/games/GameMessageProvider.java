package com.prilarex.cards.api.games;

import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface GameMessageProvider {

    /**
     * Get the game message for the specified player.
     * @param messageId the id of the message to return
     * @param forPlayer the player to get the message for.
     * @param mediaTypeHtml true when the message is wanted for the HTML page
     * @return The message, or null if it is not stored in this provider.
     */
    GameMessageDTO getMessage(UUID messageId, Player forPlayer, boolean mediaTypeHtml);
    /**
     * Ids returned here are those getMessage can resolve for the same player.
     */
    List<UUID> getMessages(Player forPlayer);

    /**
     * Perform the action as described in the specified parameters. Throws
     * an OperationRejectedException if the message is not stored in this provider
     * @param playerId the player acting
     * @param messageId the message id
     * @param parameters the action parameters
     * @throws OperationRejectedException if the action cannot be performed
     */
    void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> parameters) throws OperationRejectedException;

}
