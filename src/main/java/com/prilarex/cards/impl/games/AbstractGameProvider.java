/*
 * Supplies default answers for a game provider: single-hand play only, no feature bits, no score
 * boards or achievements, a deck of every suit and rank named "standard54", and the name reused as
 * the title. The SKU id and required SKU feature for each game are read from a properties
 * resource, loaded once at class initialisation and keyed by the game name. The path name derived
 * from the name feeds the descriptor URI, so a subclass must supply getName and overrides only
 * what differs.
 */
package com.prilarex.cards.impl.games;

import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.PlayingCardSpecification;
import com.prilarex.cards.api.SkuFeature;
import com.prilarex.cards.api.games.GameMessageProviders;
import com.prilarex.cards.api.games.GameProvider;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.AchievementDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.ScoreBoardTypeDTO;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.sanitizer.Sanitizers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractGameProvider implements GameProvider {
    /**
     * Shared by every subclass and filled once in the static block; an IOException while loading
     * is logged rather than rethrown, so class initialisation still completes and any key not
     * loaded falls back to the defaults in the lookups below.
     */
    private static final Properties props;
    static {
        props = new Properties();
        final InputStream is = AbstractGameProvider.class.getResourceAsStream("GameProvider.properties");
        try {
            props.load(is);
        } catch (IOException e) {
            Logger.getLogger(AbstractGameProvider.class.getName()).log(Level.SEVERE, "Unable to initialise SKU configuration.", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Logger.getLogger(AbstractGameProvider.class.getName()).log(Level.SEVERE, "Unable to close stream.");
            }
        }
    }

    @Override
    public String getPathName() {
        // Lower-casing with Locale.US keeps the result independent of the server's default locale;
        // getDescriptorUri builds its JSP path from this value.
        return Sanitizers.sanitizeFileName(getName(), null).toLowerCase(Locale.US);
    }

    @Override
    public MatchType getDefaultMatchType() {
        return MatchType.SINGLE_HAND;
    }

    @Override
    public Set<MatchType> getSupportedMatchTypes() {
        return Collections.singleton(MatchType.SINGLE_HAND);
    }

    @Override
    public int getSupportedFeatures() {
        // No feature bits are set; subclasses override this to return their own flags.
        return 0x0;
    }

    @Override
    public List<ScoreBoardTypeDTO> getScoreBoards() {
        return Collections.emptyList();
    }

    @Override
    public List<AchievementDTO> getAchievements() {
        return Collections.emptyList();
    }

    protected AchievementDTO achievement(final String name, final int level, final boolean hidden) {
        // Resource keys are built as name.achievement.title and name.achievement.description, so
        // game "Game" with achievement "FirstWin" looks up "Game.FirstWin.title"; hidden is passed
        // on as 1 or 0.
        return new AchievementDTO(name, Resources.getString(getName() + "." + name + ".title"), Resources.getString(getName() + "." + name + ".description"), getName(), level, hidden ? 1 : 0);
    }

    @Override
    public String getSkuId() {
        // Looks up key "sku." plus the game name and yields an empty string when the key is
        // absent.
        return props.getProperty("sku." + getName(), "");
    }

    @Override
    public SkuFeature getRequiredSkuFeature() {
        String featureName = props.getProperty("skuFeature." + getName(), "");
        // An absent or empty value means no feature is required and gives null; any other value is
        // handed to SkuFeature.safeValueOf.
        return featureName.isEmpty() ? null : SkuFeature.safeValueOf(featureName);
    }

    @Override
    public URI getDescriptorUri() {
        // For example, a path name of "whist" gives "/jsp/whist/Objective.jsp".
        return GameMessageProviders.redirectUriFromMessage(String.format("/jsp/%s/Objective.jsp", getPathName()));
    }

    @Override
    public DeckSpecification getDeckSpecification() {
        // The specification lists every Suit and every Rank value, in enum order.
        PlayingCardSpecification spec = new PlayingCardSpecification();
        spec.setSuits(Arrays.asList(Suit.values()));
        spec.setRanks(Arrays.asList(Rank.values()));
        return spec;
    }

    @Override
    public String getDefaultDeck() {
        return "standard54";
    }

    @Override
    public String getTitle() {
        return getName();
    }
}
