/*
 * Settings row that lets the player exclude cards from the current deck type. The excluded cards
 * are stored as a marshalled string in the preference. Whenever the row or dialog is bound, that
 * string is laid over a freshly sorted pack to rebuild a card-to-excluded map, and the row shows a
 * compact summary: either all cards or all except a list of ranges. The dialog hosts a
 * DeckCustomiserView: onBindDialogView hands it the map, the user toggles cards there, and
 * onDialogClosed reads the view's map back, saves it on OK and disposes the view.
 */
package com.prilarex.cards.app.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.android.util.context.Contexts;
import com.prilarex.cards.R;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.Joker;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettingsProvider;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.JokerDTO;
import com.prilarex.cards.rest.api.PlayingCardDTO;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.cards.server.decks.DeckProvider;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

public class DeckCustomiserPreference extends DialogPreference {
    private Context context;
    private DeckProvider deckProvider;
    private GameSettingsProvider gameSettingsProvider;
    /**
     * Set when the dialog view is bound and read when it closes; stays null if the dialog was
     * never bound.
     */
    private DeckCustomiserView deckView;

    /**
     * View holder kept in the row view's tag so the findViewById lookups run once per row view
     * rather than on every bind.
     */
    private static class DeckCustomiserBinder {
        TextView textView;
        TextView summaryTextView;
        TextView titleTextView;
    }

    @TargetApi(21)
    public DeckCustomiserPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public DeckCustomiserPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DeckCustomiserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    @TargetApi(21)
    public DeckCustomiserPreference(Context context) {
        super(context);
        init(context);
    }

    /**
     * Takes the first DeckProvider the ServiceLoader finds, so at least one must be registered or
     * next() throws NoSuchElementException. The unwrapped activity must implement
     * GameSettingsProvider, otherwise the cast below throws ClassCastException.
     */
    private void init(Context context) {
        this.deckProvider = ServiceLoader.load(DeckProvider.class, context.getClassLoader()).iterator().next();
        Activity activity = Contexts.unwrappedActivity(context);
        assert activity instanceof GameSettingsProvider;
        gameSettingsProvider = (GameSettingsProvider) activity;
        setLayoutResource(R.layout.preference);
        setWidgetLayoutResource(R.layout.preference_deck_customiser);
        setDialogLayoutResource(R.layout.preference_deck_customiser_dialog);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        DeckCustomiserBinder binder = (DeckCustomiserBinder) view.getTag();
        if (binder == null) {
            binder = new DeckCustomiserBinder();
            view.setTag(binder);
            binder.textView = (TextView) view.findViewById(R.id.pref_text_value);
            binder.summaryTextView = (TextView) view.findViewById(android.R.id.summary);
            binder.titleTextView = (TextView) view.findViewById(android.R.id.title);
        }
        // The summary is recomputed from the persisted value on every bind, which is why
        // onDialogClosed calls notifyChanged after saving.
        binder.textView.setText(shortTextValue(view.getResources(), deck()));
        binder.textView.setEnabled(isEnabled());
        binder.titleTextView.setEnabled(isEnabled());
        binder.summaryTextView.setEnabled(isEnabled());
    }

    /**
     * Matches only playing cards of suit s; jokers and other card kinds never match.
     */
    private static final Predicate<CardDTO> withSuit(final Suit s) {
        return new Predicate<CardDTO>() {
            @Override
            public boolean apply(CardDTO input) {
                return ((input instanceof PlayingCardDTO) && ((PlayingCardDTO)input).getSuit() == s);
            }
        };
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        deckView = (DeckCustomiserView) view.findViewById(R.id.deck_customiser_view_1);
        // The dialog always starts from the persisted exclusions, so toggles made in an earlier
        // cancelled dialog are not carried over.
        deckView.setDeck(deck());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Entries marked true in the view are the excluded cards; they are collected in the map's
        // pack order, marshalled and stored, then notifyChanged rebinds the row so its summary
        // updates.
        if (positiveResult && deckView != null) {
            List<CardDTO> excludedCards = Lists.newArrayList();
            for (Map.Entry<CardDTO, Boolean> entry : deckView.getDeck().entrySet()) {
                if (entry.getValue()) {
                    excludedCards.add(entry.getKey());
                }
            }
            persistString(Prefs.marshalCardList(excludedCards));
            notifyChanged();
        }
        // Runs on both OK and cancel so the view's drawable cache is released whenever the dialog
        // closes.
        if (deckView != null) {
            deckView.dispose();
        }
    }

    /**
     * Reads the saved exclusion list, with the empty-string default when nothing is stored, and
     * overlays it on the current deck.
     */
    private Map<CardDTO, Boolean> deck() {
        String xml = getPersistedString("");
        List<CardDTO> excluded = Prefs.unmarshalCardList(xml);
        return deck(excluded);
    }

    /**
     * Builds one entry per non-joker card of a single sorted pack, in that order, all false, then
     * marks saved exclusions true. Saved cards that are not in this deck, such as cards stored
     * under another deck type, are ignored rather than added, so they do not appear in the view.
     */
    private Map<CardDTO, Boolean> deck(List<CardDTO> excluded) {
        Map<CardDTO, Boolean> deck = com.google.common.collect.Maps.newLinkedHashMap();
        // The deck name comes from the host game's settings; null or empty falls back to
        // standard54.
        String deckName = gameSettingsProvider.getGameContext().getSetting("deck_type", String.class);
        if (Strings.isNullOrEmpty(deckName)) {
            deckName = "standard54";
        }
        Deck<Card> providerDeck = deckProvider.getDeck(deckName);
        Pack<Card> pack = providerDeck.createPack(1, providerDeck.getSpecification(), providerDeck.getDefaultSortOrder());
        pack.sort();
        for (Card card : pack) {
            if (!(card instanceof Joker)) {
                deck.put(Cards.toCardDTO().apply(card), false);
            }
        }
        for (CardDTO c : excluded) {
            if (deck.containsKey(c)) {
                deck.put(c, true);
            }
        }
        return deck;
    }

    /**
     * Card kinds other than playing cards and jokers are shown as "?".
     */
    private static String shortName(CardDTO card) {
        if (card instanceof PlayingCardDTO) {
            return Cards.cardFor(((PlayingCardDTO) card).getSuit(),
                    ((PlayingCardDTO) card).getRank()).getShortName();
        } else if (card instanceof JokerDTO) {
            return ((JokerDTO) card).getName();
        } else {
            return "?";
        }
    }

    /**
     * A run of excluded cards; a single card has begin and end set to the same reference, which is
     * what the == check in shortName detects.
     */
    private static class CardRange {
        CardDTO begin;
        CardDTO end;

        String shortName() {
            return begin == end ? DeckCustomiserPreference.shortName(begin)
                    : String.format("%s-%s", DeckCustomiserPreference.shortName(begin), DeckCustomiserPreference.shortName(end));
        }
    }

    /**
     * Returns the all-cards string when no entry is true. Otherwise it walks the excluded cards in
     * pack order and merges neighbours into ranges, e.g. three cards of one suit at rank ordinals
     * 1, 2, 3 plus one card of another suit give two pieces, "first-last" and the single card's
     * short name, joined by commas and formatted into all_except.
     */
    private String shortTextValue(Resources res, Map<CardDTO, Boolean> deck) {
        boolean allCardsPresent = true;
        for (Map.Entry<CardDTO, Boolean> entry : deck.entrySet()) {
            if (entry.getValue()) {
                allCardsPresent = false;
                break;
            }
        }
        String string;
        if (allCardsPresent) {
            string = res.getString(R.string.all_cards);
        } else {
            // filterValues is a live view over the linked map, so the excluded keys keep the
            // pack's iteration order, which the run detection depends on.
            Set<CardDTO> excluded = Maps.filterValues(deck, Predicates.equalTo(true)).keySet();
            List<CardRange> ranges = Lists.newArrayList();
            CardRange currentRange = null;
            CardDTO prevCard = null;
            for (CardDTO c : excluded) {
                if (currentRange == null) {
                    currentRange = new CardRange();
                    currentRange.end = currentRange.begin = c;
                    prevCard = c;
                } else {
                    // Only ascending adjacency counts: a card extends the run when it directly
                    // follows prevCard in iteration order, has the same suit and is one rank
                    // ordinal higher; a joker or a gap closes the current range and starts a new
                    // one.
                    if (prevCard != null && prevCard instanceof PlayingCardDTO && c instanceof PlayingCardDTO) {
                        PlayingCardDTO prevPC = (PlayingCardDTO) prevCard;
                        PlayingCardDTO pc = (PlayingCardDTO) c;

                        if (prevPC.getSuit() == pc.getSuit() && prevPC.getRank().ordinal() == (pc.getRank().ordinal()-1)) {
                            currentRange.end = c;
                            prevCard = c;
                            continue;
                        }
                    }
                    ranges.add(currentRange);
                    currentRange = new CardRange();
                    currentRange.end = currentRange.begin = c;
                    prevCard = c;
                }
            }
            // Closes the final range; this branch runs only when at least one card is excluded, so
            // the loop always opened one.
            ranges.add(currentRange);
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (CardRange r : ranges) {
                if (i++ > 0) {
                    sb.append(",");
                }
                sb.append(r.shortName());
            }
            string = res.getString(R.string.all_except, sb.toString());
        }
        return string;
    }
}
