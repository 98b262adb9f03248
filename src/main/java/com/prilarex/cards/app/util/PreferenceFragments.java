/*
 * Reads the text and hint colours from a theme once and gives them to the EditText of every
 * EditTextPreference in a preference tree. The public method resolves the colours, and the private
 * overload walks the tree depth first with them, going down into nested groups.
 */
package com.prilarex.cards.app.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.EditText;

/**
 * Helpers for preference fragments.
 */
public class PreferenceFragments {
    /**
     * The order matters: index 0 is read as the text colour and index 1 as the hint colour, so any
     * change here must match the getColorStateList calls.
     */
    private static final int[] TEXT_COLOUR_ATTRS = { android.R.attr.textColorPrimary, android.R.attr.textColorHint };

    /**
     * An EditTextPreference makes its EditText with the activity's theme, but shows it in a dialog
     * of another theme, where the text colours may not show. This gives the EditText of every
     * EditTextPreference in the group, and in the groups within it, the text and hint colours of
     * the dialog's theme.
     */
    public static void fixupBrokenEditTexts(Resources.Theme theme, PreferenceGroup group) {
        // Both colours are read out before the finally block recycles the array, because a
        // recycled TypedArray must not be used again.
        TypedArray a = theme.obtainStyledAttributes(TEXT_COLOUR_ATTRS);
        ColorStateList textColour;
        ColorStateList hintColour;
        try {
            textColour = a.getColorStateList(0);
            hintColour = a.getColorStateList(1);
        } finally {
            a.recycle();
        }
        fixupBrokenEditTexts(group, textColour, hintColour);
    }

    private static void fixupBrokenEditTexts(PreferenceGroup group, ColorStateList textColour, ColorStateList hintColour) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof EditTextPreference) {
                EditText editText = ((EditTextPreference) preference).getEditText();
                // A null colour means the theme does not define that attribute, and then the
                // EditText keeps the colour it already has.
                if (textColour != null) {
                    editText.setTextColor(textColour);
                }
                if (hintColour != null) {
                    editText.setHintTextColor(hintColour);
                }
            } else if (preference instanceof PreferenceGroup) {
                // Groups such as categories and nested screens are searched the same way with the
                // same colours, so EditTexts at any depth are reached.
                fixupBrokenEditTexts((PreferenceGroup) preference, textColour, hintColour);
            }
        }
    }
}
