/*
 * Sets up the shared REST client machinery once, then builds CardsClient instances for callers.
 * get() initializes ClientProvider with a network executor, binds the listed API packages, hands
 * the first Platform found by ServiceLoader to CardsClient.init, and caches the service. Callers
 * should obtain the service through get() before calling createCardsClient so this setup has run.
 * Each client is given the session id and token saved in the default shared preferences.
 */
package com.prilarex.cards.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.prilarex.android.jaxrs.ClientProvider;
import com.prilarex.android.jaxrs.XmlEntityProvider;
import com.prilarex.android.util.NetworkThreadExecutor;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.rest.api.StringEntityProvider;
import com.prilarex.cards.rest.api.UUIDEntityProvider;
import com.prilarex.platform.Platform;
import com.prilarex.util.android.MainThreadExecutor;
import com.prilarex.xml.bind.api.XmlBindException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.ext.MessageBodyWriter;
import javax.xml.parsers.ParserConfigurationException;

import org.jboss.resteasy.plugins.providers.FormUrlEncodedProvider;
import org.jboss.resteasy.plugins.providers.InputStreamProvider;

public class ClientService {

    private static ClientService sharedInstance;
    /**
     * Created when the class loads, using the application from CardsApplication.get(), and passed
     * to ClientProvider.init on the first successful setup.
     */
    private static final ExecutorService networkExecutorService = new NetworkThreadExecutor(CardsApplication.get());

    /**
     * Packages handed to ClientProvider.bindPackages during first setup, loaded through this
     * class's class loader.
     */
    public static final List<String> CARDS_REST_PACKAGES = Arrays.asList("com.prilarex.cards.websocket.api",
            "com.prilarex.cards.rest.api", "com.prilarex.cards.rest.api.actions");

    /**
     * Returns the shared client service, creating it on first use.
     */
    public static synchronized ClientService get() throws ParserConfigurationException, XmlBindException {
        // The method is synchronized, so only one thread runs setup; if any step throws,
        // sharedInstance stays null and the next call retries from the start.
        if (sharedInstance == null) {
            try {
                ClientProvider.init(networkExecutorService);
                ClientProvider.bindPackages(ClientService.class.getClassLoader(),
                        CARDS_REST_PACKAGES);

                // Only the first registered Platform is used; if none is registered, next() throws
                // NoSuchElementException, which is not caught here.
                Platform platform = ServiceLoader.load(Platform.class, ClientService.class.getClassLoader()).iterator().next();
                CardsClient.init(platform);

                sharedInstance = new ClientService();
            } catch (IOException|ClassNotFoundException e) {
                // IOException and ClassNotFoundException are logged and rethrown unchecked;
                // ParserConfigurationException and XmlBindException propagate as declared.
                Logger.getLogger(ClientService.class.getName()).log(Level.SEVERE, "Unable to load class.", e);
                throw new RuntimeException(e);
            }
        }
        return sharedInstance;
    }

    /**
     * Session id and token are null when no value has been saved under "session_id" or
     * "session_token".
     */
    public CardsClient createCardsClient(Context context, String cardsEndPoint) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        return new CardsClient(new MainThreadExecutor(context), cardsEndPoint,
                Arrays.<MessageBodyWriter>asList(new UUIDEntityProvider(), new StringEntityProvider(), new XmlEntityProvider(),
                        new FormUrlEncodedProvider(), new InputStreamProvider()),
                context.getClassLoader(),
                prefs.getString("session_id", null),
                prefs.getString("session_token", null));
    }

    public CardsClient createCardsClient(Context context, Uri cardsEndPoint) {
        // Converts the Uri to its string form and delegates to the String overload.
        return createCardsClient(context, cardsEndPoint.toString());
    }
}
