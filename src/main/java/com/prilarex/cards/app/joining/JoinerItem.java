/*
 * Holds one row of the joiners list: a player, their matching partner if any, and a cached avatar
 * bitmap.
 */
package com.prilarex.cards.app.joining;

import android.graphics.Bitmap;

import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.PlayerDTO;

public class JoinerItem {
    public PlayerDTO player;
    public PartnerDTO partner;
    public Bitmap avatarImage;
}
