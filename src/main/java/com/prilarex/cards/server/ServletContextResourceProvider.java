/*
 * Reads web application resources through the ServletContext, putting a fixed prefix in front of
 * every requested path and removing it again from listed paths, so callers work with paths
 * relative to that prefix.
 */
package com.prilarex.cards.server;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.InputStream;

import javax.servlet.ServletContext;

public class ServletContextResourceProvider implements ResourceProvider
{
    private final String servletContextPrefix;
    private final ServletContext context;

    ServletContextResourceProvider(ServletContext context)
    {
        this(context, "");
    }
    
    ServletContextResourceProvider(ServletContext context, String prefix)
    {
        this.servletContextPrefix = prefix;
        this.context = context;
    }
    
    @Override
    public InputStream getResourceAsStream(String resourcePath)
    {
        return context.getResourceAsStream(servletContextPrefix + resourcePath);
    }
    
    public Iterable<String> getResourcePaths(String path)
    {
        // Returns a lazy view whose paths are converted each time it is iterated.
        return Iterables.transform(context.getResourcePaths(servletContextPrefix + path),
            new Function<String, String>()
            {
                @Override
                public String apply(String f)
                {
                    // Each listed path is expected to start with the prefix: with prefix /assets,
                    // /assets/decks/a.png becomes /decks/a.png.
                    return f.substring(servletContextPrefix.length());
                }
            });
    }

}
