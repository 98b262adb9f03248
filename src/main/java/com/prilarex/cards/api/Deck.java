/*
 * Contract for a deck: it lists its cards, builds Packs of one or more copies, supplies a default
 * sort order, and names its form factor and default card back. Interface fields are implicitly
 * static and final; FORM_FACTOR_BRIDGE_SQUARE_CORNERS works out to "bridge_square_corners".
 */
package com.prilarex.cards.api;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.prilarex.utils.name.HasName;

import java.util.Comparator;
import java.util.Map;

public interface Deck<T extends Card> extends RequiresSkuFeature, HasName {
    public static final String FORM_FACTOR_SUFFIX_SQUARE_CORNERS = "_square_corners";
    public String FORM_FACTOR_BRIDGE = "bridge";
    public String FORM_FACTOR_BRIDGE_SQUARE_CORNERS = FORM_FACTOR_BRIDGE + FORM_FACTOR_SUFFIX_SQUARE_CORNERS;
    public String FORM_FACTOR_POKER = "poker";
    public String FORM_FACTOR_DEFAULT = "default";
    /**
     * Default card back keyed by form factor; only the default and bridge form factors have
     * entries, so get returns null for any other key.
     */
    public Map<String,String> CARD_BACK_DEFAULTS = ImmutableMap.of(FORM_FACTOR_DEFAULT, "triangles",
            FORM_FACTOR_BRIDGE, "baraja_espanol");


    /**
     * The assert runs only with assertions enabled; without them a null deck fails with
     * NullPointerException on the call.
     */
    public static final Function<Deck, DeckSpecification> getSpecification = new Function<Deck, DeckSpecification>() {
        @Override
        public DeckSpecification apply(Deck input) {
            assert input != null;
            return input.getSpecification();
        }
    };
    public String getDefaultCardBack();

    public Iterable<T> getCards();
    /**
     * nDecks copies of the cards spec allows; sortOrder gives the sort order for the pack.
     */
    public <U extends T> Pack<U> createPack(int nDecks, DeckSpecification spec, Comparator<? super U> sortOrder);
    public Comparator<? super T> getDefaultSortOrder();
    public String getFormFactor();
    public DeckSpecification getSpecification();

}
