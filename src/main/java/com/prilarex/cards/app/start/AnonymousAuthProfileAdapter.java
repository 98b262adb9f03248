/*
 * Supplies the start screen's profile name and picture from an anonymous auth provider. The
 * picture is a LevelListDrawable that starts on a grey-backed person icon and switches to a bitmap
 * decoded from the auth result's image bytes when there are any. The auth result is fetched once
 * without UI and then cached. The constructor triggers that fetch, so the picture level is already
 * settled when getProfilePic is first called. Name editing and the picture editor are handed on to
 * the provider.
 */
package com.prilarex.cards.app.start;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.res.ResourcesCompat;

import com.google.common.io.Closeables;
import com.prilarex.cards.R;
import com.prilarex.cards.app.auth.AnonymousAuthProvider;
import com.prilarex.cards.app.auth.AuthResult;

import java.io.ByteArrayInputStream;

class AnonymousAuthProfileAdapter implements ProfileAdapter
{


    private final Activity activity;
    private LayerDrawable placeholderPic;
    private LevelListDrawable profilePic;
    private AuthResult authResult;
    private AnonymousAuthProvider provider;
    /**
     * A new LevelListDrawable is at level 0, so the placeholder shows until LEVEL_PROFILE is set.
     */
    private static final int LEVEL_PLACEHOLDER = 0;
    private static final int LEVEL_PROFILE = 1;

    public AnonymousAuthProfileAdapter(Activity activity)
    {
        this.activity = activity;
        provider = new AnonymousAuthProvider();
        // A flat rectangle in the theme's dark grey sits beneath the vector person icon in the
        // layer stack.
        PaintDrawable placeholderBgDrawable = new PaintDrawable(ResourcesCompat.getColor(activity.getResources(), R.color.darker_medium_grey, activity.getTheme()));
        placeholderBgDrawable.setShape(new RectShape());
        placeholderPic = new LayerDrawable(
                new Drawable[] {
                        placeholderBgDrawable,
                        VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_person_black_24dp, activity.getTheme())
                }
        );
        profilePic = new LevelListDrawable();
        // The placeholder covers level 0 only; getAuthResult adds the profile bitmap at level 1.
        profilePic.addLevel(LEVEL_PLACEHOLDER, LEVEL_PLACEHOLDER, placeholderPic);
        // Must run after profilePic exists, because loading the auth result may add the profile
        // level to it.
        getAuthResult();
    }

    @Override
    public Drawable getProfilePic()
    {
        // Returns the same LevelListDrawable instance on every call.
        return profilePic;
    }

    @Override
    public String getProfileName()
    {
        return getAuthResult().name;
    }

    @Override
    public boolean canEditProfileName()
    {
        return provider.hasPermission(activity);
    }

    @Override
    public void setProfileName(String name)
    {
        provider.setProfileName(name);
    }

    @Override
    public boolean canEditProfilePic()
    {
        // Always true; whether an editor actually opens is left to the provider's
        // tryLaunchProfileEditor.
        return true;
    }

    @Override
    public void launchProfilePicEditor()
    {
        provider.tryLaunchProfileEditor(activity);
    }

    private AuthResult getAuthResult()
    {
        // The result is cached in the field, so the provider is asked only once per adapter.
        if (authResult == null) {
            authResult = provider.getAuthResultNoUI(activity);
            // A missing or empty image leaves the placeholder level showing.
            if (authResult.profileImage != null && authResult.profileImage.length > 0) {
                ByteArrayInputStream is = new ByteArrayInputStream(authResult.profileImage);
                try {
                    BitmapDrawable authPic = new BitmapDrawable(activity.getResources(), is);
                    profilePic.addLevel(LEVEL_PROFILE, LEVEL_PROFILE, authPic);
                    profilePic.setLevel(LEVEL_PROFILE);
                    // Setting the target density to the bitmap's own density makes it draw without
                    // density scaling.
                    authPic.setTargetDensity(authPic.getBitmap().getDensity());
                } finally {
                    Closeables.closeQuietly(is);
                }
            }
        }
        return authResult;
    }
}
