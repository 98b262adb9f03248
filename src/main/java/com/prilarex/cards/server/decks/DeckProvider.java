/*
 * Declares the contract for serving decks and the metadata types shared by deck readers. It also
 * holds static helpers for qualified short names of the form type.shortName or
 * type.shortName.variant. SAXDeckHandler fills a DeckMetadata while parsing a deck description,
 * and its resourceMap links asset names to ResourceMetadata entries. newCard turns a qualified
 * short name into a PlayingCardImpl or a Joker, and qualifiedShortName(Card) goes the other way
 * for those two card kinds.
 */
package com.prilarex.cards.server.decks;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.Joker;
import com.prilarex.cards.api.Jokers;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.RequiresSkuFeature;
import com.prilarex.cards.api.SkuFeature;
import com.prilarex.cards.impl.PlayingCardImpl;
import com.prilarex.utils.Version;
import com.prilarex.utils.name.HasName;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface DeckProvider
{
    /**
     * Group 1 is the type indicator and group 2 the short name, and neither can contain a dot. The
     * optional group 3 takes everything after the second dot, so "Joker.Red.big.alt" gives type
     * "Joker", short name "Red" and variant "big.alt".
     */
    public static final Pattern QUALIFIED_SHORTNAME_PATTERN = Pattern.compile("([^.]+)\\.([^.]+)(?:\\.(.+))?");

    static class DeckMetadata implements RequiresSkuFeature, HasName
    {
        private final String name;
        public String label;
        public List<Integer> densities;
        public URI descriptionUrl;
        public int entityTag;
        public String defaultCardBack;
        public Map<String, ResourceMetadata> resourceMap;
        public String formFactor;
        public int width;
        public int height;
        public String defaultSortOrder;
        public String skuId;
        public String skuFeature;

        public DeckMetadata(String name) {
            this.name = name;
        }

        @Override
        public String getName()
        {
            return name;
        }

        /**
         * Returns null for a string that does not match, such as "PC" with no dot; "PC.AS" gives
         * "AS".
         */
        public static String shortName(String qualifiedShortName)
        {
            Matcher matcher = QUALIFIED_SHORTNAME_PATTERN.matcher(qualifiedShortName);
            return matcher.matches() ? matcher.group(2) : null;
        }

        public static String typeIndicator(String qualifiedShortName)
        {
            Matcher matcher = QUALIFIED_SHORTNAME_PATTERN.matcher(qualifiedShortName);
            return matcher.matches() ? matcher.group(1) : null;
        }

        public static String variant(String qualifiedShortName)
        {
            Matcher matcher = QUALIFIED_SHORTNAME_PATTERN.matcher(qualifiedShortName);
            // Group 3 takes no part when there is no second dot, so "PC.AS" gives null.
            return matcher.matches() && matcher.groupCount() > 2 ? matcher.group(3) : null;
        }

        /**
         * A null variant drops the third segment, so ("PC", "AS", null) gives "PC.AS".
         */
        public static String qualifiedShortName(String typeIndicator, String shortName, String variant)
        {
            return variant != null ? typeIndicator + "." + shortName + "." + variant : typeIndicator + "." + shortName;
        }

        public static String qualifiedShortName(String typeIndicator, String shortName)
        {
            return qualifiedShortName(typeIndicator, shortName, null);
        }

        /**
         * Only PlayingCard and Joker have a type indicator here, and any other Card throws
         * IllegalArgumentException; the result never has a variant segment.
         */
        public static String qualifiedShortName(Card c)
        {
            String typeName;
            if (c instanceof PlayingCard)
            {
                typeName = "PC";
            }
            else if (c instanceof Joker)
            {
                typeName = "Joker";
            }
            else
            {
                throw new IllegalArgumentException();
            }
            return String.format("%s.%s", typeName, c.getShortName());
        }

        public static Card newCard(String qualifiedShortName, String resourceName, int assetOrientation)
        {
            Card card;
            // A name that fails the pattern makes typeIndicator return null, and a switch on a
            // null String throws NullPointerException before any case is tried.
            switch (typeIndicator(qualifiedShortName))
            {
                case "PC":
                    card = new PlayingCardImpl(shortName(qualifiedShortName), resourceName, assetOrientation);
                    break;
                case "Joker":
                    card = Jokers.newInstance(shortName(qualifiedShortName), resourceName, assetOrientation);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported Card typeName " + qualifiedShortName);
            }
            return card;
        }

        /**
         * Null when the deck declared no skuFeature attribute; otherwise SkuFeature.safeValueOf
         * converts the text.
         */
        @Override
        public SkuFeature getRequiredSkuFeature() {
            return skuFeature == null ? null : SkuFeature.safeValueOf(skuFeature);
        }
    }

    /**
     * SAXDeckHandler fills this from one resource element's attributes; cornerIndexRgbColour holds
     * what Integer.decode makes of cornerIndexColour.
     */
    static class ResourceMetadata
    {
        public String qualifiedShortName;
        public int orientation;
        public String cornerIndexLabel;
        public int cornerIndexRgbColour;
    }

    /**
     * Returned by getImage and getThumbnail: raw bytes with their MIME type and a density.
     */
    static class AssetData
    {
        public int density;
        public String mimeType;
        public byte[] data;
    }

    static class DecksChangedEvent
    {}

    Iterable<Deck<Card>> getAvailableDecks(Version version);

    Deck<Card> getDeck(String name);

    DeckMetadata getMetadata(String deckId);

    AssetData getImage(String deckId, String assetName, int density) throws IOException;

    AssetData getThumbnail(String deckId, int density) throws IOException;
}
