/*
 * Serializable card with asset name, short name, orientation, offset and rotation; withOffset and
 * withRotation return a Card.
 */
package com.prilarex.cards.api;

import java.io.Serializable;

public interface Card extends Serializable {
    String getAssetName();
    String getShortName();
    int getAssetOrientation();
    Card withOffset(int x, int y);
    int getOffsetX();
    int getOffsetY();
    Card withRotation(int r);
    int getRotation();
}
