/*
 * Supplies the deck-type chooser with the built-in decks named in DeckDTO.BUILTIN_DECKS. The
 * constructor reads each deck's metadata and thumbnail from the DeckProvider into a fixed list, in
 * that order. The selection is held as a deck name: getSelected looks it up in the list, and
 * setSelected updates it and posts a ListChangedEvent on the EventBus when the choice changes.
 */
package com.prilarex.cards.app.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.prilarex.cards.R;
import com.prilarex.cards.app.decks.chooser.DeckChooserStore;
import com.prilarex.cards.app.dlc.DeckInfo;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.utils.name.HasName;
import com.prilarex.utils.name.Names;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class DeckTypeChooserStore implements DeckChooserStore {
    /**
     * Deck info for a built-in deck, always reported as unlocked, installed, built-in and enabled,
     * without corner index label support; only the name, thumbnail, label, description URI and SKU
     * vary.
     */
    static class SimpleDeckInfo implements DeckInfo, HasName {
        private final String name;
        private final Drawable drawable;
        private final String label;
        private final String descriptionUri;
        private final String skuId;

        public SimpleDeckInfo(String name, Drawable drawable, String label, String descriptionUri, String skuId) {
            this.name = name;
            this.drawable = drawable;
            this.label = label;
            this.descriptionUri = descriptionUri;
            this.skuId = skuId;
        }

        @Override
        public boolean isLocked() {
            return false;
        }

        @Override
        public InstallState isInstalled() {
            return InstallState.INSTALLED;
        }

        @Override
        public boolean isBuiltin() {
            return true;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescriptionUri() {
            return descriptionUri;
        }

        @Override
        public String getSkuId() {
            return skuId;
        }

        @Override
        public boolean isCornerIndexLabelsSupported() {
            return false;
        }
    }

    private final List<SimpleDeckInfo> decks = new ArrayList<>();
    private final Context context;
    private final EventBus eventBus;
    private String selectedDeckName;

    public DeckTypeChooserStore(Context context, EventBus eventBus, DeckProvider deckProvider, String selectedDeckName) {
        this.context = context;
        this.eventBus = eventBus;
        this.selectedDeckName = selectedDeckName;
        Resources res = context.getResources();
        // The thumbnail density comes from a dimension resource and is truncated to int.
        int thumb_density = (int) res.getDimension(R.dimen.deck_thumbnail_density);
        for (String deckName : DeckDTO.BUILTIN_DECKS) {
            DeckProvider.DeckMetadata md = deckProvider.getMetadata(deckName);
            String label = md.label;
            Drawable thumbDrawable = null;
            String descriptionUri = md.descriptionUrl == null ? "" : md.descriptionUrl.toString();
            // A failed thumbnail load is logged and leaves the drawable null; the deck is still
            // listed.
            try {
                DeckProvider.AssetData thumbData = deckProvider.getThumbnail(md.getName(), thumb_density);
                Bitmap bitmap = BitmapFactory.decodeByteArray(thumbData.data, 0, thumbData.data.length);
                // Marking the bitmap as 480 dpi makes BitmapDrawable scale it relative to the
                // screen density.
                bitmap.setDensity(480);
                thumbDrawable = new BitmapDrawable(res, bitmap);
            } catch (IOException ex) {
                Logger.getLogger(DeckTypeChooserStore.class.getName())
                        .log(Level.WARNING, "Unable to load builtin deck thumbnail", ex);
            }
            decks.add(new SimpleDeckInfo(md.getName(), thumbDrawable, label, descriptionUri, md.skuId));
        }

    }

    @Override
    public int size() {
        // Counts the built-in names; the constructor adds one entry per name, so this equals the
        // size of decks.
        return DeckDTO.BUILTIN_DECKS.size();
    }

    @Override
    public DeckInfo getDeck(int index) {
        // Out-of-range indexes yield null instead of throwing.
        return index >= 0 && index < decks.size() ? decks.get(index) : null;
    }

    @Override
    public SimpleDeckInfo getSelected() {
        // Finds the deck whose name equals selectedDeckName; returns null when no built-in deck
        // has that name.
        return Iterables.tryFind(decks, Names.withName(selectedDeckName)).orNull();
    }

    @Override
    public void setSelected(DeckInfo selected) {
        // Callers must pass a SimpleDeckInfo, or the cast below fails. SimpleDeckInfo does not
        // override equals, so the check compares references, and an event is posted only when a
        // different instance is chosen.
        assert selected instanceof SimpleDeckInfo;
        SimpleDeckInfo selectedInfo = (SimpleDeckInfo) selected;
        if (!Objects.equal(selected, getSelected())) {
            selectedDeckName = selectedInfo.getName();
            eventBus.post(new DeckChooserStore.ListChangedEvent());
        }
    }
}
