/*
 * Converts media-type header text such as "text/html; charset=utf-8" to a MediaType and back for
 * JAX-RS's header delegate hook. fromString splits on the first slash, then on each semicolon into
 * name=value pairs; toString joins them again.
 */
package com.prilarex.android.jaxrs;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.RuntimeDelegate;

public class MediaTypeHeaderDelegate implements RuntimeDelegate.HeaderDelegate<MediaType>
{
    @Override
    public MediaType fromString(String value)
    {
        // Text without a slash gives index -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int index = value.indexOf("/");
        String type = value.substring(0, index).trim();
        String rest = value.substring(index + 1);
        // Worked case: "text/html; charset=utf-8; q=0.5" gives type text, subtype html and
        // parameters charset=utf-8 and q=0.5.
        index = rest.indexOf(";");

        String subtype;

        if (index != -1)
            subtype = rest.substring(0, index);
        else
            subtype = rest;

        Map<String, String> parameters = new HashMap<>();
        if (index != -1)
        {
            String remaining = rest.substring(index + 1);
            do
            {
                index = remaining.indexOf(";");
                String parameterString;
                if (index != -1)
                    parameterString = remaining.substring(0, index);
                else
                    parameterString = remaining;
                // A parameter with no "=", including the empty one after a trailing semicolon,
                // gives a one-element array and nvPair[1] throws; in "a=b=c" only "b" is kept.
                String[] nvPair = parameterString.split("=");
                parameters.put(nvPair[0].trim(), nvPair[1].trim());
                if (index != -1)
                    remaining = remaining.substring(index + 1);
                else
                    remaining = "";
            }
            while (!remaining.isEmpty());
        }
        return new MediaType(type.trim(), subtype.trim(), parameters);
    }

    @Override
    public String toString(MediaType value)
    {
        // Parameters follow the map's iteration order and are joined as "; name=value" with no
        // quoting.
        String mediaType = value.getType() + "/" + value.getSubtype();
        if (!value.getParameters().isEmpty())
        {
            for (Map.Entry<String, String> entry : value.getParameters().entrySet())
            {
                mediaType += "; ";
                mediaType += entry.getKey() + "=" + entry.getValue();
            }
        }
        return mediaType;
    }
}
