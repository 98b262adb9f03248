/*
 * Streams a zip archive of the servlet resources listed under pathPrefix/resourceName. The
 * resource paths are captured once, in the constructor. write then copies each resource into its
 * own entry, named relative to that directory.
 */
package com.prilarex.cards.server;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

class ZipStreamingOutput implements StreamingOutput
{
    private static final int BUFSZ = 4096;
    private final String pathPrefix;
    private final Set<String> resourcePaths;
    private final ServletContextResourceProvider servletContext;
    private final String resourceName;

    public ZipStreamingOutput(String pathPrefix, ServletContextResourceProvider servletContext, String resourceName)
    {
        this.pathPrefix = pathPrefix;
        // The paths are snapshotted at construction time, so resources added later are not
        // included in the archive.
        resourcePaths = Sets.newHashSet(servletContext.getResourcePaths(pathPrefix + "/" + resourceName));
        this.servletContext = servletContext;
        this.resourceName = resourceName;
    }

    public void write(OutputStream output) throws IOException, WebApplicationException
    {
        ZipOutputStream zos = new ZipOutputStream(output);
        try
        {
            String prefix = pathPrefix + "/" + resourceName + "/";
            for(String path : resourcePaths)
            {
                // For example, pathPrefix "/decks", resourceName "red" and path "/decks/red/a.png"
                // give the prefix "/decks/red/" and the entry name "a.png".
                ZipEntry ze = new ZipEntry(path.substring(prefix.length()));
                zos.putNextEntry(ze);
                try (InputStream is = servletContext.getResourceAsStream(path))
                {
                    byte[] buffer = new byte[BUFSZ];
                    // read returns -1 at end of stream, which ends the copy loop.
                    for(int bytesRead; (bytesRead = is.read(buffer)) > 0; )
                        zos.write(buffer, 0, bytesRead);
                }
                finally
                {
                    // Closing the entry in finally ends it even when copying the resource fails.
                    zos.closeEntry();
                }
            }
        }
        finally
        {
            // Closing the zip stream writes the archive's central directory and also closes the
            // underlying output stream.
            zos.close();
        }
    }
}
