/*
 * Mutable bean answering what may be done with a run of cards. It holds two index ranges on the
 * source pile, a hint for the source, the piles that accept the run and hints from piles that
 * refuse it. The lists are created empty, and the getters return them directly, so a builder can
 * add to them in place.
 */
package com.prilarex.cards.rest.api;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * What may be done with a run of cards: the range of the source pile that may be taken, the range
 * granted of the one asked for, the piles that would accept the cards and hints from those that
 * would not. Both lists start empty, so a reply that names no target still has them.
 */
public class AllowedGesturesDTO
{
  /**
   * Both ends of this range, like the other int fields, stay 0 until set.
   */
  private int minAllowedSourceIndex;

  private int maxAllowedSourceIndex;

  /**
   * The range actually granted, kept apart from the allowed range above.
   */
  private int minSourceIndex;

  private int maxSourceIndex;

  private String sourceHint;

  /**
   * The getter returns this same list, so additions through it go straight into the reply.
   */
  private List<GestureTargetDTO> gestureTargets = Lists.newArrayList();

  private List<TargetHintDTO> targetHints = Lists.newArrayList();

  public int getMinAllowedSourceIndex() {
    return minAllowedSourceIndex;
  }

  public void setMinAllowedSourceIndex(int minAllowedSourceIndex) {
    this.minAllowedSourceIndex = minAllowedSourceIndex;
  }

  public int getMaxAllowedSourceIndex() {
    return maxAllowedSourceIndex;
  }

  public void setMaxAllowedSourceIndex(int maxAllowedSourceIndex) {
    this.maxAllowedSourceIndex = maxAllowedSourceIndex;
  }

  public int getMinSourceIndex() {
    return minSourceIndex;
  }

  public void setMinSourceIndex(int minSourceIndex) {
    this.minSourceIndex = minSourceIndex;
  }

  public int getMaxSourceIndex() {
    return maxSourceIndex;
  }

  public void setMaxSourceIndex(int maxSourceIndex) {
    this.maxSourceIndex = maxSourceIndex;
  }

  public String getSourceHint() {
    return sourceHint;
  }

  public void setSourceHint(String sourceHint) {
    this.sourceHint = sourceHint;
  }

  public List<GestureTargetDTO> getGestureTargets() {
    return gestureTargets;
  }

  public void setGestureTargets(List<GestureTargetDTO> gestureTargets) {
    // Replaces the list outright. Passing null removes the empty-list default, and
    // getGestureTargets then returns null.
    this.gestureTargets = gestureTargets;
  }

  public List<TargetHintDTO> getTargetHints() {
    return targetHints;
  }

  public void setTargetHints(List<TargetHintDTO> targetHints) {
    // Replaces the list outright. Passing null removes the empty-list default.
    this.targetHints = targetHints;
  }
}
