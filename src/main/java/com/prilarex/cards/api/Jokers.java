/*
 * Creates and looks up jokers backed by a private JokerImpl whose equality and hash depend only on
 * the short name. RED() and BLACK() build a new instance on each call, yet two RED() results still
 * compare equal.
 */
package com.prilarex.cards.api;

import com.google.common.base.Objects;
import com.prilarex.cards.impl.AbstractCard;

import java.util.Locale;

public class Jokers {
    public static Joker BLACK() {
        return new JokerImpl("BLACK", null, 0);
    }
    public static Joker RED() {
        return new JokerImpl("RED", null, 0);
    }
    public static Joker newInstance(String shortName, String assetName, int assetOrientation) {
        return new JokerImpl(shortName, assetName, assetOrientation);
    }
    /**
     * Case-sensitive: only "RED" and "BLACK" are accepted, any other name throws
     * IllegalArgumentException, and a null name throws NullPointerException from the string
     * switch.
     */
    public static Joker forName(String name) {
        Joker joker;
        switch (name) {
            case "RED": joker = RED(); break;
            case "BLACK": joker = BLACK(); break;
            default: throw new IllegalArgumentException();
        }
        return joker;
    }

    private static class JokerImpl extends AbstractCard implements Joker {
        private static final long serialVersionUID = 1L;
        private final String shortName;
        private final String assetName;
        private final int assetOrientation;

        public JokerImpl(String shortName, String assetName, int assetOrientation) {
            this.shortName = shortName;
            this.assetName = assetName;
            this.assetOrientation = assetOrientation;
        }
        private JokerImpl(JokerImpl other) {
            super(other);
            this.shortName = other.shortName;
            this.assetName = other.assetName;
            this.assetOrientation = other.assetOrientation;
        }

        /**
         * The copy constructor also copies the base card state through super(other).
         */
        @Override
        protected JokerImpl makeClone() {
            return new JokerImpl(this);
        }

        @Override
        public String getShortName() {
            return shortName;
        }

        @Override
        public String getAssetName() {
            // Without an explicit asset name one is built from the lower-cased short name, so RED
            // gives standard54.red_joker; Locale.US keeps the lowering independent of the default
            // locale.
            return assetName != null ? assetName : "standard54." + getShortName().toLowerCase(Locale.US) + "_joker";
        }

        @Override
        public int getAssetOrientation() {
            return assetOrientation;
        }

        @Override
        public int hashCode() {
            // Uses only shortName, matching equals; assetName and assetOrientation play no part,
            // and a null shortName hashes to 145.
            return Objects.hashCode(shortName) + 145;
        }

        @Override
        public boolean equals(Object obj) {
            // Equal when obj has exactly the same class and an equal shortName.
            return obj != null
                    ? getClass() == obj.getClass()
                        ? Objects.equal(shortName, ((JokerImpl)obj).shortName)
                        : false
                    : false;
        }
    }
}
