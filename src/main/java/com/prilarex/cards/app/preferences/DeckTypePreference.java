/*
 * Preference for choosing a deck type. The row shows a thumbnail of the persisted deck, and its
 * dialog lists decks through a DeckTypeChooserStore and DeckChooserAdapter, with a web view
 * describing the selected deck. The store and adapter are built each time the dialog is bound and
 * report changes on a private EventBus. This preference listens on that bus from binding until the
 * dialog closes, so each list or selection change reloads the description. On a positive close the
 * selected name is persisted and the row is rebound, which redraws the thumbnail; "standard54" is
 * used whenever no name is stored.
 */
package com.prilarex.cards.app.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.DialogPreference;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.prilarex.android.util.compat.URICompat;
import com.prilarex.android.util.context.Contexts;
import com.prilarex.cards.R;
import com.prilarex.cards.app.decks.chooser.DeckChooserAdapter;
import com.prilarex.cards.app.decks.chooser.DeckChooserStore;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettingsProvider;
import com.prilarex.cards.server.decks.DeckProvider;

import java.io.IOException;
import java.net.URI;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeckTypePreference extends DialogPreference {
	/**
	 * Private to this preference; carries events between the store, the adapter and the subscriber
	 * methods below.
	 */
	private EventBus eventBus;
	private DeckTypeChooserStore store;
	private DeckProvider deckProvider;
	private DeckChooserAdapter adapter;
	private WebView descriptionView;

	@TargetApi(21)
	public DeckTypePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	public DeckTypePreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public DeckTypePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@TargetApi(21)
	public DeckTypePreference(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		eventBus = new EventBus();
		// Takes the first DeckProvider found by ServiceLoader; next() throws
		// NoSuchElementException if none is registered.
		deckProvider = ServiceLoader.load(DeckProvider.class, context.getClassLoader()).iterator().next();
		setLayoutResource(R.layout.preference);
		setWidgetLayoutResource(R.layout.preference_deck_type_widget);
		setDialogLayoutResource(R.layout.preference_deck_type_dialog);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ImageView imageView = view.findViewById(R.id.pref_deck_type_image_view);
		String selectedDeckName = getPersistedString("standard54");
		try {
			DeckProvider.AssetData thumbNailImage = deckProvider.getThumbnail(selectedDeckName, 480);
			Bitmap thumbNail = BitmapFactory.decodeByteArray(thumbNailImage.data, 0, thumbNailImage.data.length);
			// The density set here matches the 480 requested above, so the drawable is scaled as a
			// bitmap drawn for that density.
			thumbNail.setDensity(480);
			imageView.setImageDrawable(new BitmapDrawable(getContext().getResources(), thumbNail));
		} catch (IOException ex) {
			// On a read failure the warning is logged and the image view keeps whatever it showed
			// before.
			Logger.getLogger(DeckTypePreference.class.getName()).log(Level.WARNING, "Unable to read deck thumbnail", ex);
		}
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		RecyclerView recyclerView = view.findViewById(R.id.deck_type_recyclerview);
		String selectedDeckName = getPersistedString("standard54");
		store = new DeckTypeChooserStore(getContext(), eventBus, deckProvider, selectedDeckName);
		adapter = new DeckChooserAdapter(store, eventBus, false, null);
		recyclerView.setAdapter(adapter);
		// Registered after the store exists, since refreshDescription reads it; the registration
		// is undone in onDialogClosed.
		eventBus.register(this);
		descriptionView = view.findViewById(R.id.deck_type_description_webview);
		refreshDescription();
	}
	
	/**
	 * Guava dispatches by parameter type, so each of the two same-named handlers receives only its
	 * own event.
	 */
	@Subscribe
	public void onItemChangedEvent(DeckChooserStore.ListChangedEvent e) {
		refreshDescription();
	}

	@Subscribe
	public void onItemChangedEvent(DeckChooserStore.ItemChangedEvent e) {
		refreshDescription();
	}
	
	private void refreshDescription() {
		DeckTypeChooserStore.SimpleDeckInfo selectedDeck = (DeckTypeChooserStore.SimpleDeckInfo) store.getSelected();
		// The unwrapped activity must implement GameSettingsProvider or this cast throws
		// ClassCastException.
		GameSettingsProvider gameSettingsContext = (GameSettingsProvider) Contexts.unwrappedActivity(getContext());
		URI serverUri = URI.create(gameSettingsContext.getGameContext().getServerUri().toString());
		String descriptionUri = URICompat.resolve(serverUri, selectedDeck.getDescriptionUri()).toString() + "?theme=light";
		descriptionView.loadUrl(descriptionUri);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && store != null) {
			DeckTypeChooserStore.SimpleDeckInfo selected = (DeckTypeChooserStore.SimpleDeckInfo) store.getSelected();
			persistString(selected != null ? selected.getName() : "standard54");
			// Triggers rebinding, which runs onBindView again and shows the thumbnail for the
			// newly persisted name.
			notifyChanged();
		}
		eventBus.unregister(this);
	}

}
