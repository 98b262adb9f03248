/*
 * Stores game templates as byte data keyed by owner UUID and template name. Metadata, namely name,
 * owner and player range, can be listed separately from the data.
 */
package com.prilarex.cards.server;

import java.io.IOException;
import java.util.UUID;

public interface GameTemplateStore {
    public class TemplateInfo {
        public String name;
        public UUID owner;
        public int minPlayers;
        public int maxPlayers;
    }

    TemplateInfo getTemplate(UUID owner, String templateName) throws IOException;

    /**
     * Gets a list of template information (but not the data itself)
     */
    Iterable<TemplateInfo> getTemplates();
    byte[] loadTemplate(UUID owner, String templateName);

    boolean removeTemplate(UUID owner, String templateName);
    void saveTemplate(UUID ownerId, String ownerDisplayName, String templateName, int minPlayers, int maxPlayers, byte[] data);
}
