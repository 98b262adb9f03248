/*
 * Holds one navigation drawer entry: its label resource, its click handler, and two tinted copies
 * of its icon, one for the selected state and one for the unselected state, colored from a
 * ColorStateList.
 */
package com.prilarex.cards.app.start;

import android.content.res.ColorStateList;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

class DrawerListItem
{
    public int labelResourceId;
    public View.OnClickListener clickListener;
    public Drawable selectedIconResource;
    public Drawable unselectedIconResource;

    private final LightingColorFilter menuIconSelectedFilter;
    private final LightingColorFilter menuIconUnselectedFilter;

    public DrawerListItem(Drawable iconResource, int labelResourceId, View.OnClickListener clickListener, ColorStateList tints)
    {
        this.labelResourceId = labelResourceId;
        this.clickListener = clickListener;
        // TODO how to get the correct color here? The selected color is slightly different to the unselected
        // color.....
        final int[] SELECTED = new int[] { android.R.attr.state_selected };
        final int[] UNSELECTED = new int[0];
        // A LightingColorFilter with multiply 0 and add set to the tint replaces each pixel's RGB
        // with the tint and keeps its alpha, so the icon becomes a solid shape in that color. The
        // empty state set selects the list's default entry, and 0 is the fallback when no entry
        // matches.
        menuIconSelectedFilter = new LightingColorFilter(0, tints.getColorForState(SELECTED, 0));
        menuIconUnselectedFilter = new LightingColorFilter(0, tints.getColorForState(UNSELECTED, 0));
        setIconResource(iconResource);
    }

    final void setIconResource(Drawable iconResource)
    {
        if (iconResource != null) {
            // Each copy is made from the constant state and mutated, so its color filter does not
            // spread to other drawables that share that state, including the passed icon.
            selectedIconResource = iconResource.getConstantState().newDrawable().mutate();
            selectedIconResource.setColorFilter(menuIconSelectedFilter);
            unselectedIconResource = iconResource.getConstantState().newDrawable().mutate();
            unselectedIconResource.setColorFilter(menuIconUnselectedFilter);
        } else {
            // A null icon clears both copies.
            selectedIconResource = null;
            unselectedIconResource = null;
        }
    }
}
