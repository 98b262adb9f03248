/*
 * Lists the PNG icon assets found under "/icons" as XML. Finding and listing the assets is left to
 * AbstractAssetService, with arbitrary ordering. createDTO turns each asset's properties and name
 * into an AssetInfo.
 */
package com.prilarex.cards.server;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.prilarex.cards.rest.api.AssetDTO;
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

@Path("icons")
@Produces({MediaType.APPLICATION_XML})
public class IconService extends AbstractAssetService<AbstractAssetService.AssetInfo> {
    public IconService(@Context ServletContext context) {
        super(ServiceRegistry.get(), "/icons", context, Ordering.<AssetInfo>arbitrary());
    }

    @Override
    public AssetInfo createDTO(Properties props, String name) {
        AssetInfo dto = new AssetInfo();
        dto.setName(name);
        // Integer.parseInt throws NumberFormatException when the entityTag property is missing or
        // not a decimal integer.
        dto.entityTag = Integer.parseInt(props.getProperty("entityTag"));
        return dto;
    }

    @Override
    protected Map<MediaType, String> getSupportedMediaTypesAndExtensions() {
        return ImmutableMap.of(MediaType.valueOf("image/png"), ".png");
    }

    @GET
    public List<AssetDTO> getAssetDTOs(@Context HttpServletResponse response) {
        // The cast through the raw List changes only the static type; the elements are the same
        // objects and are not converted.
        return (List<AssetDTO>) (List) super.getAssets(response);
    }
}
