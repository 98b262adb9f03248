/*
 * Serves the game-object asset list under /objects and also acts as a GameObjectStore: the
 * constructor registers the new instance with the global service registry. createDTO builds each
 * asset's DTO from its Properties and stores those Properties by name. getGameObjectProperties
 * then returns them by name, and getGameObject searches the base class's asset list.
 */
package com.prilarex.cards.server;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.prilarex.cards.assets.gameobjects.GameObjectStore;
import com.prilarex.cards.rest.api.AssetDTO;
import com.prilarex.utils.Comparators;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("objects")
@Produces(MediaType.APPLICATION_XML)
public class GameObjectService extends AbstractAssetService<AbstractAssetService.AssetInfo> implements GameObjectStore {
    /**
     * Created lazily and filled only by createDTO, so a name whose DTO has not been built yet
     * looks up as null.
     */
    private Map<String, Properties> gameObjectProps;

    public GameObjectService(@Context ServletContext context) {
        super(ServiceRegistry.get(), "/objects", context, Comparators.of(Names.getName));
        ServiceRegistry.get().registerService(GameObjectStore.class, this);
    }

    @Override
    public AssetDTO getGameObject(String name) {
        // Iterables.find throws NoSuchElementException when no asset has the given name; it does
        // not return null.
        return Iterables.find(getAssets(), Names.withName(name));
    }

    @Override
    public Properties getGameObjectProperties(String name) {
        return getGameObjectProperties().get(name);
    }

    private Map<String,Properties> getGameObjectProperties() {
        if (gameObjectProps == null) {
            gameObjectProps = Maps.newHashMap();
        }
        return gameObjectProps;
    }

    @Override
    public AssetInfo createDTO(Properties props, final String name) {
        AssetInfo dto = new AssetInfo();
        dto.setName(name);
        dto.setLabel(props.getProperty("label"));
        // entityTag must be an integer property. If it is missing or non-numeric, parseInt throws
        // NumberFormatException before the Properties are recorded.
        dto.entityTag = Integer.parseInt(props.getProperty("entityTag"));
        getGameObjectProperties().put(name, props);
        return dto;
    }

    @GET
    public List<AssetDTO> getAssetDTOs(@Context HttpServletResponse response) {
        return (List<AssetDTO>) (List) super.getAssets(response);
    }
}
