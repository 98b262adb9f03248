/*
 * Serves card decks and their images from a resource tree that subclasses expose through
 * getResourceAsStream and getResourcePaths. A deck is a top-level folder whose metadata comes from
 * info.xml or, failing that, info.properties. getDeck turns that metadata into a DeckImpl with one
 * card per listed resource, and getImage and getThumbnail load density-specific files from the
 * same folder. Metadata and decks are cached in concurrent maps that invalidate empties.
 * getAvailableDecks walks the whole tree to find deck folders and filters them by client version.
 */
package com.prilarex.cards.server.decks;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.server.CardBackService;
import com.prilarex.utils.Version;
import com.prilarex.utils.sax.SecureSAXParserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public abstract class AbstractDeckProvider implements DeckProvider {
    /**
     * Clients at or above this version are offered decks that have only info.xml; older ones also
     * need info.properties.
     */
    private static final Version VERSION_XML_INFO = new Version(6, 3, 3);
    public static final Version VERSION_CURRENT = VERSION_XML_INFO;
    /**
     * Maps a requested screen density to a file name suffix; a density not listed, such as 160,
     * makes getImage and getThumbnail return null.
     */
    private static final Map<Integer, String> DENSITY_PREFIXES = ImmutableMap.<Integer, String>builder()
            .put(240, "hdpi")
            .put(320, "xhdpi")
            .put(480, "xxhdpi")
            .put(640, "xxxhdpi")
            .put(800, "800dpi")
            .put(960, "960dpi")
            .put(1120, "1120dpi")
            .build();
    /**
     * ImmutableMap keeps insertion order, so a .png file is tried before a .webp file of the same
     * name.
     */
    private static final Map<String, String> EXTENSIONS_TO_MIME_TYPES = ImmutableMap.of(
            ".png", "image/png",
            ".webp", "image/webp");
    /**
     * Matches property keys like resource.AS and captures AS as the resource name; keys such as
     * cornerIndex.AS or orientation.AS do not match.
     */
    private static final Pattern RESOURCE_ENTRY_PATTERN = Pattern.compile("^resource\\.(.*)");
    /**
     * Used with matches(), so the whole path must be one folder name followed by info.xml, e.g.
     * classic/info.xml; group 1 is the deck name.
     */
    private static final Pattern INFO_XML_PATTERN = Pattern.compile("([^/]+)/info.xml$");
    private static final Pattern QUALIFIED_SHORTNAME_PATTERN = Pattern.compile("(.*)\\.([^.]*)");
    /**
     * Both maps are keyed by deck name; entries are added on first load and removed only by
     * invalidate.
     */
    private final ConcurrentMap<String, DeckMetadata> metadataMap = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Deck<Card>> deckMap = new ConcurrentHashMap<>();

    /**
     * Clearing both maps makes the next lookups reread metadata and rebuild decks from the
     * resources.
     */
    protected void invalidate() {
        metadataMap.clear();
        deckMap.clear();
    }

    @Override
    public DeckMetadata getMetadata(String deckName) {
        // Looks in the cache, then info.xml, then info.properties, and stops at the first non-null
        // result; null means no source produced metadata. Of the two file readers, only
        // tryMetadataFromProperties writes to metadataMap.
        DeckMetadata metadata = metadataMap.get(deckName);
        if (metadata == null) {
            metadata = tryMetadataFromXml(deckName);
        }
        if (metadata == null) {
            metadata = tryMetadataFromProperties(deckName);
        }
        return metadata;
    }

    private DeckMetadata tryMetadataFromXml(String deckName) {
        String path = deckName + "/info.xml";
        InputStream inputStream = getResourceAsStream(path);
        DeckMetadata metadata;
        // A missing file is not an error; it yields null so getMetadata falls back to
        // info.properties.
        if (inputStream == null) {
            metadata = null;
        } else {
            try {
                metadata = metadataFromXml(inputStream, deckName);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                Logger.getLogger(AbstractDeckProvider.class.getName()).log(Level.WARNING, "Unable to parse info.xml for " + deckName, e);
                // Parse failures are logged and reach the REST caller as a 500 response rather
                // than as a checked exception.
                throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
        return metadata;
    }

    static DeckMetadata metadataFromXml(InputStream inputStream, String deckName) throws SAXException, ParserConfigurationException, IOException {
        // The factory comes from SecureSAXParserUtil; SAXDeckHandler collects the metadata while
        // the parse runs.
        SAXParserFactory parserFactory = SecureSAXParserUtil.secureSAXParserFactory();
        try {
            SAXDeckHandler handler = new SAXDeckHandler(deckName);
            parserFactory.newSAXParser().parse(inputStream, handler);
            DeckMetadata deckMetadata = handler.getDeck();
            return deckMetadata;
        } finally {
            // The stream is closed even if parsing throws, so callers need not close it.
            Closeables.closeQuietly(inputStream);
        }
    }

    private DeckMetadata tryMetadataFromProperties(String deckName) {
        String path = deckName + "/info.properties";
        InputStream inputStream = getResourceAsStream(path);
        DeckMetadata metadata;
        if (inputStream == null) {
            metadata = null;
        } else {
            try {
                metadata = metadataFromProperties(inputStream, deckName);
                if (metadata != null) {
                    // Once stored, later getMetadata calls for this deck skip both file reads.
                    metadataMap.put(deckName, metadata);
                }
            } catch (IOException ex) {
                Logger.getLogger(CardBackService.class.getName()).log(Level.WARNING, "Unable to read asset info", ex);
                throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
            } finally {
                Closeables.closeQuietly(inputStream);
            }
        }
        return metadata;
    }

    static DeckMetadata metadataFromProperties(InputStream inputStream, String deckName) throws IOException {
        DeckMetadata metadata;
        // Null input returns null rather than throwing.
        if (inputStream == null) {
            metadata = null;
        } else {
            // Reading through a UTF-8 reader lets the file hold non-ASCII text, such as labels,
            // directly.
            InputStreamReader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
            try {
                Properties info = new Properties();
                info.load(reader);
                metadata = new DeckMetadata(deckName);
                metadata.defaultCardBack = info.getProperty("defaultCardBack");
                metadata.label = info.getProperty("label");
                ImmutableList.Builder<Integer> builder = ImmutableList.builder();
                if (info.containsKey("densities")) {
                    // A comma list such as 320,480 gives [320, 480]; a non-numeric entry throws
                    // NumberFormatException, and a missing key gives an empty list.
                    for (String density: info.getProperty("densities").split(",")) {
                        builder.add(Integer.valueOf(density));
                    }
                }
                metadata.densities = builder.build();
                // entityTag, width and height are required: Integer.parseInt throws
                // NumberFormatException when a key is missing, and this method does not catch that
                // exception.
                metadata.entityTag = Integer.parseInt(info.getProperty("entityTag"));
                metadata.formFactor = info.getProperty("formFactor");
                metadata.width = Integer.parseInt(info.getProperty("width"));
                metadata.height = Integer.parseInt(info.getProperty("height"));
                // The description link is built from the deck name, e.g. decks/classic.jsp,
                // through GameMessageProviders.
                metadata.descriptionUrl = GameMessageProviders.redirectUriFromMessage("decks/" + metadata.getName() + ".jsp");
                metadata.defaultSortOrder = info.getProperty("defaultSortOrder");
                metadata.skuId = info.getProperty("skuId");
                metadata.skuFeature = info.getProperty("skuFeature");
                ImmutableMap.Builder<String, ResourceMetadata> resourceMapBuilder = ImmutableMap.builder();
                // Each resource.NAME key defines one card; its companion keys are looked up by the
                // same NAME.
                for (String key : info.stringPropertyNames()) {
                    Matcher matcher = RESOURCE_ENTRY_PATTERN.matcher(key);
                    if (matcher.matches()) {
                        ResourceMetadata rm = new ResourceMetadata();
                        String resourceName = matcher.group(1);
                        rm.qualifiedShortName = info.getProperty(key);
                        rm.cornerIndexLabel = Strings.nullToEmpty(info.getProperty("cornerIndex." + resourceName));
                        // Orientation defaults to 0 when its key is absent.
                        rm.orientation = Integer.parseInt(info.getProperty("orientation." + resourceName, "0"));
                        String cornerIndexColourString = Strings.nullToEmpty(info.getProperty("cornerIndex." + resourceName + ".colour")).trim();
                        try {
                            // Integer.decode accepts forms like 0xFF0000 (16711680) or #FF0000; an
                            // absent key becomes the empty string, which decode rejects.
                            rm.cornerIndexRgbColour = Integer.decode(cornerIndexColourString);
                        } catch (NumberFormatException nfe) {
                            // ignore; stays unset
                        }
                        resourceMapBuilder.put(resourceName, rm);
                    }
                }
                metadata.resourceMap = resourceMapBuilder.build();
            } finally {
                Closeables.closeQuietly(reader);
            }
        }
        return metadata;
    }

    @Override
    public Iterable<Deck<Card>> getAvailableDecks(Version version) {
        List<String> resourcePaths = Lists.newArrayList();
        // Breadth-first walk from the root. Entries ending in / are folders whose children are
        // queued. Every entry, folder or file, is recorded.
        Queue<String> contents = Lists.newLinkedList(getResourcePaths(""));
        while (!contents.isEmpty()) {
            String path = contents.remove();
            if (path.endsWith("/")) {
                contents.addAll(getResourcePaths(path));
            }
            resourcePaths.add(path);
        }
        ImmutableList.Builder<Deck<Card>> decksBuilder = ImmutableList.builder();
        for (String path : resourcePaths) {
            Matcher matcher = INFO_XML_PATTERN.matcher(path);
            if (matcher.matches()) {
                String deckName = matcher.group(1);
                getMetadata(deckName);
                // For example, a client at 6.3.3 or later gets a deck that has only
                // classic/info.xml, while a null or older version also needs
                // classic/info.properties beside it.
                if ((version != null && version.compareTo(VERSION_XML_INFO) >= 0) ||
                        resourcePaths.contains(path.replaceAll("\\.xml$", ".properties"))) {
                    decksBuilder.add(getDeck(deckName));
                }
            }
        }
        return decksBuilder.build();
    }

    @Override
    public Deck<Card> getDeck(String deckName) {
        // Decks are built once per name and cached until invalidate.
        Deck<Card> deck = deckMap.get(deckName);
        if (deck == null) {
            DeckMetadata metadata = getMetadata(deckName);
            // An unknown deck yields null, not an exception.
            if (metadata == null) {
                return null;
            }
            ImmutableList.Builder<Card> builder = ImmutableList.builder();
            for (Map.Entry<String, ResourceMetadata> resourceNameToMetadata : metadata.resourceMap.entrySet()) {
                // Card ids join deck and resource name, e.g. classic.AS for key resource.AS in
                // deck classic.
                builder.add(DeckMetadata.newCard(resourceNameToMetadata.getValue().qualifiedShortName,
                        deckName + "." + resourceNameToMetadata.getKey(),
                        resourceNameToMetadata.getValue().orientation));
            }
            deck = new DeckImpl(deckName, metadata.formFactor, builder.build(), metadata.defaultCardBack, metadata.defaultSortOrder, metadata.skuFeature);
            deckMap.put(deckName, deck);
        }
        return deck;
    }

    @Override
    public AssetData getImage(String deckName, String assetName, int density) throws IOException {
        AssetData assetData = null;
        DeckMetadata metadata = getMetadata(deckName);
        // Example: metadata name classic, asset AS and density 320 try classic/AS_xhdpi.png, then
        // classic/AS_xhdpi.webp. The first file found is read fully into memory and the loop
        // stops.
        String densityPrefix = DENSITY_PREFIXES.get(density);
        // Returns null when the deck has no metadata, the density is not listed, or no file exists
        // under either extension.
        if (metadata != null && densityPrefix != null) {
            for (Map.Entry<String, String> extensionAndMimeType : EXTENSIONS_TO_MIME_TYPES.entrySet()) {
                InputStream is = getResourceAsStream(metadata.getName() + "/" + assetName + "_" + densityPrefix + extensionAndMimeType.getKey());
                if (is != null) {
                    assetData = new AssetData();
                    try {
                        assetData.data = ByteStreams.toByteArray(is);
                        assetData.mimeType = extensionAndMimeType.getValue();
                        assetData.density = density;
                    } finally {
                        Closeables.closeQuietly(is);
                    }
                    break;
                }
            }
        }
        return assetData;
    }

    @Override
    public AssetData getThumbnail(String deckName, int density) throws IOException {
        AssetData assetData = null;
        // Same lookup as getImage but for thumbnail_ files, e.g. classic/thumbnail_xhdpi.png, and
        // deck metadata need not exist.
        String densityPrefix = DENSITY_PREFIXES.get(density);
        if (densityPrefix != null) {
            for (Map.Entry<String, String> extensionAndMimeType : EXTENSIONS_TO_MIME_TYPES.entrySet()) {
                InputStream is = getResourceAsStream(deckName + "/thumbnail_" + densityPrefix + extensionAndMimeType.getKey());
                if (is != null) {
                    assetData = new AssetData();
                    try {
                        assetData.data = ByteStreams.toByteArray(is);
                        assetData.mimeType = extensionAndMimeType.getValue();
                        assetData.density = density;
                    } finally {
                        Closeables.closeQuietly(is);
                    }
                    break;
                }
            }
        }
        return assetData;
    }

    /**
     * Callers treat a null return as a missing resource.
     */
    protected abstract InputStream getResourceAsStream(String path);

    /**
     * Callers treat entries ending in / as folders and list them again with that path.
     */
    protected abstract Collection<String> getResourcePaths(String path);
}
