/*
 * Servlet front for deck lookups. On init it registers itself in the service registry as the
 * DeckProvider and builds a DLCDeckProviderImpl, and every DeckProvider method delegates to that
 * object. The service method is empty, so the servlet answers no requests itself. It also maps a
 * deck name, image name and density to an Android drawable resource name.
 */
package com.prilarex.cards.app.dlc;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.app.util.ScreenUtils;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.utils.Version;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Proxies calls to {@link DeckProvider} to {@link DLCDeckProviderImpl}.
 */
public class DLCDeckProvider extends GenericServlet implements DeckProvider {
    private static final long serialVersionUID = 1l;
    /**
     * Transient and assigned only in init, so the delegating methods rely on init having run
     * first.
     */
    private transient DeckProvider impl;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        ServiceRegistry.get().registerService(DeckProvider.class, this);
        try {
            impl = new DLCDeckProviderImpl();
        } catch (MalformedURLException mue) {
            // A malformed asset URL in the impl constructor makes servlet init fail with a
            // ServletException.
            throw new ServletException(mue);
        }
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
    }

    @Override
    public Deck<Card> getDeck(String deckName) {
        return impl.getDeck(deckName);
    }

    @Override
    public DeckMetadata getMetadata(String deckName) {
        return impl.getMetadata(deckName);
    }

    @Override
    public Iterable<Deck<Card>> getAvailableDecks(Version maxVersion) {
        return impl.getAvailableDecks(maxVersion);
    }

    @Override
    public AssetData getImage(String deckName, String cardName, int maxSize) throws IOException {
        return impl.getImage(deckName, cardName, maxSize);
    }

    @Override
    public AssetData getThumbnail(String deckName, int maxSize) throws IOException {
        return impl.getThumbnail(deckName, maxSize);
    }

    /**
     * Joins an optional deck prefix, the image name and the density suffix from
     * ScreenUtils.suffixMap for the given dpi. For deck "classic" and image "thumbnail" the result
     * is "classic_thumbnail_" followed by that suffix.
     */
    public static String drawableResourceName(String deckName, String imageName, int dpi) {
        String deckPrefix;
        switch (deckName) {
            // Drawables of the standard deck carry no deck prefix, so its thumbnail name is
            // "thumbnail_" plus the suffix.
            case "standard54":
                deckPrefix = "";
                break;
            default:
                deckPrefix = deckName + "_";
                break;
        }
        String directory = deckPrefix + imageName + "_" + ScreenUtils.suffixMap.get(dpi);
        return directory;
    }
}
