/*
 * Registers itself in the service registry as the CardBackStoreProvider during servlet init, then
 * hands out per-licensee CardBackStore views. Each view is backed by a CardBackService built on
 * the servlet context captured in init. The servlet answers no requests of its own, and
 * newCardBackStore depends on init having stored the registry and servlet context.
 */
package com.prilarex.cards.server;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.prilarex.cards.assets.cardbacks.CardBackStore;
import com.prilarex.cards.rest.api.AssetDTO;
import com.prilarex.cards.rest.api.CardBackAssetDTO;
import com.prilarex.cards.server.activation.ActivationStore;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CardBackStoreProviderServlet extends GenericServlet implements CardBackStoreProvider {
    private static final long serialVersionUID = 1L;
    private ServiceRegistry serviceRegistry;
    private ServletContext servletContext;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        serviceRegistry = ServiceRegistry.get();
        // Other components reach this provider only through the registry, so nothing can use it
        // until the servlet has been initialized.
        serviceRegistry.registerService(CardBackStoreProvider.class, this);
        servletContext = config.getServletContext();
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {

    }

    @Override
    public CardBackStore newCardBackStore(String licenseeId) {
        CardServer.userHasSkuFeature(licenseeId);

        // todo - this should not be a CardBackService.  Create a separate implementation of CardBackStore.
        CardBackService service = new CardBackService(servletContext);
        // Each call builds a new CardBackService and returns a store that closes over it and the
        // licensee id.
        return new CardBackStore() {
            @Override
            public List<? extends AssetDTO> getCardBacks(String formFactor) {
                // The ActivationStore is looked up on every call, so licence filtering follows
                // whatever is registered at that moment.
                ActivationStore activationStore = serviceRegistry.getService(ActivationStore.class);
                List<? extends AssetDTO> list;
                // A non-empty form factor gives card backs matching it, licence-filtered only when
                // an ActivationStore exists. A null or empty form factor returns the service's
                // full asset list with neither filter.
                if (!Strings.isNullOrEmpty(formFactor)) {
                    list = new ArrayList<CardBackAssetDTO>();

                    Iterable<CardBackInfo> cardBackAssets = Iterables.filter(service.getAssets(), CardBackInfo.class);
                    if (activationStore != null) {
                        cardBackAssets = Iterables.filter(cardBackAssets, CardServer.userHasSkuFeature(licenseeId));
                    }

                    for (CardBackAssetDTO cardBack : cardBackAssets) {
                        // Calling equals on the argument means a card back with a null form factor
                        // is simply skipped.
                        if (formFactor.equals(cardBack.getFormFactor())) {
                            ((List) list).add(cardBack);
                        }
                    }
                } else {
                    list = service.getAssets();
                }
                return list;
            }
        };
    }
}
