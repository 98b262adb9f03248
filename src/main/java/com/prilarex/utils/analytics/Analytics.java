/*
 * Declares an analytics sink that reports exceptions, screen hits, events and free-form messages,
 * and also holds dimensions and a stats on/off switch that sit outside any single hit. Hit and
 * Event share AbstractHit, which gathers per-hit dimension and metric pairs in the order they are
 * added, while Event also carries a category, an action, a value and an optional label.
 */
package com.prilarex.utils.analytics;

import com.google.common.collect.Lists;
import com.prilarex.utils.Pair;

import java.util.List;

public interface Analytics {
	public void sendException(Throwable throwable, String description);
	public void sendScreenHit(final Hit hit);
	
	
	/**
	 * The self type T lets addDimension and addMetric return the concrete Hit or Event so calls
	 * chain, e.g. new Hit("home").addDimension(d, 1).addMetric(m, 2); the unchecked casts hold as
	 * long as each subclass passes itself as T.
	 */
	public static abstract class AbstractHit<T extends AbstractHit<T>> {
		/**
		 * Pairs keep insertion order and duplicates, so adding the same dimension twice stores
		 * both entries.
		 */
		public final List<Pair<AbstractDimension, Object>> dimensions = Lists.newArrayList();
		public final List<Pair<AbstractMetric, Integer>> metrics = Lists.newArrayList();
		
		@SuppressWarnings("unchecked")
		public T addDimension(AbstractDimension d, Object value) {
			dimensions.add(Pair.of(d, value));
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T addMetric(AbstractMetric metric, int value) {
			metrics.add(Pair.of(metric, value));
			return (T) this;
		}
	}	
	
	public static class Hit extends AbstractHit<Hit> {
		public final String screenName;
		/**
		 * Leaves screenName null.
		 */
		public Hit() {
			this(null);
		}
		public Hit(String screenName) {
			this.screenName = screenName;
		}
	}
	
	public boolean init();

	public void sendEvent(Event event);
	
	public static class Event extends AbstractHit<Event> {
		public final AbstractCategory category;
		public final AbstractAction action;
		/**
		 * value and label stay mutable after construction; label is null until setLabel is called.
		 */
		public int value;
		public String label;

		public Event(final AbstractCategory c, final AbstractAction a, final int value) {
			this.category = c;
			this.action = a;
			this.value = value;
		}
		public Event setLabel(final String l) {
			this.label = l;
			return this;
		}
	}
	public void sendEvent(final AbstractCategory category, final AbstractAction action, final int value);
	
	public void setStatsEnabled(boolean enabled);
	
	public void addDimension(final AbstractDimension dimension, final Object value);
	
	public void removeDimension(final AbstractDimension dimension);

	public void sendMessage(String message);
}
