/*
 * Sits between a server probe and the real collector. Servers on any host other than the
 * configured remote server pass straight through. A server on the remote host first triggers a
 * license check through a client for that host's cards-server. Whatever the check decides, the
 * server is forwarded once its callback fires, so the outcome changes only what is logged.
 */
package com.prilarex.cards.app.serverbrowser;

import android.app.Activity;

import com.google.android.vending.licensing.AuthzResponse;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.common.base.Objects;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.activation.PrefsPolicy;
import com.prilarex.cards.app.activation.SimpleLicenseValidatorFactory;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.xml.bind.api.XmlBindException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

public class ActivatingServiceCollector implements ServiceCollector {
    private static final Logger log = Logger.getLogger(ActivatingServiceCollector.class.getName());
    private final ServiceCollector delegate;
    private Activity context;

    public ActivatingServiceCollector(ServiceCollector delegate, Activity context) {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    public void serviceDiscovered(final GameServer server) {
        URL remoteServerURL = IPScanServiceFinder.remoteServerURL(context);
        // An unparsable remote setting also yields null, and then every server passes through
        // unchecked.
        if (remoteServerURL == null || !Objects.equal(server.getHost(), remoteServerURL.getHost())) {
            delegate.serviceDiscovered(server);
        } else {
            // check activation against the remote server before passing it on
            try {
                // Resolved against the remote root: a root ending in a slash keeps its path, while
                // one without a slash loses its last segment before cards-server is appended.
                URL baseUrl = new URL(remoteServerURL, "cards-server");
                log.log(Level.INFO, "checking activation for {0}", baseUrl);
                CardsClient client = ClientService.get().createCardsClient(context, baseUrl.toString());
                LicenseChecker checker = new LicenseChecker(new SimpleLicenseValidatorFactory(context, client),
                        context, new PrefsPolicy(context, client));
                // Forwarding happens inside the checker's callback, so it may come after this
                // method has returned.
                checker.checkAccess(new LicenseCheckerCallback() {
                    @Override
                    public void allow(Policy.ResponseCode responseCode, String s) {
                        log.info("Activation allowing access");
                        delegate.serviceDiscovered(server);
                    }

                    @Override
                    public void dontAllow(Policy.ResponseCode responseCode, AuthzResponse authzResponse) {
                        log.log(Level.WARNING, "Activation failed responseCode {0}", responseCode);
                        delegate.serviceDiscovered(server);
                    }

                    @Override
                    public void applicationError(int i) {
                        log.log(Level.WARNING, "Activation failed error code {0}", i);
                        delegate.serviceDiscovered(server);
                    }
                });
            } catch (ParserConfigurationException | XmlBindException | MalformedURLException e) {
                // If the client can't be built, the server is only logged and never forwarded.
                Logger.getLogger(ActivatingServiceCollector.class.getName()).log(Level.WARNING,
                        "Unable to create client", e);
            }
        }
    }
}
