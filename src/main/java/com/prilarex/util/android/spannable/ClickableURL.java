/*
 * Turns an HTML string, first passed through HtmlMangler.fixupHtml, into a Spannable whose links
 * call a supplied URLHandler with the parsed Uri. Each URLSpan found is replaced by a
 * ClickableSpan over the same range with the same flags.
 */
package com.prilarex.util.android.spannable;

import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

public class ClickableURL
{
    public static interface URLHandler
    {
        public void handle(Uri uri);
    }

    public static Spannable addURLHandler(String html, URLHandler handler)
    {
        Spanned spannedHtml = Html.fromHtml(HtmlMangler.fixupHtml(html));
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(spannedHtml);
        // The span array is fetched before the loop, so swapping spans inside the loop does not
        // disturb the iteration.
        URLSpan[] urls = strBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
        for (URLSpan urlSpan : urls)
        {
            makeLinkClickable(strBuilder, urlSpan, handler);
        }
        return strBuilder;
    }

    private static void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final URLHandler handler)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        // The URL is captured now because the span is removed below and the click runs later.
        final String url = span.getURL();
        ClickableSpan clickable = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                handler.handle(Uri.parse(url));
            }
        };
        // Reusing start, end and flags keeps the clickable range and span behaviour identical to
        // the original link.
        strBuilder.setSpan(clickable, start, end, flags);
        // and remove the old URLSpan
        strBuilder.removeSpan(span);
    }
}
