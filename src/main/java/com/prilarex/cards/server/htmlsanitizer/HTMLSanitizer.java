/*
 * Builds an OWASP HTML sanitizer policy for game and mod content. Beyond a fixed set of elements
 * plus id, class and styling, it passes link targets, image sources and form actions only when
 * they meet two checks. The first is the ONSITE_URL character pattern, and the second is a path
 * test built from the game id, the mod name or the base URI. Post-only forms with hidden inputs
 * are kept.
 */
package com.prilarex.cards.server.htmlsanitizer;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

public class HTMLSanitizer
{
    // things we let into href, src and action attributes
    private static final Pattern ONSITE_URL =
            Pattern.compile("(?:[\\p{L}\\p{N}\\.\\#@\\$%\\+&;\\-_~,\\?=/!]+|\\#(\\w)+)");

    /**
     * Normalization collapses dot segments first, so "/jsp/../admin" becomes "/admin" and is
     * refused. Without a game id, only /jsp/ and the mod's lp pages pass; with one, the game's
     * messages, objective and whatNext paths pass too. Input that does not parse is refused.
     */
    private static Predicate<String> isStaticOrSanitizedHtml(final UUID gameId, final String modName)
    {
        return new Predicate<String>()
        {
            @Override
            public boolean apply(String input)
            {
                boolean allowed = false;
                if (input != null)
                {
                    try
                    {
                        URI uri = new URI(input).normalize();
                        String path = uri.getPath();
                        // getPath is null for opaque URIs such as "mailto:x"; those, and URIs naming
                        // a scheme or host, are rejected.
                        if (path == null || uri.getScheme() != null || uri.getRawAuthority() != null)
                        {
                            return false;
                        }
                        if (path.startsWith("/jsp/") || path.startsWith("/cards-server/mods/" + modName + "/lp/"))
                        {
                            allowed = true;
                        }
                        else if (gameId != null)
                        {
                            if (path.startsWith("/cards-server/games/" + gameId.toString() + "/messages/") ||
                                    path.startsWith("/cards-server/games/" + gameId.toString() + "/objective") ||
                                    path.startsWith("/cards-server/games/" + gameId.toString() + "/whatNext"))
                            {
                                allowed = true;
                            }

                        }
                    }
                    catch (URISyntaxException e)
                    {
                    }
                }
                return allowed;
            }
        };
    }

    /**
     * Only the normalized path is tested, against /icons/ and the mod's static/images folder;
     * input that fails to parse as a URI is refused.
     */
    private static Predicate<String> isStaticOrValidatedImage(final UUID gameId, final String modName)
    {
        return new Predicate<String>()
        {
            @Override
            public boolean apply(String input)
            {
                boolean allowed = false;
                try
                {
                    String path = new URI(input).normalize().getPath();
                    if (path != null && (path.startsWith("/icons/") || path.startsWith("/cards-server/mods/" + modName + "/static/images/")))
                    {
                        allowed = true;
                    }
                }
                catch (URISyntaxException e)
                {
                }
                return allowed;
            }
        };
    }

    private static Predicate<String> isFormPostTarget(final UUID gameId, final URI baseUri)
    {
        return new Predicate<String>()
        {
            @Override
            public boolean apply(String input)
            {
                try
                {
                    if (gameId != null)
                    {
                        URI resolved = baseUri.resolve(new URI(input)).normalize();
                        String path = resolved.getPath();
                        return Objects.equals(resolved.getScheme(), baseUri.getScheme()) &&
                                Objects.equals(resolved.getRawAuthority(), baseUri.getRawAuthority()) &&
                                path.startsWith("/cards-server/games/" + gameId + "/");
                    }
                }
                catch (URISyntaxException e)
                {
                }

                return false;
            }
        };
    }

    public static PolicyFactory createPolicyFactory(UUID gameId, URI baseUri, String modName)
    {
        // Predicates.contains uses Matcher.find, so a value passes when any part of it matches
        // ONSITE_URL; the path predicates do the narrowing.
        Predicate<CharSequence> isOnsiteUrl = Predicates.contains(ONSITE_URL);
        // Attribute rules are scoped: href only on a, src only on img, method only as "post" and
        // action only on form, and type only as "hidden" on input. The name and value attributes
        // on input are not filtered.
        return new HtmlPolicyBuilder()
                .allowAttributes("id").globally()
                .allowAttributes("class").globally()
                .allowAttributes("href").matching(Predicates.and(isOnsiteUrl, isStaticOrSanitizedHtml(gameId, modName))).onElements("a")
                .allowStyling()
                .allowCommonBlockElements()
                .allowElements("a", "i", "b", "br", "dl", "dd", "dt", "span", "em", "b", "img", "pre", "img", "table", "th", "tr", "td",
                        "form", "button", "input")
                .allowAttributes("src").matching(Predicates.and(isOnsiteUrl, isStaticOrValidatedImage(gameId, modName))).onElements("img")
                .allowAttributes("method").matching(Predicates.equalTo("post")).onElements("form")
                .allowAttributes("action").matching(Predicates.and(isOnsiteUrl, isFormPostTarget(gameId, baseUri))).onElements("form")
                .allowAttributes("type").matching(Predicates.equalTo("hidden")).onElements("input")
                .allowAttributes("name", "value").onElements("input")
                .toFactory();
    }
}
