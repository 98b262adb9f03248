/*
 * Edit-text preference for a number that also shows the stored value in a text view in the row's
 * widget area. The row's views are captured when it is created, and getView refreshes the value
 * text from the persisted string each time. The views' enabled state follows the preference.
 */
package com.prilarex.cards.app.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.prilarex.cards.R;

public class IntPreference extends StylableEditTextPreference {

	private TextView textView;
	private TextView titleTextView;
	private TextView summaryTextView;
	private View view;

	public IntPreference(Context context) {
		super(context);
		init();
	}

	@TargetApi(21)
	public IntPreference(Context context, AttributeSet attrs, int defStyle, int styleRes) {
		super(context, attrs, defStyle, styleRes);
		init();
	}

	public IntPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public IntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setLayoutResource(R.layout.preference);
		setWidgetLayoutResource(R.layout.preference_int_widget);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		// Cached here because getView and setValue write to it; both need onCreateView to have run
		// first.
		textView = view.findViewById(R.id.pref_int_value);
		titleTextView = view.findViewById(android.R.id.title);
		summaryTextView = view.findViewById(android.R.id.summary);
		return view;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		textView.setEnabled(isEnabled());
		titleTextView.setEnabled(isEnabled());
		summaryTextView.setEnabled(isEnabled());
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);
		// Shows "0" when nothing is stored yet.
		String currentTextValue = getPersistedString("0");
		textView.setText(currentTextValue);
		return view;
	}
	
	public void setValue(int value) {
		String coerced = String.valueOf(value);
		String oldValue = textView.getText().toString();
		// setText runs only on a change: setValue(5) with "5" displayed does nothing, while with
		// "3" displayed it stores "5".
		if (!Objects.equal(oldValue, coerced)) {
			setText(coerced);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Rebuilds the row so getView shows the newly persisted text.
			notifyChanged();
		}
	}

}
