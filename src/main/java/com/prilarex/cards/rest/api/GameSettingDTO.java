/*
 * Mutable bean for a single game setting: its description, a flags word and allowed values. It has
 * one value field per value type. populateSetting fills the value field matching the runtime type
 * of a value, and the flags say which field a reader should use.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.Lists;
import com.prilarex.utils.name.HasName;

import java.io.Serializable;
import java.util.List;

/**
 * A game setting and its value. The low four bits of flags give the value type: 1 boolean, 2 enum
 * (by name in stringValue), 3 integer, 4 string; 0x10 modifiable in game, 0x20 modifiable before
 * the game, 0x40 read-only for the receiving player.
 */
public class GameSettingDTO implements HasName
{
  private String name;

  private String label;

  private String description;

  /**
   * E.g. 0x23 reads as (0x23 & 0xF) = 3, an integer, with 0x20 set, so it is modifiable before the
   * game.
   */
  private int flags;

  /**
   * Starts empty. It holds the names an enum value may take.
   */
  private List<String> allowedValues = Lists.newArrayList();

  /**
   * Only one of the three value fields is meaningful, chosen by the low four bits of flags.
   */
  private boolean booleanValue;

  private int intValue;

  private String stringValue;

  /**
   * Puts the value into the field for its type; a null value or one of another type sets nothing.
   */
  public void populateSetting(Serializable value) {
    // Each branch writes one field and clears no other, so a value set earlier of another type
    // stays in its own field.
    if (value instanceof Integer) {
      // Only Integer matches, so a Long or Short sets nothing.
      intValue = (Integer) value;
    } else if (value instanceof Boolean) {
      booleanValue = (Boolean) value;
    } else if (value instanceof Enum) {
      // An enum and a String both land in stringValue. A reader turns an enum back with
      // Enum.valueOf on its name.
      stringValue = ((Enum<?>) value).name();
    } else if (value instanceof String) {
      stringValue = (String) value;
    }
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public List<String> getAllowedValues() {
    return allowedValues;
  }

  public void setAllowedValues(List<String> allowedValues) {
    this.allowedValues = allowedValues;
  }

  public boolean isBooleanValue() {
    return booleanValue;
  }

  public void setBooleanValue(boolean booleanValue) {
    this.booleanValue = booleanValue;
  }

  public int getIntValue() {
    return intValue;
  }

  public void setIntValue(int intValue) {
    this.intValue = intValue;
  }

  public String getStringValue() {
    return stringValue;
  }

  public void setStringValue(String stringValue) {
    this.stringValue = stringValue;
  }
}
