/*
 * Hosts the start screen's nav drawer: a RecyclerView of menu and recent-game rows plus a profile
 * picture and name. The adapter is created in onStart and cleared in onStop, so its attach and
 * detach work (controller callbacks, broadcast receiver) follows the fragment's visible lifetime.
 * The profile picture is drawn clipped to a circle, with a pencil overlay in its bottom-right
 * corner when the profile adapter allows editing.
 */
package com.prilarex.cards.app.start;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.prilarex.android.util.context.Contexts;
import com.prilarex.cards.R;

import java.util.List;

/**
 * The nav drawer in the start activity
 */
public class StartDrawerFragment extends Fragment {
    private RecyclerView recyclerView;
    private ImageView profileImageView;
    private TextView profileLabel;
    /**
     * Null until the first onStart; the image click listener checks for that.
     */
    private ProfileAdapter profileAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.start_drawer_fragment, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.nav_drawer_recyclerview);
        profileImageView = (ImageView) root.findViewById(R.id.drawer_profile_imageview);
        profileLabel = (TextView) root.findViewById(R.id.drawer_profile_label);
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileAdapter != null && profileAdapter.canEditProfilePic()) {
                    profileAdapter.launchProfilePicEditor();
                }
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The unwrapped activity must implement StartDrawerAdapter.Controller or this cast throws
        // ClassCastException.
        recyclerView.setAdapter(new StartDrawerAdapter(
                (StartDrawerAdapter.Controller) Contexts.unwrappedActivity(getActivity())));
        profileAdapter = new AnonymousAuthProfileAdapter(getActivity());
        profileLabel.setText(profileAdapter.getProfileName());
        Resources.Theme theme = getActivity().getTheme();
        final Drawable profilePic = profileAdapter.getProfilePic();
        // An ArcShape sweeping 0 to 360 degrees fills an oval, and the shader below paints the
        // picture through it, giving a round crop at the picture's own intrinsic size.
        PaintDrawable profileCutout = new PaintDrawable(Color.BLACK);
        profileCutout.setShape(new ArcShape(0, 360));
        profileCutout.setIntrinsicWidth(profilePic.getIntrinsicWidth());
        profileCutout.setIntrinsicHeight(profilePic.getIntrinsicHeight());
        profileCutout.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            Bitmap bitmap;
            @Override
            public Shader resize(int width, int height) {
                // Called with the drawable's current size; the picture is rendered into a fresh
                // bitmap of that size each time.
                bitmap = Bitmap.createBitmap(getResources().getDisplayMetrics(),
                        width,
                        height,
                        Bitmap.Config.ARGB_8888);
                // Clears to fully transparent so areas the picture leaves undrawn do not show
                // through the cutout.
                bitmap.eraseColor(0);
                Canvas canvas = new Canvas(bitmap);
                profilePic.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                profilePic.draw(canvas);
                BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Matrix matrix = new Matrix();
                // Scales the bitmap to the requested size; since the bitmap was created at width
                // by height, a 96 by 96 request yields a factor of 1.
                matrix.setScale(1f * width / bitmap.getWidth(), 1f * height / bitmap.getHeight());
                shader.setLocalMatrix(matrix);
                return shader;
            }
        });
        // The cutout is layer 0; the pencil, when added, becomes layer 1, which is the index
        // setLayerInset relies on.
        List<Drawable> drawables = Lists.newArrayList(new Drawable[]{profileCutout});
        float pencilWidth = 0;
        float pencilHeight = 0;
        if (profileAdapter.canEditProfilePic()) {
            VectorDrawableCompat pencil = VectorDrawableCompat.create(getResources(),
                    R.drawable.ic_mode_edit_black_24dp,
                    theme);
            pencilWidth = pencil.getIntrinsicWidth();
            pencilHeight = pencil.getIntrinsicHeight();
            pencil.setTint(ResourcesCompat.getColor(getResources(), R.color.nav_drawer_item_fg, theme));
            drawables.add(pencil);
        }
        LayerDrawable drawable = new LayerDrawable(drawables.toArray(new Drawable[0]));
        if (profileAdapter.canEditProfilePic()) {
            float profileWidth = getResources().getDimensionPixelSize(R.dimen.drawer_profile_width);
            float profileHeight = getResources().getDimensionPixelSize(R.dimen.drawer_profile_height);
            // Left and top insets push the pencil into the bottom-right corner: a 72 px profile
            // with a 24 px pencil gives insets of 48.
            drawable.setLayerInset(1, (int)(profileWidth-pencilWidth), (int)(profileHeight-pencilHeight), 0, 0);
        }
        profileImageView.setImageDrawable(drawable);
    }

    @Override
    public void onStop() {
        // Removing the adapter triggers its onDetachedFromRecyclerView, unregistering its receiver
        // and notifying the controller.
        recyclerView.setAdapter(null);
        super.onStop();
    }
}
