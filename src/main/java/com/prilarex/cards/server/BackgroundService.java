/*
 * Serves the assets under "/backgrounds" as XML, building each BackgroundInfo from a label, an
 * entity tag and an optional pile colour. It sorts the name "beize" after all others. It also
 * registers itself as the BackgroundStore in the global registry, so other code reads the same
 * combined list.
 */
package com.prilarex.cards.server;

import com.prilarex.cards.assets.backgrounds.BackgroundStore;
import com.prilarex.cards.rest.api.BackgroundDTO;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("backgrounds")
@Produces(MediaType.APPLICATION_XML)
public class BackgroundService extends AbstractAssetService<BackgroundService.BackgroundInfo> implements BackgroundStore
{
    /**
     * Matches "#" followed by one or more hex digits, and must cover the whole property value.
     */
    private static final Pattern COLOUR_PATTERN = Pattern.compile("#([0-9a-fA-F]+)");

    public BackgroundService(@Context ServletContext context)
    {
        // Puts "beize" after every other name and orders the rest by String.compareTo, so
        // ["beize","c","a"] becomes ["a","c","beize"].
        super(ServiceRegistry.get(), "/backgrounds", context, new Comparator<BackgroundDTO>()
        {
            @Override
            public int compare(BackgroundDTO o1, BackgroundDTO o2)
            {
                boolean default1 = o1.getName().equals("beize");
                boolean default2 = o2.getName().equals("beize");
                return default1 != default2 ? (default1 ? 1 : -1) : o1.getName().compareTo(o2.getName());
            }
        });
        // Runs after super has loaded all built-in assets, so the store already holds them when it
        // becomes visible in the registry.
        ServiceRegistry.get().registerService(BackgroundStore.class, this);
    }

    @Override
    public List<BackgroundInfo> getBackgrounds()
    {
        return getAssets();
    }

    @Override
    public BackgroundInfo createDTO(Properties props, String name)
    {
        BackgroundInfo dto = new BackgroundInfo();
        dto.setName(name);
        dto.setLabel(props.getProperty("label"));
        dto.entityTag = Integer.parseInt(props.getProperty("entityTag"));
        String colourHashValue = props.getProperty("pileColour");
        Matcher m = COLOUR_PATTERN.matcher(colourHashValue);
        if (m.matches())
        {
            // Parses as a long and then casts, so eight hex digits above Integer.MAX_VALUE keep
            // their bits: "#FF336699" becomes the negative int 0xFF336699. A value that doesn't
            // match leaves the pile colour unset.
            dto.setPileColour((int) Long.parseLong(m.group(1), 16));
        }
        return dto;
    }

    @GET
    public List<BackgroundDTO> getAssetDTOs(@Context HttpServletResponse response)
    {
        // The raw cast retypes the list to the DTO type the endpoint declares; every element is a
        // BackgroundInfo, which extends BackgroundDTO.
        return (List<BackgroundDTO>) (List) super.getAssets(response);
    }

    static class BackgroundInfo extends BackgroundDTO implements HasEntityTag
    {
        int entityTag;

        @Override
        public int getEntityTag()
        {
            return entityTag;
        }
    }
}
