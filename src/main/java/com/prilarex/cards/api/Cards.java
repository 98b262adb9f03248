/*
 * Static helpers for cards: Guava functions and predicates to compare, flip, strip and classify
 * cards, converters between Card and the REST CardDTO types, and list helpers for top, bottom and
 * shuffling. Face-down state is carried by wrapping a card in FaceDownCard, so isFaceDown(Card) is
 * the test that the flip, face-up, face-down and DTO conversions all branch on. The fields hold no
 * state and can be handed straight to Iterables.transform or filter, as faceUpList and
 * faceDownList do.
 */
package com.prilarex.cards.api;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.games.RandomProvider;
import com.prilarex.cards.impl.FaceDownCard;
import com.prilarex.cards.impl.PlayingCardImpl;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.FaceDownCardDTO;
import com.prilarex.cards.rest.api.JokerDTO;
import com.prilarex.cards.rest.api.PlayingCardDTO;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class Cards {
    /**
     * Orders by rank ordinal ascending, and equal ranks fall back to suit ordinal in reverse
     * because the suit difference is o2 minus o1. Example: same rank with suit ordinals 0 and 3
     * gives 3 - 0 = 3, so the suit-0 card sorts after the suit-3 card.
     */
    public static final Comparator<PlayingCard> comparator = new Comparator<PlayingCard>() {
        @Override
        public int compare(PlayingCard o1, PlayingCard o2) {
            int cmp = o1.getRank().ordinal() - o2.getRank().ordinal();
            if(cmp == 0) {
                cmp = o2.getSuit().ordinal() - o1.getSuit().ordinal();
            }
            return cmp;
        }
    };
    /**
     * Ignores its input: every card becomes a bare FaceDownCardDTO, without the offsets, rotation
     * or name that toCardDTO copies.
     */
    public static final Function<Card, CardDTO> toFaceDownDTO = new Function<Card, CardDTO>() {
        @Override
        public CardDTO apply(Card input) {
            return new FaceDownCardDTO();
        }
    };
    public static final Predicate<Card> isFaceDown = new Predicate<Card>() {
        @Override
        public boolean apply(Card input) {
            return isFaceDown(input);
        }
    };
    public static final Predicate<Card> isFaceUp = Predicates.not(isFaceDown);
    /**
     * Returns the same instance when rotation is already 0, and otherwise the copy made by
     * withRotation.
     */
    public static final Function<Card, Card> withoutRotation = new Function<Card, Card>() {
        @Override
        public Card apply(Card input) {
            return input.getRotation() != 0 ? input.withRotation(0) : input;
        }
    };
    public static final Function<Card, Card> withoutOffset = new Function<Card, Card>() {
        @Override
        public Card apply(Card input) {
            // Returns the same instance when both offsets are already zero, so no copy is made.
            return input.getOffsetX() != 0 || input.getOffsetY() != 0
                    ? input.withOffset(0, 0) : input;
        }
    };
    /**
     * Toggles the face: a face-down card is revealed and anything else is wrapped by
     * FaceDownCard.get. faceUp and faceDown below are the one-way versions and leave a card
     * already in the wanted state untouched.
     */
    public static final Function<Card, Card> toFlipped = new Function<Card, Card>() {
        @Override
        public Card apply(Card card) {
            return isFaceDown(card) ?
                    ((FaceDownCard) card).reveal() : FaceDownCard.get(card);
        }
    };

    public static final Function<Card, Card> faceUp = new Function<Card, Card>() {
        @Override
        public Card apply(Card card) {
            return isFaceDown(card) ? ((FaceDownCard) card).reveal() : card;
        }
    };

    public static final Function<Card, Card> faceDown = new Function<Card, Card>() {
        @Override
        public Card apply(Card f) {
            return !isFaceDown(f) ? FaceDownCard.get(f) : f;
        }
    };

    public static final Function<PlayingCard, Rank> getRank = new Function<PlayingCard, Rank>() {
        @Override
        public Rank apply(PlayingCard input) {
            return input.getRank();
        }
    };

    /**
     * Casts without checking, so any card that is not a PlayingCard throws ClassCastException;
     * isRed and isBlack check instanceOf first.
     */
    public static final Function<Card, Suit> getSuit = new Function<Card, Suit>() {
        @Override
        public Suit apply(Card input) {
            return ((PlayingCard) input).getSuit();
        }
    };

    /**
     * Predicates.and tests instanceOf before the composed suit test, so getSuit's cast only runs
     * on PlayingCard instances; any other card is neither red nor black.
     */
    public static final Predicate<Card> isRed = Predicates.and(Predicates.instanceOf(PlayingCard.class),
                        Predicates.compose(Predicates.or(Predicates.equalTo(Suit.HEARTS), Predicates.equalTo(Suit.DIAMONDS)), getSuit));

    public static final Predicate<Card> isBlack = Predicates.and(Predicates.instanceOf(PlayingCard.class),
                        Predicates.compose(Predicates.or(Predicates.equalTo(Suit.SPADES), Predicates.equalTo(Suit.CLUBS)), getSuit));

    /**
     * The face-down test comes first, so a hidden card becomes a FaceDownCardDTO and never exposes
     * a suit or rank; a card that is neither face-down nor a Joker is cast to PlayingCard.
     * Offsets, rotation and asset name are then copied onto whichever DTO was built.
     */
    private static final Function<Card,CardDTO> toCardDTO = new Function<Card, CardDTO>() {
        @Override
        public CardDTO apply(Card input) {
            CardDTO dto;
            if(isFaceDown(input)) {
                dto = new FaceDownCardDTO();
            } else if(input instanceof Joker) {
                JokerDTO jokerDto = new JokerDTO();
                jokerDto.setName(((Joker) input).getShortName());
                dto = jokerDto;
            } else {
                dto = new PlayingCardDTO(((PlayingCard) input).getSuit(), ((PlayingCard) input).getRank());
            }
            dto.setOffsetX(input.getOffsetX());
            dto.setOffsetY(input.getOffsetY());
            dto.setRotation(input.getRotation());
            dto.setName(input.getAssetName());
            return dto;
        }
    };

    /**
     * A PlayingCardDTO gives a new PlayingCardImpl, a JokerDTO goes through Jokers.forName, which
     * throws IllegalArgumentException unless the name is RED or BLACK, and every other DTO,
     * FaceDownCardDTO included, becomes FaceDownCard.get(null).
     */
    public static final Function<CardDTO,Card> fromCardDTO = new Function<CardDTO, Card>() {
        @Override
        public Card apply(CardDTO card) {
            return card instanceof PlayingCardDTO
                    ? new PlayingCardImpl(((PlayingCardDTO) card).getRank(), ((PlayingCardDTO) card).getSuit())
                    : card instanceof JokerDTO ? Jokers.forName(((JokerDTO)card).getName())
                    : FaceDownCard.get(null);
        }
    };

    public static Function<Card, CardDTO> toCardDTO() {
        return toCardDTO;
    }

    /**
     * Takes suit then rank, while PlayingCardImpl takes rank then suit.
     */
    public static PlayingCard cardFor(Suit suit, Rank rank) {
        return new PlayingCardImpl(rank,suit);
    }

    public static Card cardFor(CardDTO card) {
        return fromCardDTO.apply(card);
    }

    public static boolean isFaceDown(CardDTO card) {
        return card instanceof FaceDownCardDTO;
    }

    public static boolean isFaceDown(Card card) {
        return card instanceof FaceDownCard;
    }

    /**
     * A card that is already face-down is returned as is, so it is never wrapped twice.
     */
    public static FaceDownCard faceDown(Card card) {
        return isFaceDown(card) ? (FaceDownCard) card : FaceDownCard.get(card);
    }

    public static Card faceUp(Card card) {
        return isFaceDown(card) ? ((FaceDownCard) card).reveal() : card;
    }

    public static Card flip(Card card) {
        return toFlipped.apply(card);
    }

    public static List<Card> faceUpList(Iterable<? extends Card> cards) {
        return Lists.newArrayList(Iterables.transform(cards, faceUp));
    }

    public static List<Card> faceDownList(Iterable<? extends Card> cards) {
        return Lists.newArrayList(Iterables.transform(cards, faceDown));
    }

    /**
     * The last element is the top and the first is the bottom; both methods return null on an
     * empty list instead of throwing.
     */
    public static Card topOf(List<Card> cards) {
        return cards.isEmpty() ? null : cards.get(cards.size() - 1);
    }

    public static Card bottomOf(List<Card> cards) {
        return cards.isEmpty() ? null : cards.get(0);
    }

    public static boolean isCourtCard(PlayingCard c) {
        return c.getRank().isCourt();
    }

    /**
     * Compares suits by enum identity; a card that is not a PlayingCard never matches. withRank
     * does the same for rank.
     */
    public static final Predicate<Card> withSuit(final Suit s) {
        return new Predicate<Card>() {
            @Override
            public boolean apply(Card input) {
                return input instanceof PlayingCard && ((PlayingCard) input).getSuit() == s;
            }
        };
    }
    public static final Predicate<Card> withRank(final Rank r) {
        return new Predicate<Card>() {
            @Override
            public boolean apply(Card input) {
                return input instanceof PlayingCard && ((PlayingCard) input).getRank() == r;
            }
        };
    }

    public static final Set<? extends PlayingCard> allOfRank(Rank r) {
        ImmutableSet.Builder<PlayingCard> builder = ImmutableSet.builder();
        for(Suit s:Suit.values()) {
            builder.add(cardFor(s,r));
        }
        return builder.build();
    }


    /**
     * Unlike the other helpers this needs a Cards instance; it delegates to the same toCardDTO
     * function.
     */
    public CardDTO toCardDTO(Card c) {
        return toCardDTO.apply(c);
    }

    /**
     * Draws without replacement: each round takes a randomly indexed element out of a copy of the
     * input and appends it. Example: [A, B, C] with draws 1, 0, 0 gives B, then A from [A, C],
     * then C, so [B, A, C]. The input is left unchanged, and randomNumber(n) must return 0 to n-1
     * or get throws.
     */
    public static <T extends Card> List<T> shuffled(RandomProvider random, Iterable<T> in) {
        List<T> shuffled = new ArrayList<>();
        List<T> unshuffled = Lists.newArrayList(in);
        while (!unshuffled.isEmpty()) {
            int index = random.randomNumber(unshuffled.size());
            shuffled.add(unshuffled.get(index));
            // remove(int) drops by position, so only the drawn slot goes even when the list holds
            // equal cards.
            unshuffled.remove(index);
        }
        return shuffled;
    }
}
