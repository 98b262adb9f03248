/*
 * Shows each list item as one line of text in an Android list or spinner, using a supplied
 * function to turn items into strings (their toString by default). A predicate that can be
 * replaced at any time hides items. Count, position lookup, iteration and both view methods all
 * work on the filtered list, which is recomputed on every call rather than cached. Rows and
 * drop-down rows are inflated from two separate layout resources, and each must have a TextView as
 * its root.
 */
package com.prilarex.util.android.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.List;

public class StringAdapter<T> extends BaseAdapter implements Iterable<T> {
	/**
	 * Held by reference, not copied, so later edits to the list show up on the next call, but
	 * observers are only notified through setPredicate.
	 */
	private final Iterable<T> items;
	private final Function<Integer, Long> idFunc;
	private final Context context;
	private final int dropDownResourceId;
	private final int textResourceId;
	private final LayoutInflater inflater;
	private final Function<T, String> toString;
	private Predicate<T> predicate;
	
	public StringAdapter(Context context, int dropDownResourceId, int textResourceId, List<T> items) {
		this(context, dropDownResourceId, textResourceId, items, (Function<T, String>) Functions.toStringFunction());
	}
	
	public StringAdapter(Context context, int dropDownResourceId, int textResourceId, List<T> items, Function<T, String> toString) {
		this.items = items;
		this.predicate = Predicates.alwaysTrue();
		idFunc = new Function<Integer, Long>() {

			@Override
			public Long apply(Integer input) {
				return Long.valueOf(input);
			}};
		this.context = context;
		this.dropDownResourceId = dropDownResourceId;
		this.textResourceId = textResourceId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.toString = toString;
	}
	
	@Override
	public int getCount() {
		return Iterables.size(Iterables.filter(items, predicate));
	}

	@Override
	public T getItem(int pos) {
		// Walks the filtered items up to pos, so the cost grows with pos; a pos at or past
		// getCount() throws IndexOutOfBoundsException.
		return Iterables.get(Iterables.filter(items, predicate), pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is just the filtered position, so an item's id shifts when the predicate or list
		// changes; the item now at position 3 gets id 3.
		return idFunc.apply(pos);
	}

	@Override
	public View getDropDownView(int pos, View view, ViewGroup parent) {
		TextView tv = (TextView) view;
		if (null == tv) {
			tv = (TextView) inflater.inflate(dropDownResourceId, parent, false);
		}
		tv.setText(toString.apply(getItem(pos)));
		return tv;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		TextView tv = (TextView) view;
		if (null == tv) {
			tv = (TextView) inflater.inflate(textResourceId, parent, false);
		}
		tv.setText(toString.apply(getItem(pos)));
		return tv;
	}
	
	public void setPredicate(Predicate<T> predicate) {
		// Compared by reference, so passing the current predicate again sends no change notice.
		if (predicate != this.predicate) {
			this.predicate = predicate;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public Iterator<T> iterator() {
		return Iterables.filter(items, predicate).iterator();
	}
}
