/*
 * Describes one pile in a game template, with every field bound as an XML attribute: card and pile
 * orientation, name, x and y position, preferred size and view policy; the name is also exposed
 * through HasName.
 */
package com.prilarex.cards.impl.games.sandbox.templatedto;

import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.name.HasName;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

@XmlBindAccessorType(XmlBindAccessType.FIELD)
public class PileTemplateDTO implements HasName {
    @XmlBindAttribute
    private CardOrientation cardOrientation;
    @XmlBindAttribute
    private String name;
    @XmlBindAttribute
    private PileOrientation pileOrientation;
    /**
     * When unset, the coordinates and preferredSize hold the Java default of 0.
     */
    @XmlBindAttribute
    private float pileX;
    @XmlBindAttribute
    private float pileY;
    @XmlBindAttribute
    private int preferredSize;
    /**
     * Defaults to EITHER, so a template that never sets a policy carries EITHER rather than null;
     * the two orientation fields have no default and start as null.
     */
    @XmlBindAttribute
    private PileView.Policy policy = PileView.Policy.EITHER;

    public CardOrientation getCardOrientation() {
        return cardOrientation;
    }

    public void setCardOrientation(CardOrientation cardOrientation) {
        this.cardOrientation = cardOrientation;
    }

    public PileOrientation getPileOrientation() {
        return pileOrientation;
    }

    public void setPileOrientation(PileOrientation pileOrientation) {
        this.pileOrientation = pileOrientation;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getPileX() {
        return pileX;
    }

    public void setPileX(float pileX) {
        this.pileX = pileX;
    }

    public float getPileY() {
        return pileY;
    }

    public void setPileY(float pileY) {
        this.pileY = pileY;
    }

    public int getPreferredSize() {
        return preferredSize;
    }

    public void setPreferredSize(int preferredSize) {
        this.preferredSize = preferredSize;
    }

    public PileView.Policy getPolicy() {
        return policy;
    }

    public void setPolicy(PileView.Policy policy) {
        this.policy = policy;
    }
}
