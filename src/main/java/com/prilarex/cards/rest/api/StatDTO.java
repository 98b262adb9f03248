/*
 * Describes one named integer statistic and gathers static helpers for how stats are named.
 * Scoreboard names take the form SCOREBOARD.<name>[.<category>]: nameForScoreboard builds them,
 * and scoreboardName and scoreboardCategory split them apart with one shared regex. A leading
 * underscore marks a stat as private. The predicates let callers filter names or StatDTO lists by
 * these rules.
 */
package com.prilarex.cards.rest.api;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.prilarex.utils.name.HasName;
import com.prilarex.utils.name.Names;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatDTO implements HasName
{
    public static final String NAME_DEALS_DRAWN = "DEALS_DRAWN";
    public static final String NAME_DEALS_LOST = "DEALS_LOST";
    public static final String NAME_DEALS_WON = "DEALS_WON";
    public static final String NAME_HAND = "_HAND";
    public static final String NAME_HUD1_THRESHOLD = "HUD1_THRESHOLD";
    public static final String NAME_HUD1_VALUE = "HUD1_VALUE";
    public static final String NAME_HUD2_VALUE = "HUD2_VALUE";
    public static final String NAME_MOVES_MADE = "MOVES_MADE";
    public static final String NAME_PREFIX_SCOREBOARD = "SCOREBOARD.";
    public static final String NAME_TOTAL = "MATCH_TOTAL";
    public static final String NAME_TRICKS_WON = "TRICKS_WON";

    /**
     * A category of -1 means none: ("HIGH", 3) gives "SCOREBOARD.HIGH.3", and ("HIGH", -1) gives
     * "SCOREBOARD.HIGH".
     */
    public static String nameForScoreboard(String s, int category) {
        return NAME_PREFIX_SCOREBOARD + s + (category != -1 ? "."+category : "");
    }

    /**
     * Group 1 is greedy but must end in a character that is neither a dot nor a digit, so a
     * trailing ".3" falls to group 2. A scoreboard name that itself ends in a digit or a dot does
     * not match at all.
     */
    private final static Pattern pattern = Pattern.compile("SCOREBOARD\\.(.*[^.0-9])(\\.\\d+)?");

    /**
     * Returns an empty string, not null, when the name is not in scoreboard form.
     */
    public static String scoreboardName(String name) {
        Matcher matcher = pattern.matcher(name);
        return matcher.matches() ? matcher.group(1) : "";
    }

    /**
     * Returns -1 when there is no match or no category. "SCOREBOARD.HIGH.3" yields 3 once the dot
     * is stripped. A digit run beyond int range makes Integer.valueOf throw NumberFormatException.
     */
    public static int scoreboardCategory(String name) {
        Matcher matcher = pattern.matcher(name);
        return matcher.matches() && matcher.group(2) != null ? Integer.valueOf(matcher.group(2).substring(1)) : -1;
    }

    public static final Predicate<String> isScoreboard = new Predicate<String>()
    {
        @Override
        public boolean apply(String input)
        {
            return input.startsWith(NAME_PREFIX_SCOREBOARD);
        }
    };


    public static final Predicate<String> isPrivate = new Predicate<String>()
    {
        @Override
        public boolean apply(String name)
        {
            return name.startsWith("_");
        }
    };

    public static final  String privateName(String name) {
        return "_"+name;
    }

    /**
     * Matches a stat under either its plain name or its underscore-prefixed private name.
     */
    public static final Predicate<StatDTO> withNameIgnoreAccess(String s) {
        return Predicates.or(Names.withName(s), Names.withName("_"+s));
    }


    private String name;

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    private int value;

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

}
