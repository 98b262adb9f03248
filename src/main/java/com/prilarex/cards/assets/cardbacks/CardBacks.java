/*
 * Declares one static method that takes a base URI and a float density and returns a URI.
 */
package com.prilarex.cards.assets.cardbacks;

import java.net.URI;

public class CardBacks {
    public static URI uriForDensity(URI baseUri, float density) {
        throw new UnsupportedOperationException();
    }
}
