/*
 * Holds the app's permission name as a nested string constant.
 */
package com.prilarex.cards;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.prilarex.cards.permission.C2D_MESSAGE";
  }
}
