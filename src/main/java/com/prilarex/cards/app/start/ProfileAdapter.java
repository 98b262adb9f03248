/*
 * Abstracts the profile name and picture shown at start, with flags saying whether each can be
 * edited.
 */
package com.prilarex.cards.app.start;

import android.graphics.drawable.Drawable;

public interface ProfileAdapter
{
    Drawable getProfilePic();
    String getProfileName();
    boolean canEditProfileName();
    void setProfileName(String name);
    boolean canEditProfilePic();
    void launchProfilePicEditor();
}
