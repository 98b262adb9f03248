/*
 * Loads a Lua game mod and answers the server's game-type queries from the table that its
 * game_provider.lua script returns. The constructor prepares sandboxed globals, feature and card
 * constants and prototypes before running the script. Then register checks the table and derives
 * the default deck and deck specification once, while the other getters read the table on each
 * call. The same globals also run Lua pages, whose output is sanitized and wrapped in an HTML
 * shell, and static files are served from the mod's static folder.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.Jokers;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.doclet.annotations.FieldHelp;
import com.prilarex.cards.doclet.annotations.GlobalHelp;
import com.prilarex.cards.doclet.annotations.MethodHelp;
import com.prilarex.cards.impl.FiftyTwoPlusJokersDeck;
import com.prilarex.cards.impl.games.AbstractGameProvider;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.cards.server.LuaPagesService;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.cards.server.htmlsanitizer.HTMLSanitizer;
import com.prilarex.utils.sanitizer.Sanitizers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

@SuppressFBWarnings("NM_CLASS_NAMING_CONVENTION")
public class LuaJGameProvider extends AbstractGameProvider {
    private static final String LOBBY_CSS_DARK = "/css/chooser.css";
    private static final String LOBBY_CSS_LIGHT = "/css/chooser_light.css";
    private static final String IN_GAME_CSS = "/css/help.css";

    /**
     * MessageFormat fills {0} with the stylesheet path chosen in getLuaPage.
     */
    private static final String LUA_PAGE_HEAD = "<head>\n" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "<link rel=\"stylesheet\" type=\"text/css\" href=\"{0}\">\n" +
            "</head>\n";

    /**
     * {0} takes the filled head and {1} the sanitized body. Both arrive as arguments, so braces
     * inside the page output are not read as patterns.
     */
    private static final String LUA_PAGE_HTML_WRAPPER =
            "<!DOCTYPE html>\n" +
            "<html>{0}<body>{1}</body></html>";

    @MethodHelp(
            isMethodCall = true,
            value = "Help on this object"
    )
    private static final String METHOD_HELP = "help";

    @FieldHelp(
            type = "List<MatchType>",
            value = "List of supported match types for this game type")
    private static final String FIELD_SUPPORTED_MATCH_TYPES = "supported_match_types";

    @FieldHelp(
        value="Identifies the default match type for this game, if unspecified it is MatchType.SINGLE_HAND"
    )
    private static final String FIELD_DEFAULT_MATCH_TYPE = "default_match_type";

    @FieldHelp(
            value="Name of the default card deck (must be a built-in deck)"
    )
    private static final String FIELD_DEFAULT_DECK = "default_deck";

    @FieldHelp(
            value = "Identifies which cards need to be present in the game. This is to facilitate playing with stripped decks."
    )
    private static final String FIELD_DECK_SPECIFICATION = "deck_specification";

    @FieldHelp(description = "A list of tables with the following name-value entries:\n" +
            "name\tInternal name of the achievement\n" +
            "title_key\tResource key for the title\n" +
            "description_key\tResource key for the description\n" +
            "level\tOne of Achievement.LEVEL_GOLD, Achievement.LEVEL_SILVER, Achievement.LEVEL_BRONZE\n",
            value = "The available achievements for this game type"
    )
    private static final String FIELD_ACHIEVEMENTS = "achievements";

    @FieldHelp(
            value = "The minimum number of players"
    )
    private static final String FIELD_MIN_PLAYERS = "min_players";

    @FieldHelp(
            value = "The maximum number of players"
    )
    private static final String FIELD_MAX_PLAYERS = "max_players";

    @FieldHelp(
            value="Provides access to localisation resources. This field provides access to the resources from the resources.properties file."
    )
    private static final String FIELD_RESOURCES = "resources";

    /**
     * Bit mask of the feature flags a mod may declare. It limits both the globals registered for
     * scripts and the flags that getSupportedFeatures reports.
     */
    private static final int ALLOWED_FEATURES = 0x9e127;

    @FieldHelp(
            value="A list of supported features. See the sample mod for a list of currently supported features."
    )
    private static final String FIELD_SUPPORTED_FEATURES = "supported_features";
    /**
     * Folder names inside the mod that the input stream provider resolves, for static files and
     * for Lua pages respectively.
     */
    static final String MODULE_STATIC_PATH = "static";
    static final String MODULE_LUAPAGES_PATH = "lp";
    private final String name;
    private final ResourceBundle resources;
    private final Globals globals;
    /**
     * Set only by register, which the constructor calls. The methods reading it assume
     * construction succeeded.
     */
    private LuaTable luaMod;
    private String defaultDeck;
    private DeckSpecification deckSpecification;
    private final InputStreamProvider inputStreamProvider;

    /**
     * Reflects over GameTypeDTO's public fields and reads the static int value of each one that
     * isFeatureConstant accepts. A constant sharing any bit with ALLOWED_FEATURES becomes a Lua
     * global of the same name, so scripts can only name features they may declare.
     */
    private static void registerAllowedFeatures(LuaValue globals) {
        for (Field f : GameTypeDTO.class.getFields()) {
            if (GameTypeDTO.isFeatureConstant(f)) {
                try {
                    int value = f.getInt(null);
                    if ((value & ALLOWED_FEATURES) != 0) {
                        globals.set(f.getName(), value);
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    // Reflection failures are rethrown unchecked, which aborts construction.
                    throw Throwables.propagate(e);
                }
            }
        }
    }

    /**
     * Builds every Suit and Rank pairing plus a black and a red joker, and publishes each card's
     * qualified short name as a global. A plain Lua identifier cannot contain dots, so the
     * global's name swaps them for underscores while its value keeps the dotted form. For example,
     * x.y becomes global x_y holding "x.y".
     */
    private static void registerCardNames(LuaValue globals) {

        ImmutableList.Builder<Card> cardBuilder = ImmutableList.builder();
        for (Suit s: Suit.values()) {
            for (Rank r: Rank.values()) {
                cardBuilder.add(Cards.cardFor(s, r));
            }
        }
        cardBuilder.add(Jokers.BLACK());
        cardBuilder.add(Jokers.RED());
        for (Card c: cardBuilder.build()){
            String qualifiedShortname = DeckProvider.DeckMetadata.qualifiedShortName(c);
            String sanitisedShortName = qualifiedShortname.replaceAll("\\.", "_");
            globals.set(sanitisedShortName, qualifiedShortname);
        }
    }

    /**
     * The mod table gets its resources and help entries only in register, after the script's
     * top-level code has run.
     */
    public LuaJGameProvider(String modName, InputStreamProvider inputStreamProvider, ResourceBundle resources) throws LuaException {
        this.globals = LuaUtils.newGlobals(inputStreamProvider);
        this.name = modName;
        this.resources = resources;
        this.inputStreamProvider = inputStreamProvider;
        // Everything registered here must exist before the script runs, since its top-level code
        // may read these globals.
        try {
            new LuaJSandboxIO(inputStreamProvider).register(globals);
            registerAllowedFeatures(globals);
            registerCardNames(globals);
            LuaJAchievement.prototype(globals);
            LuaJMatchType.prototype(globals);
            // The inner chunk returns loadfile's result. The first call yields the compiled
            // game_provider.lua function and the second runs the mod script. checktable raises
            // LuaError unless the script returns a table.
            register(globals.load(new StringReader("return loadfile('game_provider.lua')"), "LuaJGameProvider").call().call().checktable());
        } catch (LuaError e) {
            throw new LuaException("Unable to load mod", e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return getString("game_provider.title");
    }

    /**
     * A new LuaJGame is built for each context. Its LuaException is logged and rethrown unchecked,
     * because this method declares no checked exceptions.
     */
    @Override
    public synchronized Game createGame(GameContext context) {
        try {
            return new LuaJGame(context, getName());
        } catch (LuaException ex) {
            Logger.getLogger(LuaJGameProvider.class.getName()).log(Level.WARNING, "Unable to create game", ex);
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Reads min_players on each call. toint converts the Lua value, so a missing field yields 0.
     */
    @Override
    public synchronized int getMinPlayers() {
        return luaMod.get(FIELD_MIN_PLAYERS).toint();
    }

    @Override
    public synchronized int getMaxPlayers() {
        return luaMod.get(FIELD_MAX_PLAYERS).toint();
    }

    /**
     * Looks the key up in the mod's bundle and fills {0}, {1} and so on from args. A missing key
     * makes ResourceBundle throw MissingResourceException.
     */
    String getString(String resourceKey, Object... args) {
        return MessageFormat.format(resources.getString(resourceKey), args);
    }

    /**
     * Runs once, from the constructor. It overwrites any resources or help entries the script set,
     * then validates default_deck and fixes the deck specification, so later getters return stored
     * values instead of rereading the table.
     */
    private void register(LuaTable mod) {
        luaMod = mod;
        luaMod.set(FIELD_RESOURCES, LuaJResources.newInstance(resources));
        luaMod.set(METHOD_HELP, LuaJHelp.help(LuaJGameProvider.class));
        LuaValue defaultDeckVal = luaMod.get(FIELD_DEFAULT_DECK);
        String deck = defaultDeckVal.tojstring();
        // A name outside DeckDTO.BUILTIN_DECKS raises LuaError, which the constructor reports as a
        // failed load.
        if (!DeckDTO.BUILTIN_DECKS.contains(deck)) {
            throw new LuaError("Not a built in deck: " + deck);
        }
        defaultDeck = deck;

        // opttable turns nil into the null default. A value that is neither nil nor a table raises
        // a LuaError.
        LuaTable speclist = luaMod.get(FIELD_DECK_SPECIFICATION).opttable(null);
        if (speclist != null) {
            ImmutableSet.Builder<Card> b = ImmutableSet.builder();
            // Keys with a truthy value become cards, and false entries are skipped, so {x=true,
            // y=false} keeps only x. The set builder drops duplicate cards.
            for (LuaValue key : speclist.keys()) {
                if (speclist.get(key).toboolean()) {
                    b.add(DeckProvider.DeckMetadata.newCard(key.tojstring(), null, 0));
                }
            }
            Set<Card> cardsInSpec = b.build();
            // The spec's cards are copied into a multiset, each with a count of one.
            deckSpecification = new DeckSpecification() {

                @Override
                public Multiset<Card> getCards() {
                    return ImmutableMultiset.copyOf(cardsInSpec);
                }
            };
        } else {
            // Without a spec table, the full fifty-two-card deck plus one red and one black joker
            // is used.
            deckSpecification = new FiftyTwoPlusJokersDeck().addJoker(Jokers.RED()).addJoker(Jokers.BLACK()).getSpecification();
        }
    }

    /**
     * ORs together the integer keys of supported_features whose value is truthy, so {[1]=true,
     * [4]=true, [2]=false} gives 5 before masking. Non-table values and non-integer keys add
     * nothing.
     */
    @Override
    public synchronized int getSupportedFeatures() {
        LuaValue luaFeatures = luaMod.get(FIELD_SUPPORTED_FEATURES);
        int features = 0;
        if (luaFeatures.istable()) {
            LuaTable table = (LuaTable)luaFeatures;
            for (LuaValue key: table.keys()) {
                if (key.isint() && table.get(key.toint()).toboolean()) {
                    features |= key.toint();
                }
            }
        }
        // Because the mask is applied before the fixed bits below are added, a mod cannot clear
        // those bits or declare anything outside ALLOWED_FEATURES.
        features &= ALLOWED_FEATURES;
        features |= 0x680; // always enabled for mods
        // This extra flag is added whenever the inherited getRequiredSkuFeature is non-null.
        if (getRequiredSkuFeature() != null) {
            features |= 0x40000;
        }
        return features;
    }

    @Override
    public String getDefaultDeck() {
        return defaultDeck;
    }

    @Override
    public DeckSpecification getDeckSpecification() {
        return deckSpecification;
    }

    Globals getGlobals() {
        return globals;
    }

    LuaTable getModInstance() {
        return luaMod;
    }

    /**
     * Builds a new sandbox IO object on each call rather than reusing the one registered in the
     * globals.
     */
    LuaValue getIO() {
        return new LuaJSandboxIO(inputStreamProvider).getLuaInstance();
    }

    ResourceBundle getResources() {
        return resources;
    }

    /**
     * An absent default_match_type means SINGLE_HAND. Any other value must unwrap as MatchType
     * userdata.
     */
    @Override
    public MatchType getDefaultMatchType() {
        LuaValue luaMatchType = luaMod.get(FIELD_DEFAULT_MATCH_TYPE);
        return luaMatchType.isnil() ? MatchType.SINGLE_HAND : (MatchType) LuaUtils.unwrapUserData(MatchType.class).apply(luaMatchType);
    }

    /**
     * Each list entry is unwrapped as MatchType userdata, and copying into an ImmutableSet drops
     * repeats.
     */
    @Override
    public Set<MatchType> getSupportedMatchTypes() {
        return ImmutableSet.copyOf(Iterables.transform(LuaUtils.asIterable(luaMod.get(FIELD_SUPPORTED_MATCH_TYPES)), LuaUtils.<MatchType>unwrapUserData(MatchType.class)));
    }

    /**
     * Turns one Lua achievement table into a DTO. The name is taken as is, and the title and
     * description keys are resolved through getString with no arguments. The level is read as an
     * int and passed with this mod's name.
     */
    private Function<LuaValue, AchievementDTO> newAchievement = new Function<LuaValue, AchievementDTO>() {
        @Override
        public AchievementDTO apply(LuaValue input) {
            return new AchievementDTO(input.get(LuaJAchievement.FIELD_NAME).tojstring(),
                    getString(input.get(LuaJAchievement.FIELD_TITLE_KEY).tojstring()),
                    getString(input.get(LuaJAchievement.FIELD_DESCRIPTION_KEY).toString()),
                    getName(),
                    input.get(LuaJAchievement.FIELD_LEVEL).toint(),
                    0);
        }
    };

    /**
     * A nil field yields an empty list. Otherwise copyOf forces the lazy transform at once, so
     * every entry is converted here and a bad entry fails here.
     */
    @Override
    public List<AchievementDTO> getAchievements() {
        LuaValue luaAchievements = luaMod.get(FIELD_ACHIEVEMENTS);
        return luaAchievements.isnil()
                ? Collections.<AchievementDTO>emptyList()
                : ImmutableList.copyOf(
                        Iterables.transform(
                            LuaUtils.asIterable(luaAchievements),
                            newAchievement
                        )
                    );
    }

    @Override
    public URI getDescriptorUri() {
        // Points at the mod's description.lp page under its Lua pages path, always flagged as
        // running a game.
        return URI.create(LuaPagesService.getModsLuaPagesPath(this) + "/description.lp?isGameRunning=true");
    }

    /**
     * Resolves path inside the mod's lp folder and renders it through invoke_lp.lua. A rejected
     * path or a missing file ends in FileNotFoundException, whose message shows null for a
     * rejected path.
     */
    public String getLuaPage(URI requestUri, String path, String staticContentPath, boolean lightCss, boolean isGameRunning) throws IOException {
        String shortPath = Sanitizers.sandboxRelativePath(path, "/", null);
        if (shortPath != null) {
            InputStream is = inputStreamProvider.getInputStream(MODULE_LUAPAGES_PATH + '/' + shortPath);
            if (is != null) {
                final InputStream javaExecutorStream = LuaJGameProvider.class.getResourceAsStream("invoke_lp.lua");
                try {
                    String executorSnippet = CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
                    // Values the page reads at run time: is_game_running, plus URL constants
                    // rooted at staticContentPath.
                    LuaTable liveVars = LuaValue.tableOf();
                    liveVars.set("is_game_running", LuaValue.valueOf(isGameRunning));
                    LuaJURLConstants urls = new LuaJURLConstants(URI.create(staticContentPath), null);
                    urls.register(liveVars);
                    // Loaded as text only ("t") with the mod globals as its environment. Its chunk
                    // returns a function, which is called with the page source, its path and the
                    // live variables and returns the page's HTML.
                    LuaValue output = globals.load(javaExecutorStream, "invoke_lp.lua", "t", globals).call()
                                    .call(LuaValue.valueOf(executorSnippet), LuaValue.valueOf(shortPath), liveVars);
                    // The output passes through a sanitizer policy built for this request URI and
                    // mod before it is embedded.
                    String htmlBody = HTMLSanitizer.createPolicyFactory(null, requestUri, getName()).sanitize(output.tojstring());
                    // lightCss wins the stylesheet choice; otherwise help.css is used while a game
                    // runs, else the dark lobby sheet. For example, lightCss false and
                    // isGameRunning true gives /css/help.css.
                    return MessageFormat.format(LUA_PAGE_HTML_WRAPPER,
                            MessageFormat.format(LUA_PAGE_HEAD, (lightCss ? LOBBY_CSS_LIGHT :
                                    (isGameRunning ? IN_GAME_CSS : LOBBY_CSS_DARK))),
                            htmlBody);
                } finally {
                    // Both the page stream and the invoke_lp.lua stream passed to the Lua loader
                    // are closed here.
                    Closeables.closeQuietly(is);
                    Closeables.closeQuietly(javaExecutorStream);
                }
            }
        }
        throw new FileNotFoundException("Unable to locate LuaPage " + shortPath);
    }

    /**
     * Returns null when the sandbox check rejects the path. Otherwise it returns what the provider
     * gives for static/ plus the path, and the caller must close that stream.
     */
    public InputStream getStaticContent(String path) {
        String shortPath = Sanitizers.sandboxRelativePath(path, "/", null);
        if (shortPath != null) {
            return inputStreamProvider.getInputStream(MODULE_STATIC_PATH + '/' + shortPath);
        }
        return null;
    }

    /**
     * Lua prototype for achievements. The Achievement global is userdata with no Java value whose
     * metatable is its own __index, so Achievement.LEVEL_GOLD and Achievement.help resolve from
     * the metatable.
     */
    static class LuaJAchievement {
        @GlobalHelp("Prototype for the Achievement class")
        private static final String GLOBAL_CLASS_NAME = "Achievement";

        @MethodHelp(isMethodCall = true, isStatic = true, value="help on this object")
        private static final String METHOD_HELP = "help";

        @FieldHelp(value = "Internal name of the achievement")
        private static final String FIELD_NAME = "name";
        @FieldHelp(value = "Resource key for the achievement title")
        private static final String FIELD_TITLE_KEY = "title_key";
        @FieldHelp(value = "Resource key for the achievement description")
        private static final String FIELD_DESCRIPTION_KEY = "description_key";
        @FieldHelp(value = "Level of the achievement")
        private static final String FIELD_LEVEL = "level";

        @FieldHelp(isStatic = true,
                value = "Gold achievement")
        private static final String STATIC_FIELD_LEVEL_GOLD = "LEVEL_GOLD";

        @FieldHelp(isStatic = true,
                value = "Silver achievement")
        private static final String STATIC_FIELD_LEVEL_SILVER = "LEVEL_SILVER";

        @FieldHelp(isStatic = true,
                value = "Bronze achievement")
        private static final String STATIC_FIELD_LEVEL_BRONZE = "LEVEL_BRONZE";

        private static final LuaValue metatable = LuaValue.tableOf();

        static {
            metatable.set(LuaValue.METATABLE, LuaValue.FALSE);
            metatable.set(LuaValue.INDEX, metatable);
            // newAchievement reads these level numbers back through toint: gold 0, silver 1,
            // bronze 2.
            metatable.set(STATIC_FIELD_LEVEL_BRONZE, LuaValue.valueOf(2));
            metatable.set(STATIC_FIELD_LEVEL_SILVER, LuaValue.valueOf(1));
            metatable.set(STATIC_FIELD_LEVEL_GOLD, LuaValue.valueOf(0));
            metatable.set(METHOD_HELP, LuaJHelp.help(LuaJAchievement.class));
        }

        /**
         * Publishes the prototype as a global and registers its help, but only when globals is
         * non-nil.
         */
        static void prototype(Globals globals) {
            if (!globals.isnil()) {
                globals.set(GLOBAL_CLASS_NAME, LuaValue.userdataOf(null, metatable));
                LuaJHelp.register(LuaJAchievement.class);
            }
        }
    }

}
