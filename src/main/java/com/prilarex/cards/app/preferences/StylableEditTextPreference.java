/*
 * Edit-text preference whose dialog puts its EditText in the container with id edittext_container
 * instead of the default spot, so a custom dialog layout decides where the field sits.
 */
package com.prilarex.cards.app.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prilarex.cards.R;

public class StylableEditTextPreference extends EditTextPreference {

	@TargetApi(21)
	public StylableEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	} 
 
	public StylableEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	} 
 
	public StylableEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 
 
	public StylableEditTextPreference(Context context) {
		super(context);
	}
	
	
	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		// The dialog layout must contain this id, otherwise container is null and addView throws.
		ViewGroup container = dialogView.findViewById(R.id.edittext_container);
		// The field fills the container's width and takes only the height it needs.
		container.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
	}

}
