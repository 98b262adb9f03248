/*
 * Exposes decks stored under /WEB-INF/decks/ of the web application as a DeckProvider. As a
 * servlet, it takes its ServletContext in init, registers itself in the ServiceRegistry under
 * DeckProvider, and creates an AbstractDeckProvider subclass. Every DeckProvider method delegates
 * to that subclass, which only supplies resource access: it opens streams and lists paths through
 * the servlet context, relative to the decks folder.
 */
package com.prilarex.cards.server.decks;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Deck;
import com.prilarex.utils.Version;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class WarFolderDeckProvider extends GenericServlet implements DeckProvider
{
    private static final long serialVersionUID = 1L;
    /**
     * Both fields are set only in init, so delegating methods called before it find impl null;
     * being transient, they are not restored on deserialization.
     */
    private transient ServletContext context;
    private transient DeckProvider impl;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        this.context = config.getServletContext();

        // register self so that other components can make use of this service
        ServiceRegistry.get().registerService(DeckProvider.class, this);
        impl = new WarFolderDeckProviderImpl();
    }

    @Override
    public DeckProvider.DeckMetadata getMetadata(String deckId)
    {
        return impl.getMetadata(deckId);
    }

    @Override
    public Iterable<Deck<Card>> getAvailableDecks(Version requiredVersion)
    {
        return impl.getAvailableDecks(requiredVersion);
    }

    @Override
    public Deck<Card> getDeck(String name)
    {
        return impl.getDeck(name);
    }

    @Override
    public DeckProvider.AssetData getImage(String deckId, String assetId, int density) throws IOException {
        return impl.getImage(deckId, assetId, density);
    }

    @Override
    public DeckProvider.AssetData getThumbnail(String deckId, int density) throws IOException
    {
        return impl.getThumbnail(deckId, density);
    }

    /**
     * Requests routed to this servlet are ignored, and no output is written.
     */
    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
    }

    private class WarFolderDeckProviderImpl extends AbstractDeckProvider
    {
        @Override
        protected InputStream getResourceAsStream(String relativePath)
        {
            return context.getResourceAsStream("/WEB-INF/decks/" + relativePath);
        }

        @Override
        protected Collection<String> getResourcePaths(String relativePath)
        {
            Set<String> paths = new HashSet<>();
            // The container returns context-absolute paths, so the prefix is stripped. With
            // relativePath "classic/", "/WEB-INF/decks/classic/deck.xml" becomes
            // "classic/deck.xml", and directory entries keep their trailing slash.
            for (String prefixedPath : context.getResourcePaths("/WEB-INF/decks/" + relativePath)) {
                paths.add(prefixedPath.substring("/WEB-INF/decks/".length()));
            }
            return paths;
        }
    }
}
