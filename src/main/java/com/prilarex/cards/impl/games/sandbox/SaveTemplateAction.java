/*
 * Saves the sandbox layout as a named template, or asks the game owner for a name first. The
 * constructor fixes the name and a cancel flag from the request, and execute takes one of three
 * paths: cancel returns to play, a missing name switches to a prompt state whose message sends the
 * owner to a naming form, and a known name is stored in the settings before the game context opens
 * a save stream with this object as the writer. A Save request made while the prompt state is
 * active builds a fresh SaveTemplateAction, so a save can take two passes through execute. call
 * writes through the sandbox field that execute assigns.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameMessageProvider;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.utils.ThrowingCallback;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.xml.bind.api.XmlBindException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SaveTemplateAction implements CardAction, ThrowingCallback<OutputStream, IOException> {
    public static final String NAME = "Save";
    private transient SandboxGame sandbox;
    private final boolean cancel;
    private final String templateName;

    /**
     * True only when the JVM system property is set to "true", ignoring case; Boolean.getBoolean
     * gives false when the property is absent.
     */
    public static boolean isEnabled() {
        return Boolean.getBoolean("com.prilarex.cards.saveTemplatesEnabled");
    }

    public SaveTemplateAction(SandboxGame game, Map<String, List<String>> params) {
        // An absent or empty parameter falls back to the name kept in the game settings, which
        // execute stores on each named save, so a repeat save reuses the last name.
        String name = CardActions.getParam(params, "templateName", null);
        if (Strings.isNullOrEmpty(name)) {
            name = (String) game.getSetting("templateName");
        }
        // Boolean.valueOf accepts "true" in any case; any other value, or the "false" default,
        // leaves this as a real save.
        cancel = Boolean.valueOf(
                CardActions.getParam(params, "cancel", Boolean.FALSE.toString()));
        this.templateName = name;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        // Kept so call can reach the game while the save stream is written; a game that is not a
        // SandboxGame fails this cast.
        sandbox = (SandboxGame) game;
        if (cancel) {
            sandbox.setState(new PlayState());
        } else {
            // Null and empty names both lead to the prompt; the early return skips the switch back
            // to play, so the prompt state stays active.
            if (Strings.isNullOrEmpty(templateName)) {
                try {
                    sandbox.setState(new PromptForTemplateNameState("Unnamed Template"));
                    return new ActionResponse(PromptForTemplateNameState.MESSAGE_ID_TEMPLATE_NAME_PROMPT);
                } catch (OperationRejectedException e) {
                    // Turns a rejected state change into an unchecked exception instead of passing
                    // OperationRejectedException on.
                    throw new RuntimeException("Unexpected operation rejection.");
                }
            } else {
                // Stored first so later Save actions built without a name pick this one up through
                // the constructor fallback.
                sandbox.putSetting("templateName", templateName);
                // Player limits are read as Integer settings, and this action is handed over as
                // the callback that fills the stream.
                game.getContext().openSaveTemplateForWrite(templateName,
                        (Integer) sandbox.getSetting("min_players"),
                        (Integer) sandbox.getSetting("max_players"),
                        this);
                sandbox.setState(new PlayState());
            }
        }

        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public void call(OutputStream stream) throws IOException {
        // XmlBindException is wrapped so the callback only ever throws IOException; both kinds of
        // failure are logged and announced to the table before being rethrown.
        try {
            sandbox.saveTemplate(stream);
        } catch (XmlBindException ex) {
            Logger.getLogger(SaveTemplateAction.class.getName()).log(Level.WARNING, "Unable to bind XML provider", ex);
            sandbox.broadcastMessage("Unable to save game.");
            throw new IOException("Unable to save game.", ex);
        } catch (IOException ex) {
            Logger.getLogger(SaveTemplateAction.class.getName()).log(Level.WARNING, "IOException while saving sandbox template.", ex);
            sandbox.broadcastMessage("Unable to save game.");
            throw ex;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Holds the game while the owner chooses a name: only the owner sees the Save action and the
     * prompt message, and a Save request from the owner becomes a new SaveTemplateAction built
     * from that request's parameters.
     */
    private static class PromptForTemplateNameState extends SandboxGameState implements GameMessageProvider {
        private static final long serialVersionUID = 1L;
        private static final UUID MESSAGE_ID_TEMPLATE_NAME_PROMPT = UUID.fromString("57d81ede-3a4a-40a5-9fa7-cb5f74114efe");
        /**
         * Set in enter; the action, message and createAction methods read it, so they need the
         * state to have been entered.
         */
        private transient SandboxGame game;
        private final String defaultTemplateName;

        @Override
        protected void enter(SandboxGame game) throws OperationRejectedException {
            super.enter(game);
            this.game = game;
        }

        public PromptForTemplateNameState(String defaultTemplateName) {
            this.defaultTemplateName = defaultTemplateName;
        }

        @Override
        public List<? extends CardActionInfo> getActions(Player player) {
            return player != null && game.getContext().getOwnerId().equals(player.getId()) ? Collections.singletonList(SandboxGame.ACTION_SAVE_TEMPLATE) : Collections.EMPTY_LIST;
        }

        @Override
        public String getWhatNext(Player player) {
            return null;
        }

        @Override
        public GameMessageDTO getMessage(UUID messageId, Player player, boolean mediaTypeHtml) {
            GameMessageDTO messageDTO = new GameMessageDTO();
            // The id is fixed whatever messageId is asked for, so every request yields the same
            // prompt, with the default name passed to the form under the key "name".
            messageDTO.setId(MESSAGE_ID_TEMPLATE_NAME_PROMPT);

            messageDTO.jspRedirect(GameMessageProviders.redirectUriFromMessage("sandbox/SaveTemplate.jsp"),
                ImmutableMap.of("name", defaultTemplateName));
            return messageDTO;
        }

        @Override
        public List<UUID> getMessages(Player player) {
            return player != null && player.getId().equals(game.getContext().getOwnerId()) ? ImmutableList.of(MESSAGE_ID_TEMPLATE_NAME_PROMPT) : Collections.emptyList();
        }

        @Override
        public void performMessageAction(UUID playerId, UUID messageId, Map<String, String[]> parameters) throws OperationRejectedException {

        }

        @Override
        public CardAction createAction(Player player, Map<String, List<String>> params) {

            // A Save from the owner returns early; any other name, or a player who is not the
            // owner, reaches the exception below.
            switch (CardActions.getName(params)) {
                case SaveTemplateAction.NAME:
                    if (player.getId().equals(game.getContext().getOwnerId())) {
                        return new SaveTemplateAction(game, params);
                    }
            }
            throw new IllegalArgumentException();
        }
    }
}
