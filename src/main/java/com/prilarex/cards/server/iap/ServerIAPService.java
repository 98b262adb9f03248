package com.prilarex.cards.server.iap;

import com.prilarex.cards.api.SkuFeature;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Server-side in-app purchase operations, keyed by licensee id.
 */
public interface ServerIAPService {
    String SKU_PREMIUM = "lic.premium";
    /**
     * Features listed for this SKU are granted with every SKU lookup in AbstractServerIAPService.
     */
    String SKU_UNIVERSAL = "lic.universal";

    enum GiftAction {
        JOIN_GAME;
    }

    /**
     * Throws IAPException when nonce data cannot be produced for the licensee.
     */
    String getNonceData(String licenseeId) throws IAPException;
    // for a user, get the SKU ids that they have bought
    Set<String> getPurchasedSkuIds(String licenseeId);
    // for a sku id, get the features enabled by that id
    Set<SkuFeature> getEnabledFeatures(String skuId);
    // for a user id, register a purchase token
    void registerPurchase(String licenseeId, String skuId, String purchaseToken) throws IAPException;
    List<PromoInfo> getAvailablePromos(String licenseeId);
    void adminGrantSku(String licenseeId, String skuId, String grantReason, String grantSpecificToken) throws IAPException;
    /**
     * The returned future completes once purchases have been fetched.
     */
    Future<Void> fetchPurchasesFromLicenceServer(String licenseeId);

    /**
     * Releases resources held by the service.
     */
    void dispose();

    /**
     * Generate a gift SKU that can be passed to a client allowing it to perform a gift action.
     *
     * @param licenseeId the licensee's Id - this is used only to track that the request comes from a licensee who owns the relevant SKU.
     * @param skuId this is the SKU ID that dictates what type of gift is being sought.
     * @param recipientId - this is an object used by the Client to determine the accepting user.
     * @param giftAction the action being gifted - this dictates what the valid recipient objects will be.
     * @param message message to accompany the gift sku
     * @return the generated SKU token, or null if it could not be generated.
     * @throws IAPException
     */
    String maybeGiftSku(String licenseeId, String skuId, String recipientId, GiftAction giftAction, String message) throws IAPException;
    /**
     * Plain holder for promo text and its link; fields are public and may be null.
     */
    class PromoInfo {
        public String promoText;
        public URI promoUri;
    }
}
