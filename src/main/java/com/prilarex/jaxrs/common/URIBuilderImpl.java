/*
 * Implements part of the JAX-RS UriBuilder by keeping one java.net.URI and rebuilding it through
 * the multi-argument URI constructors whenever a component changes. Each setter therefore inherits
 * that constructor's quoting of illegal characters, and its URISyntaxException is rethrown as
 * IllegalArgumentException. One of the uri overloads has to run first, since the other mutators
 * read components from templateUri and would fail with NullPointerException on a null field.
 * Template variables are replaced in the path by resolveTemplate before build, which ignores its
 * arguments and returns the current URI. Class- and method-based paths, matrix parameters and
 * map-based building throw UnsupportedOperationException, as do the other unimplemented
 * operations.
 */
package com.prilarex.jaxrs.common;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriBuilderException;

public class URIBuilderImpl extends UriBuilder
{
    /**
     * The whole builder state; mutators replace it with a new immutable URI rather than editing
     * it.
     */
    private URI templateUri;

    @Override
    public UriBuilder clone()
    {
        // The clone shares the current URI reference. URI is immutable and mutators reassign the
        // field, so later changes to either builder do not reach the other.
        URIBuilderImpl clone = new URIBuilderImpl();
        clone.templateUri = templateUri;
        return clone;
    }

    @Override
    public UriBuilder uri(URI uri)
    {
        // Stored as given, with no validation; a null here leaves the other mutators unable to
        // work.
        this.templateUri = uri;
        return this;
    }

    @Override
    public UriBuilder uri(String uriTemplate)
    {
        String scheme = null;
        if (!uriTemplate.startsWith("/"))
        {
            // if the template is anything but a path, split off its scheme for URI construction
            int i = uriTemplate.indexOf(":");
            if (i == -1)
                throw new IllegalArgumentException("Scheme qualifier must be present for non-hierarchical URI");

            // Only the first colon separates the scheme, so a later port colon stays in the
            // scheme-specific part.
            scheme = uriTemplate.substring(0, i);
            uriTemplate = uriTemplate.substring(i+1);
        }
        try
        {
            // The last '#' starts the fragment, so any earlier '#' stays inside the
            // scheme-specific part.
            int i = uriTemplate.lastIndexOf("#");
            if (i == -1)
                return uri(new URI(scheme, uriTemplate, null));
            else
                return uri(new URI(scheme, uriTemplate.substring(0, i), uriTemplate.substring(i+1)));
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder scheme(String scheme)
    {
        try
        {
            // Keeps the scheme-specific part and fragment, so only the scheme changes;
            // getSchemeSpecificPart returns decoded text, which the constructor quotes again.
            templateUri = new URI(scheme, templateUri.getSchemeSpecificPart(), templateUri.getFragment());
            return this;
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder schemeSpecificPart(String ssp)
    {
        try
        {
            // Replaces everything between scheme and fragment, so any authority, path and query
            // set earlier are dropped in favour of ssp.
            templateUri = new URI(templateUri.getScheme(), ssp, templateUri.getFragment());
            return this;
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder userInfo(String ui)
    {
        try
        {
            // Passing null drops the user-info; the other components come from their decoded
            // getters and are quoted again by the constructor.
            templateUri = new URI(templateUri.getScheme(), ui, templateUri.getHost(), templateUri.getPort(), templateUri.getPath(), templateUri.getQuery(), templateUri.getFragment());
            return this;
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder host(String host)
    {
        try
        {
            templateUri = new URI(templateUri.getScheme(), templateUri.getUserInfo(), host, templateUri.getPort(), templateUri.getPath(), templateUri.getQuery(), templateUri.getFragment());
            return this;
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder port(int port)
    {
        try
        {
            // A port of -1 is the URI class's marker for no port, so port(-1) removes it.
            templateUri = new URI(templateUri.getScheme(), templateUri.getUserInfo(), templateUri.getHost(), port, templateUri.getPath(), templateUri.getQuery(), templateUri.getFragment());
            return this;
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder replacePath(String path)
    {
        try
        {
            templateUri = new URI(templateUri.getScheme(), templateUri.getUserInfo(), templateUri.getHost(), templateUri.getPort(), path, templateUri.getQuery(), templateUri.getFragment());
            return this;
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder path(String path)
    {
        // Saved before any rebuilding, because both the slash step and resolve leave the result
        // without the original query.
        String query = templateUri.getQuery();
        try
        {
            // Without a trailing slash, resolve would replace the last segment. For example, "/a/b"
            // resolving "c" gives "/a/c", but "/a/b/" gives "/a/b/c". The query is set aside, so
            // the slash goes on the path.
            if (!templateUri.getPath().endsWith("/") && !path.startsWith("/"))
                this.templateUri = new URI(templateUri.getScheme(), templateUri.getUserInfo(), templateUri.getHost(), templateUri.getPort(), templateUri.getPath() + "/", null, null);

            // The URI constructor percent-encodes the template characters and any other character
            // that a path cannot hold raw.
            // An absolute path such as "/x" replaces the whole existing path rather than appending to
            // it.
            templateUri = templateUri.resolve(new URI(null, null, path, null));
            templateUri = new URI(templateUri.getScheme(), templateUri.getUserInfo(), templateUri.getHost(), templateUri.getPort(), templateUri.getPath(), query, templateUri.getFragment());
            return this;
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder path(Class resource)
    {
        // Paths cannot be derived from annotated classes or methods here; callers have to pass
        // path strings to path(String).
        throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder path(Class resource, String method)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder path(Method method)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder segment(String... segments)
    {
        // Segments have to be joined by the caller and passed to path(String) instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder replaceMatrix(String matrix) {
        throw new UnsupportedOperationException("Matrix parameters are not supported.");
    }

    @Override
    public UriBuilder matrixParam(String name, Object... values) {
        throw new UnsupportedOperationException("Matrix parameters are not supported.");
    }

    @Override
    public UriBuilder replaceMatrixParam(String name, Object... values) {
        throw new UnsupportedOperationException("Matrix parameters are not supported.");
    }

    @Override
    public UriBuilder replaceQuery(String query)
    {
        try
        {
            // A null query removes the query; the string is taken as decoded text and quoted where
            // the constructor requires it.
            templateUri = new URI(templateUri.getScheme(), templateUri.getUserInfo(), templateUri.getHost(), templateUri.getPort(), templateUri.getPath(), query, templateUri.getFragment());
            return this;
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder queryParam(String name, Object... values)
    {
        // An empty values array passes this check but adds no parameter.
        if (name == null || values == null)
            throw new IllegalArgumentException();

        // Parameters are appended in order, joined by '&'; existing "x=0" with name "a" and values
        // 1 and 2 becomes "x=0&a=1&a=2".
        String queryPart = templateUri.getQuery();
        if (queryPart == null)
            queryPart = "";
        for (Object value: values)
        {
            if (!queryPart.isEmpty())
                queryPart += "&";
            // String.format renders a null element as the text "null".
            queryPart += String.format("%s=%s", name, value);
        }
        try
        {
            templateUri = new URI(templateUri.getScheme(), templateUri.getUserInfo(), templateUri.getHost(), templateUri.getPort(), templateUri.getPath(), queryPart, templateUri.getFragment());
            return this;
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder replaceQueryParam(String name, Object... values)
    {
        // Parameters cannot be replaced by name; replaceQuery overwrites the whole query instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder fragment(String fragment)
    {
        try
        {
            // A null fragment removes the fragment; the other components are carried over
            // unchanged.
            templateUri = new URI(templateUri.getScheme(), templateUri.getUserInfo(), templateUri.getHost(), templateUri.getPort(), templateUri.getPath(), templateUri.getQuery(), fragment);
            return this;
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder resolveTemplate(String name, Object value)
    {
        if (name == null || value == null)
            throw new IllegalArgumentException();

        // templates are only resolved within the path part of the URI
        String path = templateUri.getPath();
        // Replaces every occurrence of {name} in the path. Braces are matched because getPath
        // decodes the "%7B"/"%7D" that the URI constructor made of them in path(String).
        String newPath = path.replace("{" + name + "}", String.valueOf(value));
        try
        {
            // Query and fragment are kept. The new path is quoted again, so "/users/{id}" with id
            // 42 becomes "/users/42", a space in the value is percent-encoded, and a '/' in the
            // value adds path segments.
            templateUri = new URI(templateUri.getScheme(), templateUri.getUserInfo(), templateUri.getHost(), templateUri.getPort(), newPath, templateUri.getQuery(), templateUri.getFragment());
            return this;
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public UriBuilder resolveTemplate(String name, Object value, boolean encodeSlashInPath)
    {
        // Only resolveTemplate(String, Object) substitutes templates; this variant and the map and
        // encoded forms below throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder resolveTemplateFromEncoded(String name, Object value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder resolveTemplates(Map<String, Object> templateValues)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder resolveTemplates(Map<String, Object> templateValues, boolean encodeSlashInPath)
            throws IllegalArgumentException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder resolveTemplatesFromEncoded(Map<String, Object> templateValues)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI buildFromMap(Map<String, ?> values)
    {
        // Map-based and encoded builds are unavailable; call resolveTemplate for each name, then
        // build().
        throw new UnsupportedOperationException();
    }

    @Override
    public URI buildFromMap(Map<String, ?> values, boolean encodeSlashInPath)
            throws IllegalArgumentException, UriBuilderException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI buildFromEncodedMap(Map<String, ?> values)
            throws IllegalArgumentException, UriBuilderException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI build(Object... values)
            throws IllegalArgumentException, UriBuilderException
    {
        // The values are ignored and nothing is substituted here, so a {name} still in the path
        // comes back percent-encoded, as in "/users/%7Bid%7D". The same URI object is returned
        // until a mutator replaces it.
        return this.templateUri;
    }

    @Override
    public URI build(Object[] values, boolean encodeSlashInPath)
            throws IllegalArgumentException, UriBuilderException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI buildFromEncoded(Object... values)
            throws IllegalArgumentException, UriBuilderException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toTemplate()
    {
        throw new UnsupportedOperationException();
    }
}
