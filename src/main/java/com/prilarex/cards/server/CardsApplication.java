/*
 * Declares the JAX-RS resources: the CardServer instance as the only singleton, plus a fixed set
 * of service classes that the runtime instantiates itself, such as CardBackService with its
 * injected ServletContext.
 */
package com.prilarex.cards.server;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.core.Application;

public class CardsApplication extends Application {
    private static final Logger log = Logger.getLogger(CardsApplication.class.getName());
    private final Set<Object> singletons = Sets.newHashSet((Object) CardServer.get());
    private final Set<Class<?>> classes = Sets.newHashSet(
            ServerStatusService.class,
            GameService.class,
            PileService.class,
            UserService.class,
            CardBackService.class,
            BackgroundService.class,
            ActivationService.class,
            GameObjectService.class,
            SkuService.class,
            SkusService.class,
            IconService.class,
            DeckService.class,
            DecksService.class,
            LuaPagesService.class
    );

    public CardsApplication() {
        log.info("Starting application");
    }

    @Override
    public Set<Object> getSingletons() {
        return singletons;
    }

    @Override
    public Set<Class<?>> getClasses() {
        // The same mutable set is returned on every call.
        return classes;
    }
}
