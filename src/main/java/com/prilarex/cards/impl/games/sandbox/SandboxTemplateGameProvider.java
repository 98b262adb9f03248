/*
 * Game provider that builds a sandbox game from stored template bytes. createGame passes the bytes
 * to SandboxGame.createFromTemplate and clears them after a successful creation. Load failures are
 * logged at WARNING and rethrown as a RuntimeException that keeps the cause. Player limits come
 * from the constructor unchecked, and the descriptor URI embeds the escaped template name.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.google.common.net.UrlEscapers;
import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.impl.games.AbstractGameProvider;
import com.prilarex.xml.bind.api.XmlBindException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

public class SandboxTemplateGameProvider extends AbstractGameProvider implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String templateName;
    private final int maxPlayers;
    private byte[] data;
    private final int minPlayers;

    public SandboxTemplateGameProvider(UUID templateOwner, String templateName, int minPlayers, int maxPlayers, byte[] data) {
        this.templateName = templateName;
        this.maxPlayers = maxPlayers;
        this.data = data;
        this.minPlayers = minPlayers;
    }

    @Override
    public String getName() {
        return templateName;
    }

    @Override
    public Game createGame(GameContext context) {
        try {
            SandboxGame game = SandboxGame.createFromTemplate(this, context, new ByteArrayInputStream(data));
            // The bytes are cleared only after success, so after an exception they are still
            // present.
            data = null;
            return game;
        } catch (XmlBindException | IOException | ParserConfigurationException | ClassNotFoundException e) {
            Logger.getLogger(SandboxTemplateGameProvider.class.getName()).log(Level.WARNING, "Unable to load game from template", e);
            throw new RuntimeException("Unable to instantiate template game.", e);
        }
    }

    @Override
    public int getMinPlayers() {
        return minPlayers;
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }

    @Override
    public int getSupportedFeatures() {
        return SandboxGameProvider.getTemplateSupportedFeatures();
    }

    @Override
    public URI getDescriptorUri() {
        // Form-parameter escaping turns a space into a plus sign, so My Game becomes My+Game.
        String escapedName = UrlEscapers.urlFormParameterEscaper().escape(getName());
        return GameMessageProviders.redirectUriFromMessage("/jsp/sandboxtemplate/Objective.jsp?templateName=" + escapedName);
    }

    @Override
    public DeckSpecification getDeckSpecification() {
        // Returns a fresh default specification on each call.
        return new DeckSpecification();
    }
}
