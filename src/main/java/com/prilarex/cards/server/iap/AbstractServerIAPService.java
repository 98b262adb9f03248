/*
 * Maps SKU ids to enabled features and supplies default behaviour for server in-app purchase
 * services. A class-level table is loaded once from a properties resource beside the class.
 * getEnabledFeatures merges the features listed for the requested SKU with those listed for the
 * universal SKU. The other methods return fixed defaults: no promos, admin grants rejected with an
 * IAPException, and an already completed future for licence-server fetches.
 */
package com.prilarex.cards.server.iap;

import com.google.common.util.concurrent.Futures;
import com.prilarex.cards.api.SkuFeature;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractServerIAPService implements ServerIAPService {
    /**
     * Shared by every instance and filled only by the static block below.
     */
    private static final Properties props = new Properties();
    static {
        InputStream is = AbstractServerIAPService.class.getResourceAsStream("SkuFeatureMap.properties");
        try {
            // An IOException here is logged and the table stays empty, so every lookup gets the
            // empty default string.
            props.load(is);
        } catch (IOException ex) {
            Logger.getLogger(AbstractServerIAPService.class.getName()).log(Level.SEVERE, "Unable to load SKU feature map", ex);
        } finally {
            //noinspection EmptyCatchBlock
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public Set<SkuFeature> getEnabledFeatures(String skuId) {
        // gather up features for this sku and also for the universal sku.
        Set<SkuFeature> features = new HashSet<>();
        getEnabledFeatures(skuId, features);
        // Runs second on the same set, so universal features are added to the SKU's own features.
        // The HashSet keeps a feature only once when both SKUs list it.
        getEnabledFeatures(SKU_UNIVERSAL, features);
        return features;
    }

    private static void getEnabledFeatures(String skuId, Collection<SkuFeature> collector) {
        // The key is "skuFeatures." followed by the SKU id, and the value is a comma list. An
        // unlisted SKU gives "", which splits into one empty string that is still passed to
        // safeValueOf.
        String[] featureStrings = props.getProperty("skuFeatures." + skuId, "").split("\\s*,\\s*");
        for(String feature: featureStrings) {
            // trim is needed because the split pattern leaves outer spaces: " A , B " splits into
            // " A" and "B ", which trim turns into "A" and "B".
            collector.add(SkuFeature.safeValueOf(feature.trim()));
        }
    }

    @Override
    public List<PromoInfo> getAvailablePromos(String licenseeId) {
        return Collections.emptyList();
    }

    @Override
    public void adminGrantSku(String licenseeId, String skuId, String grantReason, String grantSpecificToken) throws IAPException {
        throw new IAPException("Admin grants not supported in this implementation.");
    }

    @Override
    public Future<Void> fetchPurchasesFromLicenceServer(String licenseeId) {
        // Resolves at once with null, so a caller waiting on it does not block.
        return Futures.immediateFuture(null);
    }
}
