/*
 * Builds one DeckMetadata from a deck description as SAX events arrive. The deck element's
 * attributes set the scalar fields. Each resource element becomes a ResourceMetadata keyed by its
 * assetName, and each density element adds a dpi value. The collected map and list are attached
 * only when the deck element closes, and malformed numbers surface as a SAXParseException carrying
 * the parser's current location.
 */
package com.prilarex.cards.server.decks;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.utils.sax.SecureHandler;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SAXDeckHandler extends SecureHandler
{
    private static final String ELEM_DECK = "deck";
    private static final String ELEM_RESOURCE = "resource";
    private static final String ELEM_DENSITY = "density";

    /**
     * Created in the constructor and filled in place, so getDeck always returns this same object;
     * read it only after parsing ends.
     */
    private final DeckProvider.DeckMetadata deck;
    private final Map<String, String> properties = new HashMap<>();
    /**
     * Kept so that number errors can report a position; it stays null if the parser never supplies
     * one.
     */
    private Locator locator;
    private ImmutableMap.Builder<String,DeckProvider.ResourceMetadata> resourceMetadata = ImmutableMap.builder();
    private ImmutableList.Builder<Integer> densities = ImmutableList.builder();

    public SAXDeckHandler(String deckName)
    {
        this.deck = new DeckProvider.DeckMetadata(deckName);
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
    	properties.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        try
        {
            // Elements are matched by qualified name, while the attributes below are matched by
            // local name; unknown elements and attributes are ignored.
            switch (qName)
            {
                case ELEM_DECK:
                    for (int i = 0; i < attributes.getLength(); i++)
                    {
                        String attrValue = attributes.getValue(i);
                        switch (attributes.getLocalName(i))
                        {
                            case "label":
                                deck.label = attrValue;
                                break;
                            case "entityTag":
                                deck.entityTag = Integer.parseInt(attrValue);
                                break;
                            case "defaultCardBack":
                                deck.defaultCardBack = attrValue;
                                break;
                            case "formFactor":
                                deck.formFactor = attrValue;
                                break;
                            case "width":
                                deck.width = Integer.parseInt(attrValue);
                                break;
                            case "height":
                                deck.height = Integer.parseInt(attrValue);
                                break;
                            case "defaultSortOrder":
                                deck.defaultSortOrder = attrValue;
                                break;
                            case "skuId":
                                deck.skuId = attrValue;
                                break;
                            case "skuFeature":
                                deck.skuFeature = attrValue;
                                break;
                        }
                        // This is set inside the attribute loop, so it is recomputed once per
                        // attribute and stays null for a deck element with no attributes.
                        deck.descriptionUrl = GameMessageProviders.redirectUriFromMessage("decks/" + deck.getName() + ".jsp");
                    }
                    break;
                case ELEM_RESOURCE:
                    DeckProvider.ResourceMetadata resource = new DeckProvider.ResourceMetadata();
                    for (int i = 0; i < attributes.getLength(); i++)
                    {
                        String attrValue = attributes.getValue(i);
                        switch (attributes.getLocalName(i))
                        {
                            case "name":
                                resource.qualifiedShortName = attrValue;
                                break;
                            case "assetName":
                                // The map stores the resource object itself, so attributes that
                                // come after assetName still fill it in. A resource without
                                // assetName is dropped, and a repeated assetName makes build throw
                                // IllegalArgumentException when the deck closes.
                                resourceMetadata.put(attrValue, resource);
                                break;
                            case "cornerIndex":
                                resource.cornerIndexLabel = attrValue;
                                break;
                            case "cornerIndexColour":
                                // Integer.decode accepts decimal, "0x", "#" and leading-zero octal
                                // forms, so "#FF0000" gives 16711680.
                                resource.cornerIndexRgbColour = Integer.decode(attrValue);
                                break;
                            case "orientation":
                                resource.orientation = Integer.parseInt(attrValue);
                                break;
                        }

                    }
                    break;
                case ELEM_DENSITY:
                    // A missing dpi attribute yields null, and Integer.parseInt(null) throws
                    // NumberFormatException, which the catch below reports like any malformed
                    // number.
                    int density = Integer.parseInt(attributes.getValue("", "dpi"));
                    densities.add(density);
                    break;
            }
        }
        catch (NumberFormatException nfe)
        {
            // The message does not name the bad attribute; the locator supplies line and column.
            throw new SAXParseException("Unable to parse number", locator);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Until this runs, the metadata's densities and resourceMap are both null.
        if (ELEM_DECK.equals(qName))
        {
            deck.densities = densities.build();
            deck.resourceMap = resourceMetadata.build();
        }
    }

    DeckProvider.DeckMetadata getDeck()
    {
        return deck;
    }

}
