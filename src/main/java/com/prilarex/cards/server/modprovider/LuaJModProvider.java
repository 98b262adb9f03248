/*
 * A servlet used for its lifecycle, not for requests. init gathers mod stores, first a WarModStore
 * over the servlet context and then each ModStore found by ServiceLoader on the context class
 * loader, and then registers this object as the ModProvider. getGameTypes pairs every mod name
 * with its store and asks that store to build a game provider. It must not be used before init has
 * set modStores.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class LuaJModProvider extends GenericServlet implements ModProvider {

    private static final long serialVersionUID = 1L;
    /**
     * Multimaps.index keys each mod name by the same store, so entries() yields one (store, mod
     * name) pair per mod. For example, store S with mods "a" and "b" gives (S, "a") and (S, "b").
     * The mod names must be non-null, because Guava's immutable multimaps reject nulls.
     */
    private static final Function<ModStore, Iterable<Map.Entry<ModStore, String>>> mapMods = new Function<ModStore, Iterable<Map.Entry<ModStore, String>>>() {
        @Override
        public Iterable<Map.Entry<ModStore, String>> apply(final ModStore ms) {

            Multimap<ModStore, String> storeMap = Multimaps.index(ms.getMods(), Functions.constant(ms));
            return storeMap.entries();
        }
    };
    /**
     * Not serialized with the servlet, and rebuilt by init.
     */
    private transient List<ModStore> modStores;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        ImmutableList.Builder<ModStore> builder = ImmutableList.builder();
        try {
            builder.add(new WarModStore(config.getServletContext().getClassLoader(), config.getServletContext()));
        } catch (IOException ex) {
            // A store that can't be read aborts servlet start-up rather than running with no mods.
            throw new ServletException("Unable to load mods", ex);
        }
        builder.addAll(ServiceLoader.load(ModStore.class, config.getServletContext().getClassLoader()));
        modStores = builder.build();
        // Registration comes last, so lookups through the registry only find this provider once
        // modStores is set.
        ServiceRegistry.get().registerService(ModProvider.class, this);
    }

    @Override
    public Iterable<LuaJGameProvider> getGameTypes() {
        // A lazy view: mods are listed again and providers built afresh on every iteration. A
        // mod that a store can't build a provider for is left out.
        return Iterables.filter(Iterables.transform(Iterables.concat(Iterables.transform(modStores, mapMods)),
                new Function<Map.Entry<ModStore, String>, LuaJGameProvider>() {
                    @Override
                    public LuaJGameProvider apply(final Map.Entry<ModStore, String> entry) {
                        // Every provider a store creates must be a LuaJGameProvider, or this cast
                        // throws. An absent Optional becomes null and is filtered out.
                        return (LuaJGameProvider) entry.getKey().createGameProvider(entry.getValue()).orNull();
                    }
                }), Predicates.notNull());
    }

    /**
     * Requests get no content.
     */
    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
    }

}
