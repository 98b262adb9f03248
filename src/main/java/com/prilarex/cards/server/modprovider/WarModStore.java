/*
 * Supplies mod names and mod files for a deployed web application. Names are read once when the
 * store is built and kept as an immutable list. Files are read through the servlet context, and
 * each mod's folder sits under /WEB-INF/mods.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

/**
 * A ModStore which reads the mod list from a WarModStore.properties file on the classpath, and modules are found in the
 * web application's /WEB-INF/mods directory.
 */
public class WarModStore extends AbstractModStore
{
    private final ClassLoader classLoader;
    private final ServletContext context;
    private final List<String> modNames;

    WarModStore(ClassLoader classLoader, ServletContext context) throws IOException
    {
        this.classLoader = classLoader;
        this.context = context;
        // Reads names once at construction, so later edits to the properties file are not seen.
        modNames = modNames(classLoader);
    }

    static List<String> modNames(ClassLoader classLoader) throws IOException
    {
        Properties props = new Properties();
        // The properties resource and its mods key must exist; otherwise loading or tokenizing
        // throws instead of yielding an empty list.
        InputStream is = classLoader.getResourceAsStream("com/prilarex/cards/server/modprovider/WarModStore.properties");
        try {
            props.load(is);
        } finally {
            // The finally block closes the stream even when load fails.
            Closeables.closeQuietly(is);
        }
        // The mods value splits on whitespace: "chess poker\nhearts" gives [chess, poker, hearts].
        // The filter turns the tokenizer's Object elements into Strings.
        return ImmutableList.copyOf(Iterables.filter(Collections.list(new StringTokenizer(props.getProperty("mods"))), String.class));
    }

    @Override
    public Iterable<String> getMods()
    {
        return modNames;
    }

    @Override
    public InputStream getInputStream(String path)
    {
        // Paths are read from the web application root, and a missing resource gives null.
        return context.getResourceAsStream(path);
    }

    @Override
    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    @Override
    protected String moduleDir(String modName)
    {
        // For example, "chess" maps to "/WEB-INF/mods/chess".
        return "/WEB-INF/mods/"+modName;
    }
}
