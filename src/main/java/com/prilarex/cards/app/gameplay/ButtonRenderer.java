/*
 * Declares access to the dealer button drawable and its transforms: current position, home
 * position, and setters.
 */
package com.prilarex.cards.app.gameplay;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

public interface ButtonRenderer  {
    Matrix getDealerButtonPos();

    void setDealerButton(Drawable dealerButton, Matrix dealerButtonTransform);

    void setDealerButtonPos(Matrix dealerButtonTransform, boolean updating);

    Drawable getDealerButton();

    Matrix getDealerButtonHomePos();
}
