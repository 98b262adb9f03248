/*
 * Prepares HTML for Html.fromHtml by turning list markup into plain bulleted lines.
 */
package com.prilarex.util.android.spannable;

/**
 * Rewrites HTML into the subset that {@link android.text.Html#fromHtml(String)} lays out, which
 * has no list items: each item becomes a bulleted line.
 */
public class HtmlMangler {
    /**
     * For example "&lt;ul&gt;&lt;li&gt;a&lt;/li&gt;&lt;li&gt;b&lt;/li&gt;&lt;/ul&gt;" becomes
     * "&amp;#8226; a&lt;br/&gt;&amp;#8226; b&lt;br/&gt;". A null message gives "".
     */
    public static String fixupHtml(String html) {
        if (html == null) {
            return "";
        }
        // Matching needs whitespace or '>' after the tag name, so <u> and <link> stay untouched;
        // tags with attributes and in any letter case are matched.
        return html.replaceAll("(?i)</?(ul|ol)(\\s[^>]*)?>", "")
                .replaceAll("(?i)<li(\\s[^>]*)?>", "&#8226; ")
                .replaceAll("(?i)</li\\s*>", "<br/>");
    }
}
