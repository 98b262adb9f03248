/*
 * Default player colours, each converted once from a packed ARGB int whose top byte ff makes it
 * opaque.
 */
package com.prilarex.cards.rest.api;

public enum PlayerColours
{
  PINK(0xffff7f9d),
  ORANGE(0xffffb000),
  LIGHT_BLUE(0xff86faff),
  YELLOW(0xfff3ff86),
  LIME(0xff86ff8a),
  PURPLE(0xfff97fff);

  private final com.prilarex.utils.graphics.Colour colour;

  PlayerColours(int argb) {
    colour = com.prilarex.utils.graphics.Colour.fromARGB(argb);
  }

  public com.prilarex.utils.graphics.Colour getColour() {
    return colour;
  }

  /**
   * Returns true on an exact match with any of the six ARGB values; otherwise alpha decides.
   * 0x00123456 gives true, while 0xff000000 gives false.
   */
  public static boolean isDefaultColour(int argb) {
    boolean result = false;
    for (PlayerColours c: values()) {
      if (c.getColour().getARGB() == argb) {
        result = true;
        break;
      }
    }
    if (!result) {
      // Any fully transparent colour also counts as default.
      result = com.prilarex.utils.graphics.Colour.fromARGB(argb).getAlpha() == 0;
    }
    return result;
  }
}
