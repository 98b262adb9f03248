/*
 * Wraps a list of strings in a bean so it can be sent as one entity.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list of strings, such as deck names or SKU ids.
 */
public class StringListDTO
{
  private List<String> strings = new ArrayList<>();

  public StringListDTO() {
  }

  /**
   * Copies the strings at once, so a lazy view passed in is read here.
   */
  public StringListDTO(Iterable<String> strings) {
    // The result is a mutable ArrayList; later changes to the source do not reach it.
    this.strings = Lists.newArrayList(strings);
  }

  public List<String> getStrings() {
    return strings;
  }

  public void setStrings(List<String> strings) {
    this.strings = strings;
  }
}
